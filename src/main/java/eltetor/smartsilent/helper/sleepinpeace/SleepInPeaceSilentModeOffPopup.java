/*
 * Shows the same sleepinpeace_silent_mode_off_popup layout as a normal activity, with no
 * lock-screen or screen-on window flags and no wake-lock call in onPause. onCreate creates the
 * preference and SleepInPeaceGlobal objects, and the two button handlers depend on them. onStart
 * and onStop report the screen to analytics. The close button only logs and finishes. The
 * silent-mode button resets the MyApplication flags, asks SleepInPeaceGlobal to run the start
 * receiver, then finishes. Failures inside the try blocks are sent to analytics instead of being
 * thrown.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;

public class SleepInPeaceSilentModeOffPopup extends Activity {
    /**
     * Assigned in onCreate; if setup fails before that, later calls on it throw into their own
     * catch blocks.
     */
    private EasyTracker easyTracker = null;
    /**
     * Static and replaced on each onCreate; the click events read "user_email" from it.
     */
    public static AppSharedPreference preference;
    SleepInPeaceGlobal sleepInPeaceGlobal;
    Context context;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Allows all operations on this thread without StrictMode objecting.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            easyTracker = EasyTracker.getInstance(this);
            final EasyTracker easyTracker = EasyTracker.getInstance(this);

            final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Only an ExceptionReporter default handler gets the AnalyticsExceptionParser; other
            // handlers are left unchanged.
            if (oldHandler instanceof ExceptionReporter) {
                ExceptionReporter myHandler = (ExceptionReporter) oldHandler;
                String str = myHandler.toString();
                myHandler.setExceptionParser(new AnalyticsExceptionParser());


            }

            // Turns on StrictMode's default detections on API 9 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.enableDefaults();
            }

            // Without the keyguard flags, this popup only appears over whatever is already on an
            // unlocked screen.
            setContentView(R.layout.sleepinpeace_silent_mode_off_popup);

            preference = new AppSharedPreference(this);

            context = this;
            sleepInPeaceGlobal = new SleepInPeaceGlobal(context);

            // Keeps a tap outside the window from closing the popup.
            setFinishOnTouchOutside(false);
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
// Get an Analytics tracker to report app starts & uncaught exceptions etc.
            easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceSilentModeOffPopup).toString();
            // Uses the same resource string as the screen_name set on the line above.
            easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceSilentModeOffPopup));
            try {
                EasyTracker.getInstance(this).activityStart(this);
            } catch (Exception e) {
            }
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Ends the tracking that activityStart began in onStart.
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }

    }

    @Override
    protected void onResume() {
        try {
            // Even super.onResume sits inside the try, so a failure in it is reported rather than
            // thrown.
            super.onResume();

        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    @Override
    protected void onPause() {
        try {
            // This version releases nothing here and only reports failures of super.onPause.
            super.onPause();
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    /**
     * Sends the close-click event with the "Unlocked_popup" label, then finishes through
     * closeMyPopup1.
     */
    public void cancelThis(View v) {
        try {

            easyTracker.send("ui_action", "SWITCHED_OFF_EARLY_Close_click", "SWITCHED_OFF_EARLY_Unlocked_popup for "+preference.getString("user_email"), null);
            closeMyPopup1(null);
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    /**
     * Its View argument is unused, so passing null is allowed.
     */
    public void closeMyPopup1(View view) {
        try {

            finish();

        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }

    /**
     * Sets a counter of 1, which SleepInPeaceStartCheckReceiver treats as a live attempt and
     * raises through 2, 3 and 4 before it gives up and reports.
     */
    public void callOnSilentMode(View view) {
        try {
            MyApplication.SWITCHED_OFF_EARLY = "no";
            MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 1;
            easyTracker.send("ui_action", "SWITCHED_OFF_EARLY_OnSilentMode_click", "SWITCHED_OFF_EARLY_Unlocked_popup for "+preference.getString("user_email"), null);
            // Called after the flags are set so whatever it starts sees them, and before finish so
            // the popup closes only once the request has been made.
            sleepInPeaceGlobal.callSleepinpeaceStartReceiver();
            finish();
        } catch (Throwable th) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(th), false);
        }
    }
}
