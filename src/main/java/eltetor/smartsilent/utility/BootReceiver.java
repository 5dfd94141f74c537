/*
 * Restores three scheduled features when the receiver fires: sleep-in-peace, the daily quote alarm
 * and smart silent. State comes from preferences and from static strings on MyApplication. Each
 * feature is re-armed or switched off depending on whether its stored time still lies ahead.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.config.ConfigStore;
import eltetor.smartsilent.helper.quotes.DefaultAlert;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.helper.smartsilent.SmartSilentGlobal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver 
{
	public static AppSharedPreference preferences;
	SleepInPeaceGlobal sleepInPeaceGlobal;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		 // Lifts StrictMode limits on this thread, so the preference and alarm work below can
		 // touch disk on the main thread without violations.
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		 StrictMode.setThreadPolicy(policy);
		 new AppSharedPreference(context);
		 preferences = new AppSharedPreference(context);
		 sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
		
		try 
		{
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			{
			}
		}
		catch(Throwable e)
		{
		}
		
		Log.v("#######################", " boot receiver");
		String SLEEP_IN_PEACE_ON = preferences
				.getString("SLEEP_IN_PEACE_ON", "");
		String SLEEP_IN_PEACE_STARTED = preferences
				.getString("SLEEP_IN_PEACE_STARTED", "");
		if (SLEEP_IN_PEACE_ON != null
				&& SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")) 
		{
			if (SLEEP_IN_PEACE_STARTED != null
					&& SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")) // if sleep in peace running now
			{
				// SLEEP_IN_PEACE_STARTED == yes & time gone >
				// SLEEP_IN_PEACE_WAKEUP_TIME

				// The stored wake-up (date, hour and minute, saved by scheduleNextWakeup when the
				// night started) can be tomorrow; once it has passed, sleep-in-peace stops.
				Calendar cal = sleepInPeaceGlobal.getCalendar();
				long currentTime = System.currentTimeMillis();

				Log.v("#######################",
						"SLEEP_IN_PEACE_STARTED=yes ="
								+ SLEEP_IN_PEACE_STARTED);

				long setTime = cal.getTimeInMillis();
				long whenTime = setTime - currentTime;

				// The night is still running: re-arm the wake-up and re-post the running
				// notification using the stored hour and minute.
				if (whenTime > 0) 
				{
					Log.v("#######################", "setTime = " + setTime );
					Log.v("whenTime > 0 if ", " boot receiver" +whenTime);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int minute = cal.get(Calendar.MINUTE);
					// Sleep in peace notification
					sleepInPeaceGlobal.scheduleNextWakeup(context);
					sleepInPeaceGlobal.sleepSilentRunNotify(cal, hour, minute);
				} 
				else 
				{
					// The wake-up time has passed, so the feature is marked stopped both in memory
					// and in preferences before it is stopped.
					MyApplication.SLEEP_IN_PEACE_STARTED = "no";
					preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
					Log.v("whenTime > 0 else  ", " boot receiver" +whenTime);
					sleepInPeaceGlobal.stopSleepSilent();
				}
			} 
			else // if sleep in peace not running now
			{
				// SLEEP_IN_PEACE_STARTED == no & time not gone >
				// SLEEP_IN_PEACE_TIME

				int hour = preferences.getInt("SLEEP_SILENT_HOUR");
				int minute = preferences.getInt("SLEEP_SILENT_MIN");

				// Builds today's start time from the stored hour and minute with seconds cleared.
				// Missing keys read as 0, giving midnight today, which is never after now and so
				// goes to scheduleNextSleep.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				// The below line clears the seconds field
				cal.set(Calendar.SECOND, 0);
				long sleep_silent_on_time = cal.getTimeInMillis();
				long currentTime = System.currentTimeMillis();

				// Example: a stored 22:30 checked at 21:00 lies ahead, so sleep-in-peace starts
				// and its stop is armed at the wake-up hour and minute. Checked at 23:00 it has
				// passed, and the next night is scheduled instead.
				if (sleep_silent_on_time > currentTime) 
				{
					sleepInPeaceGlobal.startSleepInPeace(hour, minute);

					// sleep silent alarm to stop sleep in peace
					hour = preferences
							.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					sleepInPeaceGlobal.sleepSilentNotify(hour, minute);
					
				} 
				else 
				{
					// schedule the next sleep
					sleepInPeaceGlobal.scheduleNextSleep(context);
				}
			}
		} 
		else 
		{
			Log.v("SLEEP_IN_PEACE_ON else  ", " boot receiver="
					+ SLEEP_IN_PEACE_ON);
		}
		
		try
    	{
        	// Quote alarm at the configured "af.DayQuote" time, or 5:30 when that value is missing
        	// or empty; errors are swallowed so the smart silent restore below still runs.
        	if(preferences.getBoolean("R.id.switch_layer_quote") == true)
        	{   
        		DefaultAlert l_alert = new DefaultAlert(MyApplication.getMyContext());
        		if(ConfigStore.getConfigValue("af.DayQuote")==null || 
        				ConfigStore.getConfigValue("af.DayQuote").equals(""))
        			l_alert.setAlarm("Quotes","5:30");
        		else
        			l_alert.setAlarm("Quotes", ConfigStore.getConfigValue("af.DayQuote")+"");			
        	}
    	}
		catch(Throwable e)
    	{}
		
		SmartSilentGlobal smartSilentGlobal = new SmartSilentGlobal(context);
		Log.v("#######################", " boot receiver");
		// Smart silent state is taken from MyApplication's static field, and switching off writes
		// the "isSmartSilentOn" preference.
		String strOn = MyApplication.IS_SMART_SILENT_ON;
		if (strOn != null && strOn.equalsIgnoreCase("yes")) 
		{
			Log.v("#######################", "IS_SMART_SILENT_ON=yes");
			long currentTime = System.currentTimeMillis();
			// A missing set time reads as 0, so whenTime is negative and the feature is switched
			// off.
			long setTime = preferences.getLong("SMART_SILENT_SETTIME");
			long whenTime = setTime - currentTime;
			
			// Still ahead: only the notification is re-posted, using the hour and minute from
			// smartSilentGlobal's calendar.
			if (whenTime > 0) 
			{
				Log.v("#######################", "setTime = " + setTime);
				Calendar cal = smartSilentGlobal.getCalendar();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				smartSilentGlobal.smartSilentNotify(cal, hour, minute);
			} 
			else 
			{
				MyApplication.IS_SMART_SILENT_ON = "no";
				preferences.strictPutString("isSmartSilentOn",
						"no");
			}
		}
	}
}
