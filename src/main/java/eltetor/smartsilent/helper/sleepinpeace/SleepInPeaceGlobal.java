/*
 * Runs a nightly quiet mode: it switches the ringer to silent or vibrate and back to normal at
 * full ring volume, books bed-time and wake-up broadcasts with AlarmManager, and keeps the chosen
 * times in shared preferences. Bed-time alarms go to SleepInPeaceStartReceiver under request code
 * 1 and wake-up alarms to SleepInPeaceReceiver under request code 2, so a new booking of either
 * kind replaces the pending one of that kind. While the mode is started, an ongoing notification
 * with id 666 shows the wake-up time, and wake-up code then chooses between an urgent-callers
 * popup and a finish popup. State is shared through static fields here, in MyApplication and in
 * AppGlobalProp. The static preferences is set by the constructor, so an instance must exist
 * before createSleepNotification can store anything.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SleepInPeaceGlobal {
	
	/**
	 * Used for system services, resources and intents; scheduleNextSleep and scheduleNextWakeup
	 * use their own context parameter instead.
	 */
	Context context;
	/**
	 * Shared by all instances; startSleepSilent and stopSleepSilent fetch a fresh AudioManager
	 * before each use, and stopSleepSilent sets it back to null.
	 */
	private static AudioManager am = null;
	
	/**
	 * Written only by sleepSilentRunNotify; getBuildTime declares locals with the same names, so
	 * it neither reads nor changes these.
	 */
	static int alarmSetDate, todayDate;
	int currentYear = 0;
	/**
	 * Prefix text for the notification body, loaded again on each sleepSilentRunNotify call.
	 */
	String till ;
	 
	/**
	 * Static and replaced by each constructor call, so all instances and the static
	 * createSleepNotification share the store of the most recently built instance; it is null
	 * until the first instance is built.
	 */
	public static AppSharedPreference preferences = null;
	/**
	 * Stays null if EasyTracker.getInstance throws, because the constructor swallows that
	 * exception.
	 */
	private EasyTracker easyTracker = null;
    /**
     * Holds the last calendar passed to sleepSilentRunNotify.
     */
    static Calendar calendar = null;
	   

    /**
     * Besides keeping the context, each construction replaces the static preferences and fetches
     * the tracker.
     */
    public SleepInPeaceGlobal(Context con) {
		this.context = con;
		
		preferences = new AppSharedPreference(context);
		try{
		easyTracker = EasyTracker.getInstance(context);
		}catch (Exception e){
			
		}
	}

	/**
	 * Start the actual Sleep Silent Mode.
	 * Clears the caller lists if SleepSilent was switched off early.
	 */
	public void startSleepSilent(){
		
		Log.v("#######################", "am not null");
		Log.v("#######################", "am null");
		
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		// RINGER_MODE_SILENT silent means no vibrate
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
			// Vibrate is chosen only on exactly API 21; every other level, older or newer, gets
			// RINGER_MODE_SILENT.
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			Log.v("startSleepSilent", "RINGER_MODE_VIBRATE");
		}else{
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			Log.v("startSleepSilent", "RINGER_MODE_SILENT");
		}
		
		// A null flag or "no" in any case keeps the caller lists; any other value, the empty
		// string included, clears them. Because the flag is reset to "" rather than "no", later
		// starts keep clearing the lists until other code stores "no".
		if(MyApplication.SWITCHED_OFF_EARLY != null){
			if(!MyApplication.SWITCHED_OFF_EARLY.equalsIgnoreCase("no")){
				MyApplication.SWITCHED_OFF_EARLY = "";
				Log.v("#######################", "clearCallerList");
				clearCallerList();
			}
		}
	}
	
	/**
	 * Disable Silent Mode and get back to the Normal Mode. !!
	 * 
	 */
	public void stopSleepSilent(){
		// Any failure in this first block is reported to analytics and the method returns at once,
		// so the notification stays up and the second ringer check below is skipped.
		try {	
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			Log.v("#######################", "silent mode call");
		    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			am.setMode(AudioManager.MODE_NORMAL);
			Log.v("**********************", "silent mode call_1");
			
			// Raises the ring stream to its maximum; flag 0 asks for no volume UI or sound.
			int audio_stream_max_volume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
			am.setStreamVolume(AudioManager.STREAM_RING,audio_stream_max_volume,0);
			am =null;
			Log.v("#######################", "stopSLEEPsilnet");
		}
		catch (Exception e) {
			easyTracker.send("app_action", "not_stopped_sleep_silent", e.getMessage(),null);
			return;
		}

		// Removes the running notification and stores the off text both in memory and in
		// preferences; failures here are ignored so the ringer check below still runs.
		try{
			NotificationManager el_nmngr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 666 is the notification id used by sleepSilentRunNotify and removeNotification.
			el_nmngr.cancel(666);
			MyApplication.SLEEP_SILENT_TEXT = context.getResources().getString(R.string.sleep_ss_off);
			preferences.strictPutString("SLEEP_SILENT_TEXT", context.getResources().getString(R.string.sleep_ss_off));
		}catch(Exception e){
			
		}
		// Reads the ringer back and, if it is not normal, sets normal once more and reads it
		// again; the reported label carries the mode read after that retry, for example suffix 2
		// for RINGER_MODE_NORMAL.
		try{
			am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int el_ringermode = am.getRingerMode();
			if(el_ringermode != AudioManager.RINGER_MODE_NORMAL){
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				el_ringermode = am.getRingerMode();
			}
			
			am =null;
			
			easyTracker.send("app_action","stopped_SLEEPSilent","SLEEPSilent_Status_after_stop_"+el_ringermode, null);
		}catch(Exception e){
			
		}
	}
		
	/**
	 * Books the wake-up broadcast for hr:min on today's date and stores that hour and minute;
	 * request code 2 and the receiver class stay the same, so any pending wake-up alarm is
	 * overwritten. The lenient Calendar rolls an hour above 23 into the next day: hr 31, min 0
	 * gives tomorrow 07:00, and the stored hour reads 7. A time already past today is not moved
	 * forward, so AlarmManager delivers it at once.
	 */
	public void sleepSilentNotify(int hr, int min){
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hr);
		cal.set(Calendar.MINUTE,min );
		cal.set(Calendar.SECOND,0);
		// The cast keeps only the low 32 bits of the epoch milliseconds, so the id can be
		// negative; milliseconds are not cleared, so two calls for the same time give different
		// ids. It is stored, not used for the PendingIntent.
		int myUniqueInt = (int) ( cal.getTimeInMillis());
		int wakeup_hour = cal.get(Calendar.HOUR_OF_DAY);
		int wakeup_min = cal.get(Calendar.MINUTE);
		
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", wakeup_hour);
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", wakeup_min);
		preferences.strictPutInt("sleep_silent_off_id", myUniqueInt);
		
		Intent in = new Intent(context,SleepInPeaceReceiver.class);
		in.putExtra("wakeup_hour", wakeup_hour);
		in.putExtra("wakeup_min", wakeup_min);
		
		PendingIntent pis= PendingIntent.getBroadcast(context, 2, in,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amn = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// From KitKat a plain set may be batched and delivered late, so setExact keeps the alarm
		// on the minute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    amn.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis); 
		}else{ //previous versions of android code
		    amn.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis);
		}
	}
	
	/**
	 * Books the bed-time broadcast for hr:min today under request code 1, replacing any pending
	 * start alarm, and records the hour, minute and id in preferences and in MyApplication. Unlike
	 * scheduleNextSleep it never moves a past time to tomorrow.
	 */
	public void startSleepInPeace(int hr, int min){
				
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hr);
		cal.set(Calendar.MINUTE,min );
		cal.set(Calendar.SECOND,0);
		
		int myUniqueInt = (int) ( cal.getTimeInMillis());
		    		
		int sleep_hour = cal.get(Calendar.HOUR_OF_DAY);
		int sleep_min = cal.get(Calendar.MINUTE);
		
		preferences.strictPutInt("SLEEP_SILENT_HOUR", sleep_hour);
		preferences.strictPutInt("SLEEP_SILENT_MIN", sleep_min);
		
		MyApplication.SLEEP_SILENT_ON_ID = myUniqueInt;
		preferences.strictPutInt("sleep_silent_on_id", myUniqueInt);
    			
		Intent in = new Intent(context,SleepInPeaceStartReceiver.class);
		in.putExtra("sleep_hour", sleep_hour);
		in.putExtra("sleep_min", sleep_min);
		
		PendingIntent pis= PendingIntent.getBroadcast(context, 1, in,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amn = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    amn.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis); 
		}else{ //previous versions of android code
		    amn.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis);
		}

	}
			
	/**
	 * Formats the wake-up time as 12-hour text and hands it to createSleepNotification as
	 * notification 666, which posts it only while the mode is started. hr 19, min 5 gives " 7:05
	 * PM "; hr 12 stays 12 PM and hr 0 stays 0 AM. Only the day of month is compared with today,
	 * and when it differs the Locale.US short month and the day go in front, as in " Mar 14 7:05
	 * AM ". Any exception is swallowed and the notification is left as it was.
	 */
	public void sleepSilentRunNotify(Calendar cal, int hr, int min){
		try{
			calendar = cal;
			till = context.getString(R.string.smartsilenton0);
			
			String ampm = "AM";
			if(hr>=12) {
				ampm = "PM";
			}
			if(hr>12){
				hr = hr - 12;
			}
			String time = "";
			
			todayDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			alarmSetDate = calendar.get(Calendar.DAY_OF_MONTH);
			int setYear = calendar.get(Calendar.YEAR);
			int setMonth = calendar.get(Calendar.MONTH);
			
			if(alarmSetDate != todayDate){
				String date = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				date = date + " "+calendar.get(Calendar.DAY_OF_MONTH);
				
				time =time + " " + date;
			}
			String hour_min ;
			hour_min = " " + hr + ":" + min + " "+ampm + " ";
			
			// Pads single-digit minutes, so min 5 shows as ":05" and never as ":5".
			if(min<10){
				hour_min = " " + hr + ":0" + min + " "+ampm + " ";				
			}
			time = time +hour_min;
			
			createSleepNotification(context, context.getString(R.string.sleep_notification), context.getString(R.string.ss_msg)+" "+till + time, 666);
		}	
		catch(Exception e){
			
		}
	}
		
	/**
	 * Posts or replaces notification l_id only while MyApplication.SLEEP_IN_PEACE_STARTED is "yes"
	 * in any case; otherwise nothing is shown and the text is not saved. Tapping opens
	 * SleepInPeaceDisable, and dismissing it broadcasts the id as a string to
	 * SleepNotificationDeleteReceiver. It writes through the static preferences, so an instance
	 * must have been built first; any error is swallowed.
	 */
	public static void createSleepNotification(Context context, String title, String text, int l_id){
		try{
			int el_def_color = Color.GREEN;
			String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
			
			if(SLEEP_IN_PEACE_STARTED!=null){
			if(SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
				
				// Show Notification on top now
				MyApplication.SLEEP_SILENT_TEXT = text;
				preferences.strictPutString("SLEEP_SILENT_TEXT", text);
				
				Intent l_in = new Intent(context, SleepInPeaceDisable.class);
				
				final NotificationManager l_nmngr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Intent l_cint = new Intent(context, SleepNotificationDeleteReceiver.class);
				l_cint.putExtra("alert_notify_id", ""+l_id);
				
				// Lollipop and later update the extras of an existing PendingIntent, older levels
				// cancel it and create a new one; both PendingIntents here use request code 0.
				int set_flag = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				    set_flag = PendingIntent.FLAG_UPDATE_CURRENT;
				} else {
				    set_flag = PendingIntent.FLAG_CANCEL_CURRENT; 
				}

				PendingIntent l_pi = PendingIntent.getActivity(context, 0, l_in, set_flag);
				
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.sleepinpeace_customnotification);
				
				int notificationIcon = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationIcon = R.drawable.ic_launcher_notif1;
				}else{
					notificationIcon = R.drawable.ic_launcher;
				}
				
				// Auto-cancel is off, so tapping the notification leaves it in place; the custom
				// layout supplies the visible title and text.
				NotificationCompat.Builder l_notify = new NotificationCompat.Builder(context)
				.setColor(Color.rgb(55, 66, 98))
				.setSmallIcon(notificationIcon)
				.setContentTitle(title)
				.setContent(remoteViews)
	    		.setContentIntent(l_pi)
	    		.setDeleteIntent(PendingIntent.getBroadcast(context, 0, l_cint, set_flag))
	    		.setAutoCancel(false);
				

				remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
				remoteViews.setTextViewText(R.id.title, title);
				remoteViews.setTextViewText(R.id.text, text);
				remoteViews.setTextColor(R.id.text,el_def_color);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Opaque black is used for the title only from
					// Lollipop; the body text stays green on every level.
					el_def_color = Color.BLACK;
					remoteViews.setTextColor(R.id.title, el_def_color);
				}
								
				l_nmngr.notify(l_id, l_notify.build());
				
			}
		}
		}	
		catch(Exception e){
			
		}
	}
	
		
	
	/**
	 * Getting the saved SleepInPeace wakeup time {date, hours and minutes}
	 * 
	 * @return Wakeup time
	 */
		
	public Calendar getCalendar(){
		
		// Starts from now, so milliseconds keep the current value, and the saved fields then
		// replace time and date. Nothing is read between the sets, so the lenient Calendar
		// resolves them together on the next get. On an exception the partly set calendar is
		// returned.
		Calendar cal = Calendar.getInstance();
		try{
				
			int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
			int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
			
			int date = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
			int year = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
			int month = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
			
			cal.set(Calendar.HOUR_OF_DAY,hour);
			cal.set(Calendar.MINUTE,minute );
			cal.set(Calendar.SECOND, 0);
			
			cal.set(Calendar.DATE, date);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);
		
		}catch(Exception e){
			return cal;
		}
		return cal;
	}
	
	/**
	 * Builds the off message from the saved wake-up time: a 19:05 wake-up on another day gives
	 * "Mar 14 7:05 PM", one on today gives "7:05 PM". That time is appended after ss_off and
	 * ss_off2 unless DEFAULT_TIME is 3 or MANUAL_VOLUME is "yes", in which case only ss_off and
	 * "." are returned.
	 */
	public String getBuildTime(){
		
		Calendar cal = getCalendar();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		String ampm = " AM";
		if(hour>=12) {
			ampm = " PM";
		}
		if(hour>12){
			hour = hour -12;
		}
		
		String time ="";
		Calendar mycal = Calendar.getInstance();
	      
		int todayDate = mycal.get(Calendar.DAY_OF_MONTH);
		int alarmSetDate = cal.get(Calendar.DAY_OF_MONTH);
		
		if(alarmSetDate != todayDate){
			String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
			date = date + " "+cal.get(Calendar.DAY_OF_MONTH);
			time = date + " " + time;
		}
		
		String hour_min ;
		hour_min = hour + ":" + min+ampm;
		
		if(min<10){
			hour_min = hour + ":0" + min+ampm;				
		}
		time = time +hour_min;
		int preferencePosition = preferences.getInt("DEFAULT_TIME");
		String str_ss_off = context.getResources().getString(R.string.ss_off);
		String at = context.getResources().getString(R.string.ss_off2);
		
		 String space = " ";
		 String dot = ".";
		 String strBuildTime = str_ss_off+dot;
		// Outside position 3, MANUAL_VOLUME is read and then reset to "no", so a "yes" shortens
		// only one message; at position 3 the flag is left untouched.
		if(preferencePosition != 3){
			
			String MANUAL_VOLUME = preferences.getString("MANUAL_VOLUME", "");
			
			if(hour == -1 || MANUAL_VOLUME.equalsIgnoreCase("yes")){
				strBuildTime = str_ss_off+dot;
			}else{
				strBuildTime = str_ss_off+ space+at+space+time+dot;
			}
			preferences.strictPutString("MANUAL_VOLUME", "no");
		}
		
		
		return strBuildTime;
	}

	
	/**
	 * Empties the four shared caller lists; the saved phone-number strings and the urgent-SMS flag
	 * are reset only when their list held entries, and contact names have no saved copy cleared
	 * here.
	 */
	public void clearCallerList() {
		
		if(AppGlobalProp.contactNames != null){
			if(AppGlobalProp.contactNames.size() > 0){
				AppGlobalProp.contactNames.clear();					
			}
		}
		
		if(AppGlobalProp.urgentContactNumbers != null){
			if(AppGlobalProp.urgentContactNumbers.size() > 0){
				AppGlobalProp.urgentContactNumbers.clear();
				preferences.strictPutString("s_all_sms_phone_numbers", "");
				preferences.strictPutString("URGENT_SMS_LIST_SHOW", "no");
				MyApplication.URGENT_SMS_LIST_SHOW="no";
			}
		}
		
		if(AppGlobalProp.incomingContactNumbers != null){
			if(AppGlobalProp.incomingContactNumbers.size() > 0){
				AppGlobalProp.incomingContactNumbers.clear();
				preferences.strictPutString("s_all_call_phone_numbers", "");
			}
		}
		
		if(AppGlobalProp.smsNotSentContactNumbers != null){
			if(AppGlobalProp.smsNotSentContactNumbers.size() > 0){
				AppGlobalProp.smsNotSentContactNumbers.clear();
				preferences.strictPutString("s_sms_not_sent_phone_numbers", "");
			}
		}
	}

