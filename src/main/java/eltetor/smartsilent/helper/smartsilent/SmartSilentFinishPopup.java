/*
 * Popup shown when Smart Silent finishes, with the build time as its message and a single OK
 * button. OK checks the global urgent and incoming caller lists: if either has entries, it opens
 * SleepInPeacePopup; otherwise it runs the rate/promotion logic. It then stops and releases the
 * MediaPlayer created in onCreate and finishes. Each lifecycle and click body catches Throwable
 * and reports it to analytics.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeacePopup;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.util.List;

public class SmartSilentFinishPopup extends Activity{
	
	SmartSilentGlobal smartSilentGlobal;
	SleepInPeaceGlobal sleepInpeaceGlobal;
	CustomTextView txtSmartSilentFinish;
	CustomButton ssm_okbut;
	
	String buildTime;
	/**
	 * Static, so each new instance's onCreate replaces the shared preferences object.
	 */
	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;
	Constants constants;
	/**
	 * Created in onCreate, then stopped and released on OK and released again in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private boolean rateNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.smartsilent_finish_popup);	

			// Turns off StrictMode thread checks so the preference and analytics work below is not
			// reported on the main thread.
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);	
			easyTracker = EasyTracker.getInstance(this);
			preferences = new AppSharedPreference(this);
			// A touch outside the window does not close the popup.
			setFinishOnTouchOutside(false);
			smartSilentGlobal = new SmartSilentGlobal(this);
			sleepInpeaceGlobal = new SleepInPeaceGlobal(this);
			constants = new Constants(this);
			mediaPlayer = new MediaPlayer();
			txtSmartSilentFinish = (CustomTextView) findViewById(R.id.ssm_text);
			ssm_okbut = (CustomButton) findViewById(R.id.ssm_okbut);
			
			// Kept in a field as well as shown as the popup message.
			buildTime = smartSilentGlobal.getBuildTime();
			txtSmartSilentFinish.setText(buildTime);
			// The button label comes from a string resource rather than the layout.
			ssm_okbut.setText(getResources().getString(R.string.but_ok).toString());
			
			
		}  catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	public void closeMyPopup(View v) {
		try {
			easyTracker.send("ui_action", "button_click",
					"SmartSilentFinishPopup_ok_click", null);
			
			// Each list is null-checked before its size is read; one caller in either list is
			// enough to open SleepInPeacePopup.
			if((AppGlobalProp.urgentContactNumbers != null && AppGlobalProp.urgentContactNumbers.size() > 0)
					|| (AppGlobalProp.incomingContactNumbers != null && AppGlobalProp.incomingContactNumbers.size() > 0)) {
				Intent in = new Intent(this, SleepInPeacePopup.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ActivityManager alm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = alm.getRunningTasks(1);
				// getRunningTasks(1) returns at most the front task; an empty result gives "",
				// which fails the contains check.
				String runningActivity = tasks.isEmpty() ? "" : tasks.get(0).topActivity
						.getClassName();
				// If SleepInPeacePopup is already on top, CLEAR_TOP sends the launch to that
				// existing entry rather than stacking a second copy.
				if (runningActivity.contains("SleepInPeacePopup")) {

					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Log.v("dsdsdsdsdsadd", "******Clear top*******");
				}
				startActivity(in);
			} else {
				// Reached only when both caller lists are null or empty.
				constants.callRateMyAppOrPromotionApp();	
			}
			
			
			// stop and release each get one retry inside a nested try; a second failure is
			// ignored, and release runs whether or not stop succeeded.
			if(mediaPlayer != null){
				try {
					mediaPlayer.stop();
				}
				catch(Exception e){
					try {
						mediaPlayer.stop();
					}
					catch(Exception ex) {
					}
				}
					
				
				try {
					mediaPlayer.release();
				}
				catch(Exception e){
					try {
						mediaPlayer.release();
					}
					catch(Exception ex) {
					}
				}
					
			}
			// Finishes only after the player has been released, so onDestroy releases it a second
			// time.
			finish();
		} catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}

	}
	
	/**
	 * No-op handler.
	 */
	public void focusMyPopup(View v) {

	}
	
	/**
	 * No-op override that only calls the superclass.
	 */
	@Override
	protected void onResume() {		
		super.onResume();	
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		try {
			easyTracker.screen_name = getResources()
					.getString(
							R.string.smartSilentFinishPopup)
					.toString();
						
			easyTracker.sendView(getResources()
					.getString(
							R.string.smartSilentFinishPopup)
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
	protected void onPause() {	
		super.onPause();
		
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
	
	@Override
	protected void onDestroy() {
		// super.onDestroy and the release share one try, so an error in either is reported rather
		// than thrown.
		try {
			super.onDestroy();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}

	}
}
