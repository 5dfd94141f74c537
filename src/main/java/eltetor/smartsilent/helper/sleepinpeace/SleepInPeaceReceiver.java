/*
 * Runs when the wakeup alarm fires, and checks that the alarm's hour and minute still match the
 * stored wakeup time. If sleep mode is on, it may end sleep mode. That happens when sleep mode is
 * marked started, isGeneral is false and the stored off time has been reached. In that case it
 * sets the wakeup counter that SleepInPeaceModeReceiver reads, and arms a check broadcast one
 * minute later. It then stops sleep mode and starts the server update service unless a promotion
 * is already ready. After any matching alarm it schedules the next sleep and wakeup alarms, and
 * records a flag when that fails.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.ServerUpdateService;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.util.Calendar;

public class SleepInPeaceReceiver extends BroadcastReceiver
{
	private AppSharedPreference preferences;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	private AudioManager am = null;
	int visitCount;
	
	private EasyTracker easyTracker= null;
	
	boolean wakeup_ok = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			preferences = new AppSharedPreference(context);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			

			// With no extras the bundle is null, so getInt throws and the catch below runs.
			Bundle bundle = intent.getExtras();
			int wakeup_hour = 0;
			int wakeup_min = 0;
			easyTracker = EasyTracker.getInstance(context);
			try{
				wakeup_hour = bundle.getInt("wakeup_hour");
				wakeup_min = bundle.getInt("wakeup_min");
				Log.v("wakeup_hour", "wakeup_hour=" + wakeup_hour);
				Log.v("wakeup_min", "wakeup_min=" + wakeup_min);				
			}
			catch (Exception e){
				// Missing extras skip the time check: the alarm is accepted as the wakeup with no
				// hour and minute match.
				wakeup_ok = true;
				easyTracker.send("app_action", "wakeup_time is null ",e.getMessage() , null);
			}			
			
			int SLEEP_IN_PEACE_WAKEUP_HOUR = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
			int SLEEP_IN_PEACE_WAKEUP_MIN = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
			Log.v("SLEEP_SILENT_HOUR", "SLEEP_SILENT_HOUR=" + SLEEP_IN_PEACE_WAKEUP_HOUR);
			Log.v("SLEEP_SILENT_MIN", "SLEEP_SILENT_MIN=" + SLEEP_IN_PEACE_WAKEUP_MIN);
			
			String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON","");
			
			if (SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes"))
			{
				MyApplication.SWITCHED_OFF_EARLY = "";
				
				// For example, an alarm carrying 7:30 with 7:30 stored passes; if the stored time
				// was changed to 8:00 it fails and no rescheduling happens.
				if (wakeup_hour == SLEEP_IN_PEACE_WAKEUP_HOUR && wakeup_min == SLEEP_IN_PEACE_WAKEUP_MIN )
				{
					wakeup_ok=true;
				}
				if (wakeup_ok)
				{
					try
					{
						Log.v("#######################", "SmartReceiver onReceive");
						String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
						if (SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes") && !Constants.isGeneral(context))
						{
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
							
							// The visit count defaults to 0, so the first counted wakeup stores 1.
							visitCount = preferences.getInt("s_visit_count",0);
							visitCount++;
							preferences.strictPutInt("s_visit_count", visitCount);
							
							Calendar calendar = Calendar.getInstance();
							int currentTime  = (int) calendar.getTimeInMillis();
							int whentime = preferences.getInt("sleep_silent_off_id");
							// Both keep only the low 32 bits of their times, which wrap: their
							// difference still orders two times less than 24 days apart.
							if (currentTime - whentime >= 0 && SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes"))
							{
								// SleepInPeaceModeReceiver reads this counter; above zero, a
								// return to normal ringer mode is logged as a finish and no
								// early-finish popup is shown. It is set before stopSleepSilent
								// runs.
								MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = 1;
								preferences.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", 1);
								
								Calendar mycal = Calendar.getInstance();
								mycal.add(Calendar.MINUTE, 1);
								Intent in = new Intent(context, SleepInPeaceCheckReceiver.class);
								// The fixed request code 3 with FLAG_UPDATE_CURRENT reuses one
								// pending intent, so a repeat run replaces the earlier check alarm
								// rather than adding another.
								PendingIntent pis = PendingIntent.getBroadcast(context, 3, in, PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
								// From KitKat on, set may be delivered inexactly, so setExact is
								// used to keep the check close to one minute.
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
								{
									alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
								}
								else
								{
									alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
								}
								
								
								sleepInPeaceGlobal.stopSleepSilent();
								
								// When a promotion is already marked ready only an event is
								// logged; otherwise ServerUpdateService is started.
								String app_promotion_ready = preferences.getString("app_promotion_ready","");
								if(app_promotion_ready!=null && app_promotion_ready.equalsIgnoreCase("yes"))
								{
									easyTracker.send("smartsilent_expired", "app_promotion_ready",preferences.getString("user_email")+" = "+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN,null);
								}
								else
								{
									System.out.println("ServerUpdateService ---- start");
									Intent l_int = new Intent(context, ServerUpdateService.class);
									context.startService(l_int);
									easyTracker.send("app_promotion", "ServerUpdateService_start"+preferences.getString("user_email")+" = "+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN,null,null);
								}
								
								easyTracker.send("SleepPeacefully_automatically expired",preferences.getString("user_email")+" = "+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN,null,null);
								
							}
						}
						else
						{
							easyTracker.send("app_action", "sleep in peace is already STOPED "+preferences.getString("user_email")+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN, null,null);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						easyTracker.send("app_action", "SleepPeacefully not automatically expired"+preferences.getString("user_email")+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN, e.getMessage(),null);
					}
					
					// Rescheduling runs on every accepted wakeup, even when sleep mode was already
					// stopped or the inner block threw.
					try
					{
						sleepInPeaceGlobal.scheduleNextSleep(context);
						sleepInPeaceGlobal.scheduleNextWakeup(context);
					}
					catch (Exception exc)
					{
						// The failure is kept in memory and in preferences so the missing wakeup
						// alarm can be seen after this receiver returns.
						MyApplication.WAKEUP_ALARM_NOT_CREATED = "yes";
						preferences.strictPutString("WAKEUP_ALARM_NOT_CREATED", "yes");
						
						int stored_wakeup_hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
						int stored_wakeup_min = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
						int date = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
						int year = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
						int month = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
						easyTracker.send("SleepModeFinish", "Sleep Mode finish not recreated FOR "+preferences.getString("user_email")+" | Time = "+year+"."+(month+1)+"."+date+" "+stored_wakeup_hour+":"+stored_wakeup_min, exc.getMessage(), null);
					}
					
				}
				else
				{
					// A mismatched alarm is only logged; neither sleep mode nor the next alarms
					// are touched.
					easyTracker.send("app_action", "wakeup time is not equal FOR "+preferences.getString("user_email")+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN, null,null);
				}
			}
			else
			{
				easyTracker.send("app_action", "SleepInPeaceReceiver", "sleep in peace switch is OFF "+preferences.getString("user_email")+SLEEP_IN_PEACE_WAKEUP_HOUR+":"+SLEEP_IN_PEACE_WAKEUP_MIN, null);
			}
			
		}
		catch (Throwable e) {
        	EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
        	tracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
	     }
	}
}
