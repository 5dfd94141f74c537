/*
 * Shows a confirmation dialog for turning Sleep Mode off. OK writes each off-state flag both to
 * its static MyApplication field and to preferences under the same key, sets the localized "off"
 * text, calls stopSleepSilent and closes the dialog. Cancel leaves Sleep Mode on: it rebuilds the
 * running notification from the stored wake-up hour and minute and the global's calendar, then
 * closes. onStart and onStop report the screen view and the activity start and stop to
 * EasyTracker.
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

import java.util.Calendar;

public class SleepInPeaceDisable extends Activity {

	/**
	 * Static so the click listeners created in onCreate can reach it; it is replaced each time
	 * onCreate runs.
	 */
	public static AppSharedPreference preferences;
	CustomButton btnDisableCancel = null;
	CustomButton btnDisableOk = null;
	CustomTextView txtDisableMessage = null;
	SleepInPeaceGlobal sleepInPeaceSilentGlobal;
	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Relaxes StrictMode so the preference writes in the click handlers run on the UI
			// thread without penalties.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			setContentView(R.layout.sleepinpeace_disable_popup);
			easyTracker = EasyTracker.getInstance(this);
			preferences = new AppSharedPreference(this);
			sleepInPeaceSilentGlobal = new SleepInPeaceGlobal(this);
			// A tap outside the dialog does not dismiss it, so the user has to choose a button.
			this.setFinishOnTouchOutside(false);
			btnDisableCancel = (CustomButton) findViewById(R.id.btn_disable_cancel);
			btnDisableOk = (CustomButton) findViewById(R.id.btn_disable_ok);
			txtDisableMessage = (CustomTextView) findViewById(R.id.disable_popup_message);
			// Each flag is set in memory and persisted as a pair, so the app reads the same off
			// state after a restart.
			btnDisableOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MyApplication.SLEEP_IN_PEACE_STARTED = "no";
					preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
					MyApplication.URGENT_SMS_LIST_SHOW = "no";
					preferences.strictPutString("URGENT_SMS_LIST_SHOW", "no");
					// The status text comes from resources, so it follows the device locale.
					MyApplication.SLEEP_SILENT_TEXT = getResources().getString(R.string.sleep_ss_off);
					preferences.strictPutString("SLEEP_SILENT_TEXT", getResources().getString(R.string.sleep_ss_off));
					MyApplication.SLEEP_SILENT_SWITCH_STATUS = false;
					preferences.strictPutBoolean("SLEEP_SILENT_SWITCH_STATUS", false);
					sleepInPeaceSilentGlobal.stopSleepSilent();
					easyTracker.send("ui_action", "button_click", "sleepInPeace_silent_disable_ok_click", null);
					preferences.getInt("SSUniqueId");
					Intent cancelIntent = new Intent(SleepInPeaceDisable.this, SleepInPeaceReceiver.class);
					PendingIntent.getBroadcast(SleepInPeaceDisable.this, 2, cancelIntent, 0);
					AlarmManager systemService = (AlarmManager) getSystemService(ALARM_SERVICE);
					finish();
				}
			});
			btnDisableCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel reads the stored wake-up hour and minute and passes them with the
					// global's calendar to sleepSilentRunNotify, which shows the running
					// notification again.
					int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					Calendar cal = sleepInPeaceSilentGlobal.getCalendar();
					sleepInPeaceSilentGlobal.sleepSilentRunNotify(cal, hour, minute);
					easyTracker.send("ui_action", "button_click", "sleepInPeace_silent_disable_cancel_click", null);
					finish();
				}
			});
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Its public (View) signature is the one Android requires for a handler named in a layout's
	 * onClick attribute. Exceptions are swallowed here, and only other Throwables are reported.
	 */
	public void closeMyPopup(final View v) {
		try {
			easyTracker.send("ui_action", "button_click", "sleepInPeaceDisable _close_button_click", null);
			finish();
		} catch (Exception e) {
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The screen name is set on the tracker before sendView so the view is recorded under
			// this screen.
			easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceDisable).toString();
			easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceDisable));

			try {
				// A failure in activityStart is ignored here and does not reach the outer catch.
				EasyTracker.getInstance(this).activityStart(this);
			} catch (Exception e) {
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Matches the activityStart call in onStart.
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

}
