/*
 * Retries switching Sleep Mode off when the alarm fires. A shared counter,
 * MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS, drives the retries. While it is between 1 and
 * 3, each broadcast increments and stores it, calls stopSleepSilent, and schedules this same
 * receiver again one minute later. Once the counter is above 3, it shows SleepInPeaceNotOffPopup
 * and reports the stored wake-up time to analytics, and it schedules nothing more, so the chain
 * ends. A counter of 0 makes the broadcast do nothing.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import java.util.Calendar;

public class SleepInPeaceCheckReceiver extends BroadcastReceiver {

	/**
	 * Static, and reassigned at the start of every broadcast before any use.
	 */
	public static AppSharedPreference preferences;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		try {
			// A permit-all thread policy lets the preference and analytics work below run on the
			// broadcast's main thread without StrictMode penalties.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			preferences = new AppSharedPreference(context);
			easyTracker = EasyTracker.getInstance(context);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			try {
				int wakeup_recevier_complted_process = 0;
				// While the retry count is at most 3, try stopping Sleep Mode again and check back in one minute.
				// After that, launch the popup telling the user Sleep Mode could not be stopped.
				if (MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS != 0) {
					wakeup_recevier_complted_process = MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS;
					// Example: a counter of 1 becomes 2, 3 and then 4 over three broadcasts, each
					// with a stop attempt; the fourth broadcast sees 4 and takes the popup branch.
					if (MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS <= 3) {
						wakeup_recevier_complted_process = wakeup_recevier_complted_process + 1;
						MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = wakeup_recevier_complted_process;
						// The new count is stored under the same key in preferences as well as in
						// the in-memory field.
						preferences.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", wakeup_recevier_complted_process);
						sleepInPeaceGlobal.stopSleepSilent();
						Calendar mycal = Calendar.getInstance();
						mycal.add(Calendar.MINUTE, 1);
						Intent in = new Intent(context, SleepInPeaceCheckReceiver.class);
						// Request code 4 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
						// each reschedule replaces the pending alarm instead of stacking another.
						final PendingIntent pis = PendingIntent.getBroadcast(context, 4, in, PendingIntent.FLAG_UPDATE_CURRENT);
						final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);						
						// From KitKat on, set() may be deferred or batched, so setExact keeps the
						// one-minute recheck on time.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
						} else {
							alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
						}
					} else {
						Intent smartfinish = new Intent(context, SleepInPeaceNotOffPopup.class);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// a receiver context, not from an activity.
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smartfinish);
						// The stored wake-up date and time are read only to build the analytics
						// text; the month is printed with one added, so a stored 0 prints as 1.
						int wakeup_hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
						int wakeup_min = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
						int date = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
						int year = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
						int month = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
						easyTracker.send("Not back to normal mode", "Sleep Mode not stopped FOR " +
										preferences.getString("user_email") + " | Time = " + year + "." + (month + 1) + "." + date + " " +
										wakeup_hour + ":" + wakeup_min, "", null);
					}
				}
			} catch (Exception e) {
				// Exceptions from the retry logic are reported through the tracker obtained above;
				// the outer catch covers other Throwables, including those raised during setup,
				// through the application context.
				easyTracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
