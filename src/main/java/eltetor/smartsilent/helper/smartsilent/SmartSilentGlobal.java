/*
 * Runs a timed silent period. A confirm click works out an end time, saves it in preferences,
 * schedules a wake-up broadcast to SmartReceiver, switches the ringer to vibrate (Lollipop and
 * later) or silent, and posts a status notification with id 555. stopSmartSilent undoes this: it
 * restores the ringer, sets ring volume to maximum, marks the state "no", cancels the notification
 * and reports the final ringer mode. State is shared through static fields and
 * MyApplication.IS_SMART_SILENT_ON, which createSmartNotification reads to choose its text, colour
 * and tap target. getCalendar and getBuildTime rebuild the end time from the saved preferences.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SmartSilentGlobal {



		
		/**
		 * Shared by every instance. startSmartSilent changes the ringer only while this is null,
		 * and the stop and confirm flows set it back to null after use.
		 */
		private static AudioManager					am								= null;
		/**
		 * Static, yet reassigned by each constructor. The static createSmartNotification therefore
		 * uses whichever instance was built last, and it stays null until one is built.
		 */
		public static AppSharedPreference preferences;
		static int alarmSetDate;
		static int todayDate;
		static String strOn;
		/**
		 * End time of the current period. It is set by fragmentConfirmOkclick and
		 * smartSilentNotify and read by smartSilentRunNotify; if it is null there, the exception
		 * is swallowed and no notification is posted.
		 */
		static Calendar calendar 	= null;
		String till, selectedItem, tempManual;
		
		
		/**
		 * Timer option from the dialog: 1 and 2 map to the 15 and 30 minute labels, 3 to
		 * "forever", and 4 to the hours spinner.
		 */
		int int_currentChecked;
		
		Context context;
		private EasyTracker  easyTracker = null;
		
		
		int currentYear = 0;
		
		

	// Constructors
	public SmartSilentGlobal(Context context) {
		this.context = context;
		preferences = new AppSharedPreference(context);
	
		// Tracker failures are ignored, so the object stays usable; easyTracker then remains null.
		try {
			easyTracker = EasyTracker.getInstance(context);
		} catch (Exception e) {
	
		}
	}

	/**
	 * Sets the ringer only on the first start since the last stop, when the static am is null; if
	 * am is already set, the ringer is left as it is.
	 */
	public void startSmartSilent() {

		if (am != null) {
			Log.v("#######################", "am not null");
		
			

		} else {
			Log.v("#######################", "am null");
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else {
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		}
	
		// Each period starts with empty caller lists, which callUrgentOrFinishPopup later tests.
		clearCallerList();
	}



	public void stopSmartSilent() {
		
		// Three independent try blocks. If this first one fails, the method returns before the
		// notification is cancelled and before tracking.
		try {
			
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (am != null) 
			{
				Log.v("#######################", "silent mode call");
				// The ringer goes back to normal here only when MANUAL is "yes", but the ring
				// stream is set to maximum in every case; flag 0 means no volume UI is shown.
				String str_manual = preferences.getString("MANUAL", "");
				if (str_manual != null && str_manual.equalsIgnoreCase("yes")) {
					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					am.setMode(AudioManager.MODE_NORMAL);
					Log.v("**********************", "silent mode call_1");
				}

				
				int ringVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_RING);
				am.setStreamVolume(AudioManager.STREAM_RING, ringVolumeMax, 0);
				// Resetting am lets the next startSmartSilent change the ringer again.
				am = null;
				
			}
			
			
			// Updates both the in-memory flag and the saved value, so createSmartNotification and
			// later reads see the stopped state.
			MyApplication.IS_SMART_SILENT_ON = "no";
			preferences.strictPutString("isSmartSilentOn", "no");
			
	
			Log.v("#######################", "stopSmartsilnet");
			
		}
		catch(Exception e)
		{
			return;
		}
		
		try
		{
				// cancel notification
			NotificationManager nmng = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 555 is the id used by smartSilentRunNotify, so this removes the status
			// notification.
			nmng.cancel(555);
		}catch(Exception e)
		{
			
		}
			
			
		try
		{
			// Track stop code
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();//0-silent, 1-vibrate, 2-normal
			// Forces a normal ringer whatever MANUAL says, then reads the mode again so the
			// tracked label shows the result, for example "SmartSilent_Status_after_stop_2".
			if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				ringerMode = am.getRingerMode();
			}
			am = null;
			easyTracker.send("app_action", "stopped_SmartSilent", "SmartSilent_Status_after_stop_"+ ringerMode, null);

		}
		catch(Exception e)
		{
			
		}
	}
	


	public void smartSilentNotify(Calendar l_cal, int hour, int min) {
		// Must be stored before smartSilentRunNotify runs, because that method reads this static
		// field.
		calendar 	= l_cal;
		
		
		// Start
		int uniqueid = (int) calendar.getTimeInMillis();
		// The request code is the end time in milliseconds cast to int, so only the low 32 bits
		// are kept. FLAG_CANCEL_CURRENT replaces any pending intent that has the same code.
		SmartSilentGlobal.preferences.strictPutInt("SSUniqueId", uniqueid);
		Intent in = new Intent(context, SmartReceiver.class);
		PendingIntent pis = PendingIntent.getBroadcast(context, uniqueid, in,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP fires at wall-clock time and wakes a sleeping device.
		alarmManager.set(AlarmManager.RTC_WAKEUP, l_cal.getTimeInMillis(), pis);
		// stop

		smartSilentRunNotify(hour, min);
	}

	public void smartSilentRunNotify(int l_hour, int l_min) {
	
		int defaultTime = 0;
		
		try 
		{
			// If the lookup throws, defaultTime stays 0 and the end time is shown.
			defaultTime = preferences.getInt("DEFAULT_TIME");
		}
		catch(Exception e)
		{
			
		}
		
		try {
			
			// Only ever sets the field to 3 and never clears it; otherwise the value left by the
			// last fragmentConfirmOkclick on this instance is used.
			if (defaultTime == 3) {
				int_currentChecked = 3;
			}
			
			till = context.getString(R.string.smartsilenton0);
			String	ampm = "AM";
			int hours = l_hour;

			// 12 becomes "12 PM", 13 becomes "1 PM" and 0 becomes "12 AM".
			if (hours >= 12) {
				ampm = "PM";
			}
			if (hours > 12) {
				hours = hours - 12;
			}
			if (hours == 0) {
				hours = 12;
			}

			String des = "";

			// Compares only the day of the month. When the end falls on another day, a date is
			// prepended; for example, an end on Mar 5 at 14:05 gives " Mar 5 2:05 PM ".
			todayDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			alarmSetDate = calendar.get(Calendar.DAY_OF_MONTH);
			
			
			calendar.get(Calendar.YEAR);
			calendar.get(Calendar.MONTH);

		
			if (alarmSetDate != todayDate)
			{
				String date = calendar.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.US);

				date = date + " " + calendar.get(Calendar.DAY_OF_MONTH);

				des += " " + date;
			}

			// For example, l_hour 14 and l_min 5 become " 2:05 PM " through the zero-padding
			// branch.
			String hour_min = " " + hours + ":" + l_min + " " + ampm + " ";
			if (l_min < 10) {
				hour_min = " " + hours + ":0" + l_min + " " + ampm + " ";
			}

			des += hour_min;

			// "Forever" hides both the "till" text and the time, leaving ss_msg followed by a
			// space.
			if (int_currentChecked == 3) {
				des = "";
				till = "";
			}
			
			// Reusing id 555 means each call replaces the same notification.
			createSmartNotification(context, context.getString(R.string.ss_notification),
					context.getString(R.string.ss_msg)
							+ " " + till + des, 555);
		} catch (Exception e) {
		}
	}

	public void fragmentConfirmOkclick(int int_currentChecked, int selectedTime, int position, String str_manual,Spinner spinner) 
	{
		this.int_currentChecked	= int_currentChecked;
		this.tempManual	= str_manual;
		
		easyTracker.send("ui_action", "button_click", "ok_click", null);
		
		Calendar calen = null;
		
		// Saved so that smartSilentRunNotify and getBuildTime can read the chosen option.
		SmartSilentGlobal.preferences
				.strictPutInt("DEFAULT_TIME", int_currentChecked);
		calendar = Calendar.getInstance();

	
		todayDate = calendar.get(Calendar.DAY_OF_MONTH);
	
		

		// calen and calendar are the same object, so adding to calen also moves calendar.
		calen = calendar;

		long time = System.currentTimeMillis();

		int mins = selectedTime;

		String str_initial_time = "0";
		// Option 4 adds the spinner value as hours; "2 days" becomes 48. A label that matches
		// nothing keeps selectedTime and still adds it as hours.
		if (int_currentChecked == 4) {

			String spinnervalue = (String) spinner.getSelectedItem();
			str_initial_time = spinnervalue;

			selectedItem =spinnervalue;

			// map the spinner label to a number of hours
			if (spinnervalue != null) {
				try {

					if (spinnervalue.equalsIgnoreCase("1 hour"))
						mins = 1;

					else if (spinnervalue.equalsIgnoreCase("2 hours"))
						mins = 2;

					else if (spinnervalue.equalsIgnoreCase("3 hours"))
						mins = 3;
					else if (spinnervalue.equalsIgnoreCase("4 hours"))
						mins = 4;
					else if (spinnervalue.equalsIgnoreCase("6 hours"))
						mins = 6;
					else if (spinnervalue.equalsIgnoreCase("8 hours"))
						mins = 8;
					else if (spinnervalue.equalsIgnoreCase("12 hours"))
						mins = 12;
					else if (spinnervalue.equalsIgnoreCase("24 hours"))
						mins = 24;
					else if (spinnervalue.equalsIgnoreCase("2 days"))
						mins = 48;

				} catch (Exception e) {
				}
			}
			calen.add(Calendar.HOUR_OF_DAY, mins);
			SmartSilentGlobal.preferences.strictPutInt(
					"SPINNER_SELECTED_POSITION", position);
		} else {
			// The other options add selectedTime minutes, so 15 gives now plus 15 minutes. Option
			// 3 also adds minutes; its end time is simply not shown.
			calen.add(Calendar.MINUTE, selectedTime);
			if (int_currentChecked == 1) {
				str_initial_time = context.getResources().getString(R.string.time_15min);
			} else if (int_currentChecked == 2) {
				str_initial_time = context.getResources().getString(R.string.time_30min);
			} else if (int_currentChecked == 3) {
				str_initial_time = context.getResources().getString(R.string.time_forever);
			}
		}
		
		try {
			
			easyTracker.send("ui_action", "timer_checkbox_check", str_initial_time, null);
			
		} catch (Exception e2) {
		}
		
		
		
		time = calen.getTimeInMillis();

		SmartSilentGlobal.preferences.strictPutLong("SMART_SILENT_SETTIME", time);

		calendar = calen;

		strOn 	= MyApplication.IS_SMART_SILENT_ON;
		
		
		try {

			// When already running, this branch only shows a toast: no new alarm and no preference
			// updates. The popup and ringer steps below still run.
			if (strOn != null && strOn.equalsIgnoreCase("yes")) {
				
				Log.v("#######################", "smarttimer not null");
				Toast toast = Toast.makeText(context, R.string.ss_running,Toast.LENGTH_LONG);

				toast.show();

			} else {

				int alarmhour = calendar.get(Calendar.HOUR_OF_DAY);
				int alarmminute = calendar.get(Calendar.MINUTE);

				// The flag is set before smartSilentNotify, so createSmartNotification sees "yes"
				// and builds the green "running" notification that opens SmartSilentDisable.
				MyApplication.IS_SMART_SILENT_ON="yes";
				preferences.strictPutString("isSmartSilentOn", "yes");

				MyApplication.SMART_SILENT_SWITCH_STATUS 		= true;

				preferences.strictPutBoolean("SMART_SILENT_SWITCH_STATUS",true);
				// getCalendar rebuilds the end time from these five values.
				preferences.strictPutInt("hourofday", alarmhour);
				preferences.strictPutInt("minute", alarmminute);
				
				preferences.strictPutInt("SMART_SILENT_DATE",calendar.get(Calendar.DAY_OF_MONTH));
				preferences.strictPutInt("SMART_SILENT_YEAR", calendar.get(Calendar.YEAR));
				preferences.strictPutInt("SMART_SILENT_MONTH",calendar.get(Calendar.MONTH));

				
				/** SMART SILENT CODE **/
				try {

					smartSilentNotify(calendar, alarmhour, alarmminute);
					
					// MANUAL is used once: after starting, it is set to "no".
					if (str_manual != null && str_manual.equalsIgnoreCase("yes")) {
						startSmartSilent();
						preferences.strictPutString("MANUAL", "no");
					}
				} catch (Exception e) {
				
				}

				
				String des;
				String smart_silent_mode	= preferences.getString("SMART_SILENT_MODE","");
				
				// Matches this literal label; in that case the saved mode is reset to the
				// select_mode string.
				if (smart_silent_mode != null	&& smart_silent_mode
						.equalsIgnoreCase("Switch OFF Silent Mode after:")) 
				{
					des 	= context.getResources().getString(R.string.ss_on2);
					preferences.strictPutString("SMART_SILENT_MODE",context.getResources().getString(R.string.select_mode));
				} else if (tempManual != null	&& tempManual.equalsIgnoreCase("yes")) 
				{
					des 	= context.getResources().getString(R.string.ss_on2);
				} else {
					des 	= context.getResources().getString(R.string.ss_on3);
				}

				
				Toast toast = Toast.makeText(context,
						des,
						Toast.LENGTH_LONG);
				toast.show();

			}
			
			
			// The mode popup opens in both branches.
			Intent l_in 	= new Intent(context, SmartSilentModePopup.class);
			l_in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(l_in);
			
			
			
			// Track start code
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();//0-silent, 1-vibrate, 2-normal
			// Switches only from a normal ringer; a phone already on vibrate stays as it is, and
			// the tracked suffix reports the resulting mode.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				} else {
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}				
				ringerMode = am.getRingerMode();
			}
			am = null;
			easyTracker.send("app_action", "started_SmartSilent","SmartSilent_Status_after_start_"+ ringerMode, null);

		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Static, but it writes through the static preferences, so an instance must have been
	 * constructed first.
	 */
	public static void createSmartNotification(Context context, String title, String msg, int l_id)
	{
		try
			{
				int text_color = Color.GRAY;
				strOn 	= MyApplication.IS_SMART_SILENT_ON;
				Intent l_in 	= null;
				try
				{
					// When running: green text, tap opens SmartSilentDisable, and the message is
					// saved. Otherwise the message is replaced with smartsilent_off in grey, and a
					// tap opens the confirm popup.
					if (strOn != null && strOn.equalsIgnoreCase("yes")) 
					{
						text_color 	= Color.GREEN;
						l_in 		= new Intent(context, SmartSilentDisable.class);
						MyApplication.SMART_SILENT_TEXT 	= msg;
						preferences.strictPutString("SMART_SILENT_TEXT",msg);
					}else
					{
						msg 		= context.getResources().getString(R.string.smartsilent_off);
						text_color 	= Color.GRAY;
						l_in 		= new Intent(context, SmartSilentModePopupConfirm.class);
					}
				}catch(Exception e)
				{
					
				}

				NotificationManager l_nmngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// broadcast sent when the notification is dismissed
				Intent l_cint = new Intent(context, SmartNotificationDeleteReceiver.class);
				l_cint.putExtra("alert_notify_id", "" + l_id);
				// Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the earlier tap
				// intent. l_in stays null if the block above throws.
				PendingIntent l_pi = PendingIntent.getActivity(context, 0, l_in,
						PendingIntent.FLAG_CANCEL_CURRENT);

				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.customnotification);
				
				int smallImage	= R.drawable.ic_launcher;
				
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					smallImage = R.drawable.smart_ic_launcher_notif;
				}
				
				// Uses the custom layout as content; setAutoCancel(false) keeps the notification
				// after it is tapped.
				NotificationCompat.Builder l_notify = new NotificationCompat.Builder(context)
				.setSmallIcon(smallImage)
				.setContentTitle(title)
				.setContent(remoteViews)
				.setContentIntent(l_pi)
				.setDeleteIntent(PendingIntent.getBroadcast(context, 0, l_cint,PendingIntent.FLAG_CANCEL_CURRENT))
				.setAutoCancel(false);

				remoteViews.setImageViewResource(R.id.imagenotileft,R.drawable.ic_launcher);
				remoteViews.setTextViewText(R.id.title, title);
				remoteViews.setTextViewText(R.id.text, msg);
				remoteViews.setTextColor(R.id.text, text_color);
			
				
				// The title is black on Lollipop and later; earlier versions keep the layout's
				// colour.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					remoteViews.setTextColor(R.id.title, Color.BLACK);
				}
				
				
				l_nmngr.notify(l_id, l_notify.build());
			}
			catch(Exception e)
			{
				
			}
	}
	
	public Calendar getCalendar() {

		
		// Starts from now: seconds become 0, but milliseconds keep the current value.
		Calendar mycal = Calendar.getInstance();

		int hour = preferences.getInt("hourofday");
		int minute = preferences.getInt("minute");
		int date = preferences.getInt("SMART_SILENT_DATE");
		int year = preferences.getInt("SMART_SILENT_YEAR");
		int month = preferences.getInt("SMART_SILENT_MONTH");

		mycal.set(Calendar.HOUR_OF_DAY, hour);
		mycal.set(Calendar.MINUTE, minute);

		mycal.set(Calendar.SECOND, 0);
		mycal.set(Calendar.DAY_OF_MONTH, date);
		mycal.set(Calendar.MONTH, month);
		mycal.set(Calendar.YEAR, year);
		
		return mycal;
	}
	
	
	public String getBuildTime() 
	{
		String des;
		
		Calendar cal = getCalendar();

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		Calendar mycal = Calendar.getInstance();
		int todayDate = mycal.get(Calendar.DAY_OF_MONTH);
		int alarmSetDate = cal.get(Calendar.DAY_OF_MONTH);

		String ampm = " AM";

		if (hour >= 12) {
			ampm = " PM";
		}
		if (hour > 12) {
			hour = hour - 12;
		}
		if (hour == 0) {
			hour = 12;
		}

		String time = "";

		// With a different day, time becomes "Mar 5 " and then "Mar 5 2:05 PM".
		if (alarmSetDate != todayDate)
		{

			String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					Locale.US);

			date = date + " " + cal.get(Calendar.DAY_OF_MONTH);

			time = date + " " + time;
		}

		String hour_min = hour + ":" + min + ampm;

		if (min < 10)
			hour_min = hour + ":0" + min + ampm;

		time = time + hour_min;

		int int_currentChecked = preferences.getInt("DEFAULT_TIME");

		String smart_silent_mode = preferences.getString("SMART_SILENT_MODE");
		String ss_off_1 = "";
		
		// This label differs from the one checked in fragmentConfirmOkclick and selects between
		// the ss_off1 and ss_off wording.
		if (smart_silent_mode != null && smart_silent_mode.equalsIgnoreCase("Switch OFF Vibrate/Silent after:")) {
			ss_off_1 = context.getResources().getString(R.string.ss_off1);
		} else {
			ss_off_1 = context.getResources().getString(R.string.ss_off);
		}
		
		String ss_off_2 		= context.getResources().getString(R.string.ss_off2);
		String space 			= " ";
		String dot 				= ".";
		
		des 		= ss_off_1 + dot;
		// Option 3 returns only ss_off_1 followed by a period. Otherwise the end time is appended
		// (ss_off_1 ss_off2 2:05 PM.) unless MANUAL_VOLUME is "yes"; that flag is then reset to
		// "no", so it applies once.
		if (int_currentChecked != 3) 
		{

			String MANUAL_Volume = preferences.getString("MANUAL_VOLUME", "");
			if (hour == -1 || MANUAL_Volume.equalsIgnoreCase("yes"))
				des = ss_off_1 + dot;
			else
				des = ss_off_1 + space + ss_off_2 + space + time + dot;

			preferences.strictPutString("MANUAL_VOLUME", "no");

		}

		return des;
	}
		
		
	/**
	 * Each list is cleared only when non-empty, and the related saved number strings are blanked
	 * only in that case.
	 */
	public void clearCallerList() {

		if (AppGlobalProp.contactNames != null
				&& AppGlobalProp.contactNames.size() > 0) {

			AppGlobalProp.contactNames.clear();

		}
		
		if (AppGlobalProp.urgentContactNumbers != null
				&& AppGlobalProp.urgentContactNumbers.size() > 0) {

			AppGlobalProp.urgentContactNumbers.clear();

			preferences.strictPutString("s_all_sms_phone_numbers","");
			
			preferences.strictPutString("URGENT_SMS_LIST_SHOW", "no");
			MyApplication.URGENT_SMS_LIST_SHOW = "no";
		}
		
		if (AppGlobalProp.incomingContactNumbers != null
				&& AppGlobalProp.incomingContactNumbers.size() > 0) {

			AppGlobalProp.incomingContactNumbers.clear();
			preferences.strictPutString("s_all_call_phone_numbers","");
		}
		
		
		if (AppGlobalProp.smsNotSentContactNumbers != null
				&& AppGlobalProp.smsNotSentContactNumbers.size() > 0) {

			AppGlobalProp.smsNotSentContactNumbers.clear();
			preferences.strictPutString("s_sms_not_sent_phone_numbers","");
		}
	}

	public void callUrgentOrFinishPopup() 
	{
		// && binds tighter than ||, so the popup opens when either the urgent or the incoming list
		// has entries; otherwise the finish popup opens.
		if(AppGlobalProp.urgentContactNumbers!=null && 
				AppGlobalProp.urgentContactNumbers.size()>0  || 
				AppGlobalProp.incomingContactNumbers!=null && 
				AppGlobalProp.incomingContactNumbers.size()>0)
		{
			Intent in = new Intent(context, SmartSilentPopup.class);
			// NEW_TASK is needed to start an activity from a non-activity context.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Checks only the top task. If SmartSilentPopup is already showing, CLEAR_TOP reuses
			// it instead of stacking another copy.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			String runningActivity = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
			
			
			if(runningActivity.contains("SmartSilentPopup"))
			{
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.v("dsdsdsdsdsadd", "******Clear top*******");
				
			}
			
			context.startActivity(in);
		}
		else
		{
			Intent smartfinish = new Intent(context, SmartSilentFinishPopup.class);
			smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(smartfinish);
		}
		
	}
		
}
