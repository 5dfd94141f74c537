/*
 * Shows a first-run dialog where the user picks a bed time and a wake-up time with two inline time
 * pickers. Each picker opens from its label and closes with its own OK, which saves that time with
 * a computed date, or Cancel, which resets the picker. The final OK schedules both times through
 * SleepInPeaceGlobal and writes the enabled flags. It then cancels a pending promotion alarm,
 * opens ReminderSetActivity and closes. If the dialog is destroyed before that OK, onDestroy
 * writes the stored hours back to 22:00 and 07:00.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;

public class SleepInPeaceFirstTimePopup extends Activity
{
	private String f_flag = null;
	/**
	 * Set in onCreate and used by every click handler and by onStart to send analytics events.
	 */
	private EasyTracker easyTracker= null;
	/**
	 * At most one picker and its OK/Cancel row is visible at a time; each label is hidden while
	 * its own picker is open.
	 */
	TimePicker sleep_time_picker;
	TimePicker wakeup_time_picker;
	LinearLayout sleep_time_picker_btn_layer;
	LinearLayout wakeup_time_picker_btn_layer;
	CustomTextView txt_bedtime;
	CustomTextView txt_wakeuptime;
	Calendar cal = null;
	CustomButton btn_sleep_ok = null;
	CustomButton btn_sleep_cancel = null;
	CustomButton btn_wakeup_ok = null;
	CustomButton btn_wakeup_cancel = null;
	LinearLayout ll_sleep_time_edit_layer;
	LinearLayout ll_wakeup_time_edit_layer;

	SleepInPeaceGlobal sleepInPeaceGlobal;

	/**
	 * Static, and replaced on each onCreate; every stored time and flag in this class is read and
	 * written through it.
	 */
	public static AppSharedPreference preference;
	
	/**
	 * Set only by okClick; onDestroy reads it to decide whether the chosen times are kept.
	 */
	boolean ok_click = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
		    // Turns off StrictMode checks for the UI thread, which runs every preference read and
		    // write here.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		    StrictMode.setThreadPolicy(policy);

			easyTracker=EasyTracker.getInstance(this);

			// Get the instance of the default handler
			final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// Only an analytics ExceptionReporter gets the custom parser; any other default
			// handler is left alone.
			if (defaultHandler instanceof ExceptionReporter)
			{
				final ExceptionReporter exceptionReporter = (ExceptionReporter) defaultHandler;
				// Reported exceptions should contain details of the code
				// which was being executed at the time of the exception.
				exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
			}				

			// Both helpers must exist before sleepInPeaceOn runs, because it reads stored times
			// right away.
			preference = new AppSharedPreference(this);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(this);
			setContentView(R.layout.sleepinpeace_first_time_popup);

			ll_sleep_time_edit_layer=(LinearLayout) findViewById(R.id.ll_sleep_time_edit_layer);
			ll_wakeup_time_edit_layer=(LinearLayout) findViewById(R.id.ll_wakeup_time_edit_layer);
			
	        f_flag = preference.getString("SILENTMODE_POPUP");
	        
	    	// Must come after setContentView and after the two edit layers are found, since it
	    	// attaches listeners to those layers.
	    	sleepInPeaceOn();
		}
		catch(Throwable t)
		{
			// A fresh tracker from the application context is used because the field may still be
			// null if the failure came before it was set.
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void cancelThis(View v)
	{
		try
		{			
			easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_cancel_click",null);
			// closeMyPopup ignores its view, so null is passed.
			closeMyPopup(null);
		}
		catch(Throwable t)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	public void closeMyPopup(@SuppressWarnings("unused") View v)
	{
		try
		{
			finish();
		}
		catch(Throwable t)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void okClick(View v)
	{
		try
		{
			Toast.makeText(getApplicationContext(), R.string.sleep_fist_ok, Toast.LENGTH_LONG).show();
			
			// Both alarms use the pickers' current values, which each Cancel resets to the stored
			// times. setDefaultSleepAlarm already ends by calling setDefaultWakeupAlarm, so the
			// wake-up time is passed to globalWakeupTime twice.
			setDefaultSleepAlarm();
			setDefaultWakeupAlarm();

			// These flags and the ready markers, in memory and in preferences, record that
			// first-time setup is done.
			preference.strictPutBoolean("sleep_in_peace_switch", true);
			preference.strictPutString("SLEEP_IN_PEACE_ON", "yes");

			MyApplication.APP_READY="1";
			preference.strictPutString("APP_READY", MyApplication.APP_READY);
			preference.strictPutString("BEFORE_OK_CLICK", "no");
			MyApplication.BEFORE_OK_CLICK = "no";
			
			// Set before finish() so onDestroy keeps the times just saved instead of resetting
			// them.
			ok_click = true;
			
			Intent cancelIntent = new Intent(this,UsagePromotionReceiver.class);
			// AlarmManager.cancel removes any alarm whose PendingIntent matches this one, an
			// intent for the same receiver with request code 999.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this,999,cancelIntent,0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			
			Intent intent;
			intent = new Intent(this,ReminderSetActivity.class);
			// With no history, ReminderSetActivity leaves the back stack once the user navigates
			// away from it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			
			easyTracker.send("ui_action","button_click","SleepInPeaceFragment_nights_mode_layer_click",null);
			
			// The event label is built from stored preference values, including the bed and
			// wake-up times written by the alarm setup above.
			easyTracker.send("ui_action", "SleepPeacefully_FIRST_TIME_popup", "FIRST_TIME OK Click by "+preference.getString("user_email")+" | Sleep = "+preference.getInt("SLEEP_SILENT_HOUR")+":"+preference.getInt("SLEEP_SILENT_MIN")+" | Wakeup = "+preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR")+":"+preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN"), null);
			
			finish();
		}
		catch(Throwable t)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

	public void callFinish()
	{
		finish();
	}

	/**
	 * Finds the views of both editors, fills the pickers from stored times and attaches the open,
	 * OK and Cancel listeners.
	 */
	public void sleepInPeaceOn()
	{
		sleep_time_picker_btn_layer = (LinearLayout) findViewById(R.id.sleep_time_picker_btn_layer);
		sleep_time_picker = (TimePicker) findViewById(R.id.sleep_time_picker);
		txt_bedtime = (CustomTextView) findViewById(R.id.txt_bedtime);
		btn_sleep_ok = (CustomButton)findViewById(R.id.btn_sleep_ok);
		btn_sleep_cancel = (CustomButton)findViewById(R.id.btn_sleep_cancel);
		
        // Fills the picker with the stored bed time, 22:00 if none is stored.
        setDefaultBedTime();

		btn_sleep_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.GONE);
				setTimeTextValue(sleep_time_picker, txt_bedtime);

                // cur_time is taken before the hour and minute are replaced, so the compare is
                // against the real current moment; seconds are left as they are.
                Calendar cal = Calendar.getInstance();
                long cur_time = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, sleep_time_picker.getCurrentHour());
                cal.set(Calendar.MINUTE, sleep_time_picker.getCurrentMinute());

                // Read back from cal after the set, so they equal the picker's hour and minute.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);

                long sleep_in_peace_off = preference.getLong("SLEEP_SILENT_SETTIME", 0);
                // A stored SLEEP_SILENT_SETTIME of 0 means none is set, so the date never rolls.
                // When one is set and now is at or past it, the date moves to tomorrow.
                // Otherwise the picked time is stored with today's date.
                if((sleep_in_peace_off != 0) && cur_time >=sleep_in_peace_off)
                {
                    cal.add(Calendar.DATE,1);
                }

                // The hour, the minute and the date fields are written in both cases.
                preference.strictPutInt("SLEEP_SILENT_HOUR", hour);
                preference.strictPutInt("SLEEP_SILENT_MIN", min);

                // Calendar.MONTH is zero-based, so January is stored as 0.
                preference.strictPutInt("SLEEP_SILENT_DATE", cal.get(Calendar.DATE));
                preference.strictPutInt("SLEEP_SILENT_YEAR", cal.get(Calendar.YEAR));
                preference.strictPutInt("SLEEP_SILENT_MONTH", cal.get(Calendar.MONTH));
                easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_sleep_ok_click",null);
			}

		});

		btn_sleep_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(@SuppressWarnings("unused") View arg0)
			{
				// Cancel hides the editor and stores nothing. The label keeps its last confirmed
				// text, and the picker, which the final OK reads, gets that time back.
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.GONE);
				setDefaultBedTime();
				easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_sleep_cancel_click",null);
			}

		});
		
		// Opens the bed-time editor, closes the wake-up editor and reloads the picker from the
		// stored bed time, dropping any unconfirmed scrolling.
		ll_sleep_time_edit_layer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				txt_bedtime.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.VISIBLE);
				// txt_wakeuptime and wakeup_time_picker are assigned further down in this method;
				// the listener only runs after the method has finished.
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker.setVisibility(View.GONE);
				sleep_time_picker_btn_layer.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);			
		        setDefaultBedTime();
		        easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_sleep_time_edit_layer_click",null);
			}

		});		
		

		txt_wakeuptime = (CustomTextView) findViewById(R.id.txt_wakeuptime);
		wakeup_time_picker = (TimePicker) findViewById(R.id.wakeup_time_picker);
		wakeup_time_picker_btn_layer = (LinearLayout) findViewById(R.id.wakeup_time_picker_btn_layer);
		btn_wakeup_ok = (CustomButton)findViewById(R.id.btn_wakeup_ok);
		btn_wakeup_cancel = (CustomButton)findViewById(R.id.btn_wakeup_cancel);

		// Fills the wake-up picker with the stored time, 07:00 if none is stored.
		setDefaultwakeupTime();

		ll_wakeup_time_edit_layer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				txt_wakeuptime.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.VISIBLE);
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker.setVisibility(View.GONE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker_btn_layer.setVisibility(View.VISIBLE);
		        setDefaultwakeupTime();
		        easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_wakeup_time_edit_layer_click",null);
			}

		});

		btn_wakeup_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.GONE);
				setTimeTextValue(wakeup_time_picker, txt_wakeuptime);

                long wakeup_time_millis;
                Calendar cal = Calendar.getInstance();
                long cur_time = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, wakeup_time_picker.getCurrentHour());
                cal.set(Calendar.MINUTE, wakeup_time_picker.getCurrentMinute());
                // Both times as minutes since midnight; bed time defaults to 22:00, giving 1320.
                final int sleep_in_peace_on = preference.getInt("SLEEP_SILENT_HOUR", 22) * 60 + preference.getInt("SLEEP_SILENT_MIN", 0);
                final int sleep_in_peace_off = wakeup_time_picker.getCurrentHour() * 60 + wakeup_time_picker.getCurrentMinute();

                wakeup_time_millis = cal.getTimeInMillis();
                // The date moves to tomorrow only when the stored bed time is later in the day
                // than this wake-up and the current time is at or past the wake-up. Otherwise
                // today's date is stored.
                if(sleep_in_peace_on>sleep_in_peace_off && cur_time>= wakeup_time_millis)
                {
                    // Example: bed 22:00 is 1320, wake-up 07:00 is 420, and 1320 > 420. At 08:00
                    // now is past today's 07:00, so tomorrow's date is stored; at 06:00 today's
                    // date is kept.
                    cal.add(Calendar.DATE, 1);
                }
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);

                // Adding a day leaves hour and minute unchanged, so these equal the picker's
                // values.
                preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", cal.get(Calendar.HOUR_OF_DAY));
                preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", cal.get(Calendar.MINUTE));

                preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_DATE", cal.get(Calendar.DATE));
                preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MONTH", cal.get(Calendar.MONTH));
                preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_YEAR", cal.get(Calendar.YEAR));

                easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_wakeup_ok_click",null);
			}

		});

		// Closes the wake-up editor and resets the picker to the stored wake-up time without
		// saving anything.
		btn_wakeup_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(@SuppressWarnings("unused")  View arg0)
			{
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.GONE);
				setDefaultwakeupTime();
				easyTracker.send("ui_action","button_click","SleepInPeaceFirstTimePopup_wakeup_cancel_click",null);
			}

		});

	}

	/**
	 * Applies the same date rule as the bed-time OK, saves the time, starts the sleep schedule,
	 * records its start moment and then schedules the wake-up.
	 */
	public void setDefaultSleepAlarm()
	{
        long setTime;
        Calendar cal = Calendar.getInstance();
        long cur_time = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, sleep_time_picker.getCurrentHour());
        cal.set(Calendar.MINUTE, sleep_time_picker.getCurrentMinute());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        long sleep_in_peace_off = preference.getLong("SLEEP_SILENT_SETTIME", 0);
        if((sleep_in_peace_off != 0) && cur_time >=sleep_in_peace_off)
        {
            cal.add(Calendar.DATE,1);
        }

        preference.strictPutInt("SLEEP_SILENT_HOUR", hour);
        preference.strictPutInt("SLEEP_SILENT_MIN", min);

        preference.strictPutInt("SLEEP_SILENT_DATE", cal.get(Calendar.DATE));
        preference.strictPutInt("SLEEP_SILENT_YEAR", cal.get(Calendar.YEAR));
        preference.strictPutInt("SLEEP_SILENT_MONTH", cal.get(Calendar.MONTH));
        // Receives the picker's hour and minute, not the date that may have been moved forward.
        sleepInPeaceGlobal.startSleepInPeace(hour,min);
        setTime = cal.getTimeInMillis();
        // Start moment in epoch milliseconds, including a move to tomorrow and the current
        // seconds.
        preference.strictPutLong("SLEEP_SILENT_START_TIME", setTime);
        setDefaultWakeupAlarm();
	}

	public void setDefaultWakeupAlarm()
	{
		// Passes the picker's values straight through; the stored wake-up date is not used here.
		sleepInPeaceGlobal.globalWakeupTime(wakeup_time_picker.getCurrentHour(), wakeup_time_picker.getCurrentMinute());
	}

    /**
     * Default 22:00, the same value onDestroy writes back.
     */
    public void setDefaultBedTime()
    {
        int hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
        int min = preference.getInt("SLEEP_SILENT_MIN", 0);

        sleep_time_picker.setCurrentHour(hour);
        sleep_time_picker.setCurrentMinute(min);

    }
	
	/**
	 * Default 07:00, the same value onDestroy writes back.
	 */
	public void setDefaultwakeupTime()
	{
		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
		int min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);

		wakeup_time_picker.setCurrentHour(hour);
		wakeup_time_picker.setCurrentMinute(min);

	}

    /**
     * Builds a 12-hour "hh:mm AM/PM" label from a 24-hour picker. Examples: 13:30 gives "01:30
     * PM", 12:00 gives "12:00 PM", 00:05 gives "00:05 AM".
     */
    private void setTimeTextValue(TimePicker time_picker, CustomTextView time_text)
    {
        int hourp = time_picker.getCurrentHour();
        int minutesp = time_picker.getCurrentMinute();
        String ampm = "AM";

        if (hourp >= 12)
            ampm = "PM";
        // Hour 12 stays 12 and hour 0 stays 0, so midnight is shown as "00" rather than "12".
        if (hourp > 12)
            hourp -= 12;
        String timetext = "";

        if (hourp < 10)
            timetext = "0" + hourp;
        else
            timetext = "" + hourp;

        if (minutesp < 10)
            timetext += ":0" + minutesp;
        else
            timetext += ":" + minutesp;

        timetext += " " + ampm;
        time_text.setText(timetext);
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		try
		{
	        // If onCreate failed before the tracker was set, this throws and is reported by the
	        // catch below.
	        easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceFirstTimePopup).toString();
	        easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceFirstTimePopup).toString());
		}
		catch(Throwable t)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Restore the default times when the popup is left without confirming
			if(!ok_click)
			{
				// Only the hours and minutes are reset; the stored dates and start time remain as
				// last written.
				preference.strictPutInt("SLEEP_SILENT_HOUR", 22);
				preference.strictPutInt("SLEEP_SILENT_MIN", 0);		
				preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
				preference.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);
			}
		}
		catch(Throwable t)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		    easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}		
	}	
}
