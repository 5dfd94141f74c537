/*
 * Retries starting silent mode a limited number of times, using
 * MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS as a shared attempt counter. A nonzero counter of
 * 3 or less is raised by one and saved to preferences. SleepInPeaceGlobal.startSleepSilent is then
 * called, and this receiver is scheduled to run again one minute later. Once the counter passes 3,
 * the receiver sends an analytics event with the stored sleep date and time and does not schedule
 * itself again. A counter of 0 leaves everything unchanged, so the chain stops.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import java.util.Calendar;

public class SleepInPeaceStartCheckReceiver extends BroadcastReceiver {
    private EasyTracker easyTracker = null;
    SleepInPeaceGlobal sleepInPeaceGlobal;
    /**
     * Static and rebuilt on every broadcast from the receiving context.
     */
    public static AppSharedPreference preferences;
    Constants constants;

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            preferences = new AppSharedPreference(context);
            easyTracker = EasyTracker.getInstance(context);
            sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
            constants = new Constants(context);

            try {
                // A zero counter means no attempt is running, so no action is taken and no alarm
                // is set.
                if (MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS == 0) {

                } else {
                    int inc = MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS;

                    // For example, a counter of 1 becomes 2, 3 and then 4 over three runs, each
                    // followed by a new alarm; on the fourth run 4 fails this test, so only the
                    // report is sent.
                    if (MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS <= 3) {
                        inc = inc + 1;
                        MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = inc;
                        // The counter is also saved under the same key, alongside the in-memory
                        // copy.
                        preferences.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", inc);
                        sleepInPeaceGlobal.startSleepSilent();
                        Calendar mycal = Calendar.getInstance();
                        mycal.add(Calendar.MINUTE, 1);
                        Intent in = new Intent(context, SleepInPeaceStartCheckReceiver.class);
                        // Request code 3 and the same target class as in SleepInPeaceStartReceiver
                        // give a matching PendingIntent, so this alarm replaces any pending one
                        // instead of adding a second.
                        PendingIntent pis = PendingIntent.getBroadcast(context, 3, in, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // From API 19, AlarmManager.set may be delivered late, so setExact is used
                        // there to keep the one-minute spacing.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
                        }

                    } else {
                        int SLEEP_SILENT_HOUR = preferences.getInt("SLEEP_SILENT_HOUR");
                        int SLEEP_SILENT_MIN = preferences.getInt("SLEEP_SILENT_MIN");
                        int SLEEP_SILENT_DATE = preferences.getInt("SLEEP_SILENT_DATE");
                        int SLEEP_SILENT_YEAR = preferences.getInt("SLEEP_SILENT_YEAR");
                        int SLEEP_SILENT_MONTH = preferences.getInt("SLEEP_SILENT_MONTH");

                        // One is added to the month for display, which fits a zero-based Calendar
                        // month.
                        easyTracker.send("Not into Sleep mode", "Sleep Mode not started FOR " + preferences.getString("user_email") + " | Time = " + SLEEP_SILENT_YEAR + "." + (SLEEP_SILENT_MONTH + 1) + "." + SLEEP_SILENT_DATE + " " + SLEEP_SILENT_HOUR + ":" + SLEEP_SILENT_MIN, "", null);

                    }
                }
            } catch (Exception e) {
                // The inner catch handles Exceptions after the tracker exists; the outer Throwable
                // catch covers setup failures by fetching a tracker from the application context.
                easyTracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
            }

        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }
}
