/*
 * Shows a popup above the lock screen that turns the display on. The user can either close it or
 * re-run the sleep start routine. onCreate sets up the window and creates the preference and
 * SleepInPeaceGlobal objects that the button handlers use later. onStart and onStop report the
 * screen to analytics, and onPause calls StaticWakeLock.lockOff. The silent-mode button sets the
 * shared MyApplication flags, then asks SleepInPeaceGlobal to run the start receiver, then closes.
 * Most methods wrap their work in a Throwable catch and send the failure to analytics through the
 * application-context tracker.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.ExceptionReporter;

public class SleepInPeaceSilentModeOffLockedPopup extends Activity {
    /**
     * Assigned in onCreate and used by onStart and both click handlers; if onCreate failed before
     * this line ran, those uses throw and land in their own catch blocks.
     */
    private EasyTracker easyTracker = null;
    /**
     * Static, so every instance shares it, and each onCreate replaces it; the click handlers read
     * "user_email" from it for event labels.
     */
    public static AppSharedPreference preference;
    SleepInPeaceGlobal sleepInPeaceGlobal;
    Context context;
    /**
     * Set in onCreate from the launching intent's "activity" extra, and null when the intent has
     * no such extra.
     */
    String fromActivity = "";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Allows any operation on the calling thread, such as disk or network work, without
            // StrictMode objecting.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            easyTracker = EasyTracker.getInstance(this);
            final EasyTracker easyTracker = EasyTracker.getInstance(this);

            final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

            // The parser is swapped in only when the current default handler is an
            // ExceptionReporter, so uncaught crashes are described by AnalyticsExceptionParser;
            // any other handler is left as it is.
            if (oldHandler instanceof ExceptionReporter) {
                ExceptionReporter myHandler = (ExceptionReporter) oldHandler;
                String str = myHandler.toString();
                myHandler.setExceptionParser(new AnalyticsExceptionParser());


            }

            // On API 9 and above this turns on StrictMode's default thread and VM detections.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.enableDefaults();
            }

            final Window window = getWindow();
            // These two flags let the window show over the keyguard and dismiss it; the next line
            // turns the screen on and keeps it on while the popup is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Stops a touch outside the dialog-style window from finishing it, so it closes only
            // through its buttons or finish().
            setFinishOnTouchOutside(false);
            setContentView(R.layout.sleepinpeace_silent_mode_off_popup);

            preference = new AppSharedPreference(this);

            context = this;
            sleepInPeaceGlobal = new SleepInPeaceGlobal(context);

            setFinishOnTouchOutside(false);
            final Intent intent = getIntent();
            fromActivity = intent.getStringExtra("activity");
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
// Get an Analytics tracker to report app starts & uncaught exceptions etc.
            easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceSilentModeOffLockedPopup).toString();
            // The view is sent under the same resource string that was just stored as screen_name.
            easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceSilentModeOffLockedPopup));
            try {
                EasyTracker.getInstance(this).activityStart(this);
            } catch (Exception e) {
            }
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Pairs with the activityStart call in onStart.
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception e) {
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Runs each time the popup leaves the foreground, whether it was closed by a button or
            // hidden some other way.
            StaticWakeLock.lockOff(this);

        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }

    /**
     * The single View parameter matches the signature an android:onClick attribute needs; it logs
     * a close-click event tagged with the stored email, then closes.
     */
    public void cancelThis(View v) {
        try {

            easyTracker.send("ui_action", "SWITCHED_OFF_EARLY_Close_click", "SWITCHED_OFF_EARLY_Locked_popup for "+preference.getString("user_email"), null);
            closeMyPopup1(null);
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }

    /**
     * The view argument is ignored, which is why cancelThis can pass null.
     */
    public void closeMyPopup1(View view) {
        try {

            finish();

        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }

    /**
     * Logs a click event and then restarts the sleep flow through SleepInPeaceGlobal before
     * finishing.
     */
    public void callOnSilentMode(View view) {
        try {
            MyApplication.SWITCHED_OFF_EARLY = "no";
            // SleepInPeaceStartCheckReceiver retries while this counter is nonzero and at most 3;
            // starting at 1, its runs move it to 2, 3 and 4, and the fourth run only reports.
            MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 1;
            easyTracker.send("ui_action", "SWITCHED_OFF_EARLY_OnSilentMode_click", "SWITCHED_OFF_EARLY_Locked_popup for "+preference.getString("user_email"), null);
            // The flags are set first so that anything this call triggers already sees the new
            // values.
            sleepInPeaceGlobal.callSleepinpeaceStartReceiver();
            finish();
        } catch (Throwable e) {
            EasyTracker easyTracker1 = EasyTracker.getInstance(MyApplication.getMyContext());
            easyTracker1.sendException(new AnalyticsExceptionParser().getDescription(e), false);
        }
    }
}