/**
 * At wake-up, opens SleepInPeacePopup when the urgent or incoming caller lists hold entries and
 * today is not in weeklyDays, and opens the finish popup when today is in weeklyDays. Because the
 * two day tests are opposite, at most one popup is opened per call.
 */
public void callUrgentOrFinishPopup(){
	
	 // Let's check here if it is waking time or not.
		Date date = new Date();   // given date
		Calendar calendar = Calendar.getInstance(); // creates a new calendar instance
		calendar.setTime(date);   // assigns calendar to given date 
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		
		// Monday = 1 ... Sunday = 7
		int int_today = day_of_week-1;
		if(int_today == 0){
			int_today = 7;
		}
		
		String current_day = ""+int_today;
		String weeklyDays = preferences.getString("weeklyDays", "");
		
		if( (AppGlobalProp.urgentContactNumbers != null && AppGlobalProp.urgentContactNumbers.size() > 0) ||
			(AppGlobalProp.incomingContactNumbers != null && AppGlobalProp.incomingContactNumbers.size() > 0) ){
			// weeklyDays is tested with contains, so today's digit only has to appear somewhere in
			// the string; an empty string matches no day.
			if (!weeklyDays.contains(current_day)) {
					Intent in = new Intent(context, SleepInPeacePopup.class);
					// FLAG_ACTIVITY_NEW_TASK lets the popup start from a context that is not an
					// activity, such as a receiver.
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Since Lollipop the list holds only this app's own tasks, and is empty when it
					// has none.
					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
					String el_activity = tasks.size() > 0 ? tasks.get(0).topActivity.getClassName() : "";
					// When the popup is already the top activity, CLEAR_TOP clears anything above
					// its existing instance in the task before the start.
					if(el_activity.contains("SleepInPeacePopup")){
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Log.v("dsdsdsdsdsadd", "******Clear top*******");
					}
						
					context.startActivity(in);
				}
		 }
			
		boolean switch_alarm = preferences.getBoolean("switch_alarm", true); // If true, user wants alarm popup
		// The finish popup needs the alarm switch on and MANUAL set to anything but "yes"; when
		// the switch is off, MANUAL is null or MANUAL is "yes", MANUAL is reset to "no" instead. A
		// "yes" therefore skips the finish popup for one call.
		if(switch_alarm && MyApplication.MANUAL != null && !MyApplication.MANUAL.equalsIgnoreCase("yes")){
			if (weeklyDays.contains(current_day)) {
				Intent smartfinish = new Intent(context, SleepInPeaceFinishPopup.class);
				smartfinish.putExtra("activity", "SleepInPeaceGlobal");
				smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(smartfinish);
				
				easyTracker.send("app_action","SleepPeacefully_alarm popup opened",
						preferences.getString("user_email"),null);
			}
		}else{
			MyApplication.MANUAL = "no";
		}
		
}

	/**
	 * Books a daily broadcast to UsagePromotionReceiver at 08:00:01 today under request code 999;
	 * if that moment has passed, AlarmManager delivers the first one at once and then repeats
	 * every INTERVAL_DAY, inexactly from KitKat.
	 */
	public void startUsagePromotionReceiver(){
    	Calendar calendar = new GregorianCalendar();
    	calendar.set(Calendar.HOUR, 8);
    	calendar.set(Calendar.MINUTE,0);
    	calendar.set(Calendar.SECOND, 1);
    	calendar.set(Calendar.AM_PM, Calendar.AM);
    	
		Intent in = new Intent(context, UsagePromotionReceiver.class);
		PendingIntent pis= PendingIntent.getBroadcast(context, 999, in,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amn = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		amn.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pis);
		
	}
	
	/**
	 * Returns true only when both SLEEP_IN_PEACE_ON and SLEEP_IN_PEACE_STARTED read "yes" in any
	 * case. When the mode is off it also forces STARTED to "no" in memory and preferences and
	 * drops notification 666; when on but not started it only drops the notification.
	 */
	public boolean appFlagCheck(){
		boolean faultAlert = false;
		String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON", "");
		String SLEEP_IN_PEACE_STARTED = preferences.getString("SLEEP_IN_PEACE_STARTED", "");
		
		if(SLEEP_IN_PEACE_ON!= null && !SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")){
			MyApplication.SLEEP_IN_PEACE_STARTED = "no";
			preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
			faultAlert = false;
			removeNotification();
		}else{
			if(SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
				faultAlert = true; 
			} else{ // turned on but not started, 
				faultAlert = false;
				try{
				removeNotification();
				}catch(Exception e){
					
				}
			}
		}
		return faultAlert;
	}
	
	public void removeNotification(){
		// The cancel runs here, not on a thread of its own, so that it can't land after a
		// notification 666 that the caller posts next (SleepInPeaceModeReceiver starting a night).
		try{
			NotificationManager l_nmngr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); //stop Notification	
			l_nmngr.cancel(666);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Moves the saved bed time to its next occurrence and books the start alarm under request code
	 * 1, replacing any pending one. Now 23:10 with bed time 22:30 gives tomorrow 22:30, now
	 * exactly 22:30 also goes to tomorrow, and now 21:00 keeps today.
	 */
	public void scheduleNextSleep(Context context){
    		
		// Start at 0 so a failure before they are set logs and stores "0:0".
		int sleep_hour = 0, sleep_min =0;
		int hour = preferences.getInt("SLEEP_SILENT_HOUR");
		int minute = preferences.getInt("SLEEP_SILENT_MIN");
		
		int date = preferences.getInt("SLEEP_SILENT_DATE");
		int year = preferences.getInt("SLEEP_SILENT_YEAR");
		int month = preferences.getInt("SLEEP_SILENT_MONTH");
		
		try{
			Calendar cal = Calendar.getInstance();
			int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
			int cur_min = cal.get(Calendar.MINUTE);
					
			cal.set(Calendar.HOUR_OF_DAY,hour);
			cal.set(Calendar.MINUTE,minute );
			cal.set(Calendar.SECOND, 0);	
			
			if(cur_hour > hour){
				cal.add(Calendar.DATE, 1);
			}
			if(cur_hour == hour){
				if(cur_min >= minute){
					cal.add(Calendar.DATE, 1);	
				}
			}
			
			Calendar defcal = Calendar.getInstance();
			long cur_time = defcal.getTimeInMillis();
			// SLEEP_SILENT_SETTIME is the wake-up instant saved by scheduleNextWakeup or
			// globalWakeupTime; the new bed date is persisted only while the mode is started and
			// that instant has passed, but the alarm below is booked in both cases.
			long set_time = preferences.getLong("SLEEP_SILENT_SETTIME", 0);
			
			String sleep_in_peace_start = preferences.getString("SLEEP_IN_PEACE_STARTED", "");
			if(sleep_in_peace_start != null){
				if(sleep_in_peace_start.equalsIgnoreCase("yes")){
					if(cur_time >= set_time)
					{						
						preferences.strictPutInt("SLEEP_SILENT_HOUR", cal.get(Calendar.HOUR_OF_DAY));
						preferences.strictPutInt("SLEEP_SILENT_MIN", cal.get(Calendar.MINUTE));
						preferences.strictPutInt("SLEEP_SILENT_DATE", cal.get(Calendar.DATE));
						preferences.strictPutInt("SLEEP_SILENT_YEAR", cal.get(Calendar.YEAR));
						preferences.strictPutInt("SLEEP_SILENT_MONTH", cal.get(Calendar.MONTH));
						
						long setTime = cal.getTimeInMillis();
						preferences.strictPutLong("SLEEP_SILENT_START_TIME", setTime);
					}
				}
			}
    		
    		sleep_hour = cal.get(Calendar.HOUR_OF_DAY);
			sleep_min = cal.get(Calendar.MINUTE);
			
			
			Intent in = new Intent(context,SleepInPeaceStartReceiver.class);
			in.putExtra("sleep_hour", sleep_hour);
			in.putExtra("sleep_min", sleep_min);
			
			PendingIntent pis= PendingIntent.getBroadcast(context, 1, in,PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager amn = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			    amn.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis); 
			}else{ //previous versions of android code
			    amn.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis);
			}
			
			// Only a stored "yes" triggers the recreated report and the reset, while the failure
			// path below stores "hour:minute" instead. The logged date is the one read before any
			// update, with the zero-based month shifted by one.
			if(MyApplication.SLEEP_ALARM_NOT_CREATED.equalsIgnoreCase("yes")){
				MyApplication.SLEEP_ALARM_NOT_CREATED = "no";
				preferences.strictPutString("SLEEP_ALARM_NOT_CREATED", "no");
				easyTracker.send("scheduleNextSleep",
						"SLEEP_ALARM_RECREATED FOR " +preferences.getString("user_email")+
						" | Sleep Time = "+year+"."+(month+1)+"."+date+" "+sleep_hour+":"+sleep_min
						,"Current Time = "+cur_hour+":"+cur_min, null);
			}
			
		}catch(Exception e){
			// On failure the intended time is kept as "hour:minute" in memory and preferences and
			// reported; a failure while reporting is ignored.
			try{
				MyApplication.SLEEP_ALARM_NOT_CREATED = sleep_hour+":"+sleep_min;
				preferences.strictPutString("SLEEP_ALARM_NOT_CREATED", sleep_hour+":"+sleep_min);
				easyTracker.send("scheduleNextSleep",
					"SLEEP_ALARM_NOT_CREATED FOR " +preferences.getString("user_email")+
					" | Time = "+year+"."+(month+1)+"."+date+" "+sleep_hour+":"+sleep_min
					,e.getMessage(), null);
			}catch(Exception e1){
				
			}
		}
	}
	
	/**
	 * Applies the same next-occurrence rule as scheduleNextSleep to the wake-up time, passing 7 as
	 * the default hour. Unlike scheduleNextSleep it always persists the new date and
	 * SLEEP_SILENT_SETTIME, which later lets scheduleNextSleep move the bed date, and its request
	 * code 2 replaces the alarm booked by sleepSilentNotify.
	 */
	public void scheduleNextWakeup(Context context){
		
		int wakeup_hour = 0, wakeup_min = 0;
		int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
		int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
		
		int date = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
		int year = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
		int month = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
		
		try{
			Calendar cal = Calendar.getInstance();
			int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
			int cur_min = cal.get(Calendar.MINUTE);
					
			cal.set(Calendar.HOUR_OF_DAY,hour);
			cal.set(Calendar.MINUTE,minute );
			cal.set(Calendar.SECOND, 0);	
			
			if(cur_hour > hour){
				cal.add(Calendar.DATE, 1);
			}
			if(cur_hour == hour){
				if(cur_min >= minute){
					cal.add(Calendar.DATE, 1);	
				}
			}
			
			preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", cal.get(Calendar.HOUR_OF_DAY));
			preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", cal.get(Calendar.MINUTE));

			preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_DATE", cal.get(Calendar.DATE));
			preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MONTH", cal.get(Calendar.MONTH));
			preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_YEAR", cal.get(Calendar.YEAR));
			
			long setTime = cal.getTimeInMillis();
			preferences.strictPutLong("SLEEP_SILENT_SETTIME", setTime);
			int uniqueId = (int) cal.getTimeInMillis();
			
			wakeup_hour = cal.get(Calendar.HOUR_OF_DAY);
			wakeup_min = cal.get(Calendar.MINUTE);
			
			preferences.strictPutInt("sleep_silent_off_id", uniqueId);
			
			Intent in = new Intent(context,SleepInPeaceReceiver.class);
			in.putExtra("wakeup_hour", wakeup_hour);
			in.putExtra("wakeup_min", wakeup_min);
			
			PendingIntent pis= PendingIntent.getBroadcast(context, 2, in,PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager amn = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			    amn.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis); 
			}else{ //previous versions of android code
			    amn.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pis);
			}
			
			// The report uses the hour and minute read before rescheduling, not the new ones.
			if(MyApplication.WAKEUP_ALARM_NOT_CREATED != null && MyApplication.WAKEUP_ALARM_NOT_CREATED.equalsIgnoreCase("yes")){
				MyApplication.WAKEUP_ALARM_NOT_CREATED = "no";
				preferences.strictPutString("WAKEUP_ALARM_NOT_CREATED", "no");
				easyTracker.send("scheduleNextWakeup",
						"WAEKUP_ALARM_RECREATED FOR " +preferences.getString("user_email")+
						" | Wakeup Time = "+year+"."+(month+1)+"."+date+" "+hour+":"+minute
						,"Current Time = "+cur_hour+":"+cur_min, null);
			}
			
		}catch(Exception e){
			try{
			MyApplication.WAKEUP_ALARM_NOT_CREATED = wakeup_hour+":"+wakeup_min;
			preferences.strictPutString("WAKEUP_ALARM_NOT_CREATED", wakeup_hour+":"+wakeup_min);
			easyTracker.send("scheduleNextWakeup",
						"SLEEP_ALARM_NOT_CREATED FOR " +preferences.getString("user_email")+
						" | Time = "+year+"."+(month+1)+"."+date+" "+wakeup_hour+":"+wakeup_min
						,e.getMessage(), null);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves a wake-up time picked by the user and books its alarm; seconds and milliseconds keep
	 * their current values. Bed 22:00 (1320) and wake 07:00 (420) at 23:15 move the wake-up to
	 * tomorrow, while bed 01:00 (60) and wake 07:00 at 08:00 keep today's 07:00, which is already
	 * past.
	 */
	public void globalWakeupTime(int picker_hour, int picker_min){
		
		Calendar cal = Calendar.getInstance();
		long cur_time = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY,picker_hour);
		cal.set(Calendar.MINUTE,picker_min );

		// Bed time and wake-up as minutes of the day: a bed time later in the day than the wake-up
		// means the night runs past midnight, and a wake-up already past today is tomorrow's.
		int sleep_in_peace_on = preferences.getInt("SLEEP_SILENT_HOUR", 22) * 60 + preferences.getInt("SLEEP_SILENT_MIN", 0);
		int sleep_in_peace_off = picker_hour * 60 + picker_min;
		long set_time = cal.getTimeInMillis();
		if(sleep_in_peace_on > sleep_in_peace_off){		
			if(cur_time >= set_time){
				cal.add(Calendar.DATE, 1);
			}
		}
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", cal.get(Calendar.HOUR_OF_DAY));
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", cal.get(Calendar.MINUTE));

		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_DATE", cal.get(Calendar.DATE));
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MONTH", cal.get(Calendar.MONTH));
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_YEAR", cal.get(Calendar.YEAR));
		
		long setTime = cal.getTimeInMillis();
		long currentTime  = System.currentTimeMillis();
		// A time still in the past here can only come from the branch that did not roll the date;
		// MANUAL "yes" then makes callUrgentOrFinishPopup skip its finish popup once.
		if (setTime < currentTime){
			MyApplication.MANUAL = "yes";
		}
		
		preferences.strictPutLong("SLEEP_SILENT_SETTIME", setTime);
		// sleepSilentNotify builds the time on today's date: a wake-up rolled to tomorrow above
		// (setTime past set_time) gets 24 more hours, which the lenient Calendar puts on its date.
		sleepSilentNotify(setTime > set_time ? hour + 24 : hour, min);
		
		String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
		if(SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
			// The notification is refreshed only while the mode is started and Constants.isGeneral
			// returns false; it gets the 24-hour hour and minute of the new wake-up.
			if(!Constants.isGeneral(context)){
				Calendar cal_notify = getCalendar();
				sleepSilentRunNotify(cal_notify, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			}
		}
		
		easyTracker.send("ui_action",
				"SleepPeacefully_Wakeup_Time_OK_click"
				, "Wakeup_TIME modified by "+preferences.getString("user_email")+
				" | Wakeup = "+hour+":"+ min, null);
				
	}
	
	/**
	 * Sends an implicit broadcast whose action comes from the start_broadcast string; only
	 * receivers holding the named permission get it, with from_app and action as extras.
	 */
	public void callOurBroadcast(String from_app, String action){
			
		String sleep_broadcast = context.getResources().getString(R.string.start_broadcast).toString();
		Intent broadcast = new Intent(sleep_broadcast);
		broadcast.putExtra("extra", "test");
		broadcast.putExtra("from_app", from_app);
		broadcast.putExtra("action", action);
		context.sendBroadcast(broadcast, "eltetor.apps.ourpermission");
		
	}
	
	/**
	 * Fires SleepInPeaceStartReceiver right away with the saved bed time, using a non-waking RTC
	 * alarm at the current instant. Request code 0 differs from the 1 of the scheduled start
	 * alarm, so that alarm is not replaced.
	 */
	public void callSleepinpeaceStartReceiver(){
		Calendar cal = Calendar.getInstance();
		
		Intent receiver_intent  = new Intent(context, SleepInPeaceStartReceiver.class);
		
		receiver_intent.putExtra("sleep_hour", preferences.getInt("SLEEP_SILENT_HOUR"));
		receiver_intent.putExtra("sleep_min", preferences.getInt("SLEEP_SILENT_MIN"));
		
		PendingIntent p_int = PendingIntent.getBroadcast(context, 0, receiver_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm_manager.set(AlarmManager.RTC, cal.getTimeInMillis(), p_int);
	}

}
