/*
 * Confirmation popup for turning Smart Silent off. OK stops Smart Silent, cancels the
 * SmartReceiver alarm stored under the SSUniqueId preference, writes the "off" text and switch
 * state to both MyApplication and preferences, cancels a notification and finishes. Cancel only
 * logs and finishes. Every lifecycle and click body catches Throwable and reports it to analytics
 * instead of crashing.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

public class SmartSilentDisable extends Activity {
	
	
	SmartSilentGlobal smartSilentGlobal;
	CustomButton btnDisableCancel = null;
	CustomButton btnDisableOk = null;
	CustomTextView txtDisableMessage = null;
	/**
	 * Static, so each new instance's onCreate replaces the shared preferences object.
	 */
	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If anything here throws, the error is reported and the buttons may be left without
		// listeners.
		try {
			setContentView(R.layout.smartsilent_disable_popup);	

			// Turns off StrictMode thread checks so the preference and analytics work below is not
			// reported on the main thread.
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);	
			easyTracker = EasyTracker.getInstance(this);
			preferences = new AppSharedPreference(this);
			smartSilentGlobal = new SmartSilentGlobal(this);
			setFinishOnTouchOutside(false);
			btnDisableCancel = (CustomButton) findViewById(R.id.btn_disable_cancel);
			btnDisableOk = (CustomButton) findViewById(R.id.btn_disable_ok);
			txtDisableMessage = (CustomTextView) findViewById(R.id.disable_popup_message);
			
			btnDisableOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					smartSilentGlobal.stopSmartSilent();
					easyTracker.send("ui_action", "button_click",
							"smart_silent_disable_ok_click", null);
					
					// The request code must equal the one used when the alarm was scheduled,
					// because the PendingIntent built here has to match that one for
					// AlarmManager.cancel to remove the alarm.
					int ssUniqueId = preferences
							.getInt("SSUniqueId");
					Intent cancelIntent = new Intent(
							SmartSilentDisable.this, SmartReceiver.class);
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(SmartSilentDisable.this, ssUniqueId,
									cancelIntent, 0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);

					// The static field and the stored preference are both set, so the running
					// process and later launches both read "off".
					MyApplication.SMART_SILENT_TEXT = getResources()
							.getString(R.string.ss_off);
					preferences.strictPutString("SMART_SILENT_TEXT",
							getResources().getString(R.string.ss_off));
					MyApplication.SMART_SILENT_SWITCH_STATUS = false;
					preferences.strictPutBoolean("SMART_SILENT_SWITCH_STATUS",
							false);
					// Kept in its own try so a failure here still reaches finish().
					try {
						NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nManager.cancel(555);
					} catch(Exception e){}
					finish();
				}
			});
			
			btnDisableCancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					easyTracker.send("ui_action", "button_click",
							"smart_silent_disable_cancel_click", null);
					finish();
				}
			});
		} catch (Throwable t)
		{
			// Uses the application-context tracker because easyTracker is still null if the
			// failure came before it was assigned.
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	public void closeMyPopup(View v) {
		try {
			// A failure here skips finish(), leaving the popup open.
			easyTracker.send("ui_action", "button_click",
					"SmartSilentDisable _close_button_click", null);
			finish();
		} catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The screen name is set before sendView so the view hit carries it.
			easyTracker.screen_name = getResources()
					.getString(
							R.string.eltetor_smartsilent_helper_smartsilent_smartSilentDisable)
					.toString();
						
			easyTracker.sendView(getResources()
					.getString(
							R.string.eltetor_smartsilent_helper_smartsilent_smartSilentDisable)
					.toString());
			// Paired with activityStop in onStop.
			EasyTracker.getInstance(this).activityStart(this); 
		}  catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		}  catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
