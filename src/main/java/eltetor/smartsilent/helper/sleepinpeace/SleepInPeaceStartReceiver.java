/*
 * Handles the sleep-start broadcast. When the "SLEEP_IN_PEACE_ON" preference is "yes" and the
 * intent's sleep_hour and sleep_min match the stored SLEEP_SILENT_HOUR and SLEEP_SILENT_MIN (or
 * the extras could not be read), it sets the shared attempt counter to 1. It then schedules
 * SleepInPeaceStartCheckReceiver for one minute later, broadcasts a "Silent" action through
 * SleepInPeaceGlobal and logs an analytics event. Otherwise it only logs why it did nothing.
 * Whatever that outcome, it next asks SleepInPeaceGlobal to schedule the next wakeup and the next
 * sleep. If that fails, it sets SLEEP_ALARM_NOT_CREATED to "yes" in memory and in preferences.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.util.Calendar;

public class SleepInPeaceStartReceiver extends BroadcastReceiver {
    private EasyTracker easyTracker = null;
    SleepInPeaceGlobal sleepInPeaceGlobal;
    public static AppSharedPreference preferences;
    Constants constants;
    int SLEEP_SILENT_HOUR;
    int SLEEP_SILENT_MIN;
    /**
     * Becomes true when the intent's time matches the stored time, or when reading the extras
     * threw.
     */
    boolean sleep_ok = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            preferences = new AppSharedPreference(context);
            easyTracker = EasyTracker.getInstance(context);
            sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
            constants = new Constants(context);

            Log.v("#######################", "SleepInPeaceStartReceiver onReceive");
            String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON", "");
            // The null check comes first, and equalsIgnoreCase accepts "YES" or "Yes" as well.
            if (SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")) {
                int sleep_hour = 00;
                int sleep_min = 00;
                try {
                    // If the intent carries no extras, getExtras gives null and getInt throws; the
                    // catch then sets sleep_ok, so a broadcast with no extras still starts silent
                    // mode. Missing keys in a non-null bundle instead leave both values at 0.
                    final Bundle bundle = intent.getExtras();
                    sleep_hour = bundle.getInt("sleep_hour");
                    sleep_min = bundle.getInt("sleep_min");
                } catch (Exception e) {
                    sleep_ok = true;
                    easyTracker.send("app_action", "sleep_time is null ", e.getMessage(), null);
                }

                Log.v("sleep_hour", "sleep_hour=" + sleep_hour);
                Log.v("sleep_min", "sleep_min=" + sleep_min);

                SLEEP_SILENT_HOUR = preferences.getInt("SLEEP_SILENT_HOUR");
                SLEEP_SILENT_MIN = preferences.getInt("SLEEP_SILENT_MIN");

                Log.v("SLEEP_SILENT_HOUR", "SLEEP_SILENT_HOUR=" + SLEEP_SILENT_HOUR);
                Log.v("SLEEP_SILENT_MIN", "SLEEP_SILENT_MIN=" + SLEEP_SILENT_MIN);

                // For example, an alarm carrying 23:30 while the stored time is 23:45 fails this
                // test and goes to the else branch without silencing anything.
                if (sleep_hour == SLEEP_SILENT_HOUR && sleep_min == SLEEP_SILENT_MIN) {
                    sleep_ok = true;
                }

                if (sleep_ok) {
                    // Starting the counter at 1 means the check receiver's first run raises it to
                    // 2, which gives three retries before it reports.
                    MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 1;
                    preferences.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", 1);

                    Calendar mycal = Calendar.getInstance();
                    mycal.add(Calendar.MINUTE, 1);
                    Intent in = new Intent(context, SleepInPeaceStartCheckReceiver.class);
                    // Uses the same request code and target as the check receiver's own
                    // rescheduling, so the two never stack separate alarms.
                    PendingIntent pis = PendingIntent.getBroadcast(context, 3, in, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
                    }

                    String app = context.getResources().getString(R.string.app_name);
                    String action = "Silent";
                    // The broadcast carries the app name and the action "Silent".
                    sleepInPeaceGlobal.callOurBroadcast(app, action);
                    easyTracker.send("app_action", "SleepPeacefully_broadcasted", preferences.getString("user_email")
                            + " = " + SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, null);
                } else {
                    Log.v("SLEEP_SILENT_MIN not equal", "SLEEP_SILENT_MIN=" + SLEEP_SILENT_MIN);
                    easyTracker.send("app_action", "sleep time is not equal FOR " +
                            preferences.getString("user_email") +
                            SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, null, null);
                }
            } else {
                Log.v("SleepInPeaceStartReceiver", "SLEEP_IN_PEACE_ON=" + SLEEP_IN_PEACE_ON);
                easyTracker.send("app_action", "SleepInPeaceStartReceiver", "sleep in peace switch is OFF " +
                        preferences.getString("user_email") +
                        SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, null);
            }
        } catch (Exception e) {
            // Any Exception from the main block ends up here, and the event records the stored
            // sleep date and time with the exception message.
            e.printStackTrace();

            int SLEEP_SILENT_HOUR = preferences.getInt("SLEEP_SILENT_HOUR");
            int SLEEP_SILENT_MIN = preferences.getInt("SLEEP_SILENT_MIN");
            int SLEEP_SILENT_DATE = preferences.getInt("SLEEP_SILENT_DATE");
            int SLEEP_SILENT_YEAR = preferences.getInt("SLEEP_SILENT_YEAR");
            int SLEEP_SILENT_MONTH = preferences.getInt("SLEEP_SILENT_MONTH");

            easyTracker.send("SleepModeStart", "Sleep Mode start not recreated FOR " + preferences.getString("user_email") + " | Time = " + SLEEP_SILENT_YEAR + "." + (SLEEP_SILENT_MONTH + 1) + "." + SLEEP_SILENT_DATE + " " + SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, e.getMessage(), null);
        }

        try {
            // Runs whether or not silent mode started; if scheduleNextWakeup throws,
            // scheduleNextSleep is skipped and the catch below runs.
            sleepInPeaceGlobal.scheduleNextWakeup(context);
            sleepInPeaceGlobal.scheduleNextSleep(context);
        } catch (Exception e) {
            // The failure is kept both in the static field and in preferences, so the flag is
            // still available after the process is restarted.
            MyApplication.SLEEP_ALARM_NOT_CREATED = "yes";
            preferences.strictPutString("SLEEP_ALARM_NOT_CREATED", "yes");
            int SLEEP_SILENT_HOUR = preferences.getInt("SLEEP_SILENT_HOUR");
            int SLEEP_SILENT_MIN = preferences.getInt("SLEEP_SILENT_MIN");
            int SLEEP_SILENT_DATE = preferences.getInt("SLEEP_SILENT_DATE");
            int SLEEP_SILENT_YEAR = preferences.getInt("SLEEP_SILENT_YEAR");
            int SLEEP_SILENT_MONTH = preferences.getInt("SLEEP_SILENT_MONTH");

            easyTracker.send("SleepModeStart", "Sleep Mode start not broadcasted FOR " + preferences.getString("user_email") + " | Time = " + SLEEP_SILENT_YEAR + "." + (SLEEP_SILENT_MONTH + 1) + "." + SLEEP_SILENT_DATE + " " + SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, e.getMessage(), null);
        }
    }
}
