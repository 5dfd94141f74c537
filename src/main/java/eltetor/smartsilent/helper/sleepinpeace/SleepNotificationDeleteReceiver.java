/*
 * Reacts to its broadcast only when MyApplication.SLEEP_IN_PEACE_STARTED is "yes" (any case) and
 * Constants.isGeneral(context) returns false. In that case it opens the SleepInPeaceDisable
 * activity. Exceptions are printed, and any other Throwable is sent to analytics through the
 * application-context tracker.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

public class SleepNotificationDeleteReceiver extends BroadcastReceiver {
    private AppSharedPreference f_pref;
    SleepInPeaceGlobal sleepInPeaceGlobal;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                f_pref = new AppSharedPreference(context);

                sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
                // Reads the in-memory static value, not a stored preference.
                String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;

                if (SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")) {
                    if (!Constants.isGeneral(context)) {
                        Intent smartfinish = new Intent(context, SleepInPeaceDisable.class);
                        // NEW_TASK is required because a receiver's context is not an Activity and
                        // cannot start one in an existing task.
                        smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(smartfinish);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker
                    .getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser()
                    .getDescription(e), false);
        }

    }

}
