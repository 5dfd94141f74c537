/*
 * Shows a full-screen wake-up popup that appears over the lock screen. The alarm sound plays only
 * when the "activity" extra equals "SleepInPeaceGlobal", ignoring case. In that case it registers
 * a call-state listener and loops the default alarm ringtone on the alarm stream at maximum
 * volume. The listener pauses playback while a call rings and resumes it when the line goes idle.
 * Closing the popup opens SleepInPeacePopup if either contact list in AppGlobalProp has entries,
 * otherwise it calls the rate or promotion prompt; it then stops and releases the player.
 * onDestroy unregisters the listener and stops and releases the player again, and onPause calls
 * StaticWakeLock.lockOff.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SleepInPeaceFinishPopup extends Activity {

	public static AppSharedPreference preferences;
	CustomTextView txtSmartSilentFinish;
	SleepInPeaceGlobal sleepInpeaceGlobal;
	Constants constants;
	String fromActivity, buildTime;
	private EasyTracker easyTracker = null;
	/**
	 * Created in onCreate so the field is never null on any path; startAlarm releases that
	 * instance and replaces it with the one that actually plays.
	 */
	private MediaPlayer mediaPlayer;
	private PhoneStateListener phoneStateListener;

	private boolean rateNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleepinpeace_finish_popup);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		final Window win = getWindow();
		// These flags let the window show over the keyguard, dismiss it, turn the screen on and
		// keep it on while the alarm is showing.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		easyTracker = EasyTracker.getInstance(this);
		preferences = new AppSharedPreference(this);
		this.setFinishOnTouchOutside(false);
		sleepInpeaceGlobal = new SleepInPeaceGlobal(this);
		constants = new Constants(this);
		mediaPlayer = new MediaPlayer();
		txtSmartSilentFinish = (CustomTextView) findViewById(R.id.ssm_text);
		// buildTime is fetched only when SLEEP_IN_PEACE_ON is "yes" (any case); otherwise it stays
		// null.
		final String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON", "");
		if (SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")) {
			buildTime = sleepInpeaceGlobal.getBuildTime();
		}
		fromActivity = getIntent().getStringExtra("activity");
		// Without this extra the popup shows its layout text and plays no sound.
		if (fromActivity != null && fromActivity.equalsIgnoreCase("SleepInPeaceGlobal")) {
			txtSmartSilentFinish.setText(getResources().getString(R.string.sleep_wakeup_alarm));
			setFinishAlarm();
		}
	}

	private void setFinishAlarm() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// CALL_STATE_RINGING pauses the ringtone and CALL_STATE_IDLE starts it again; an off-hook
		// call leaves the player as it is. An IllegalStateException, raised when the player is not
		// in a playable state, is ignored.
		phoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					try {
						mediaPlayer.start();
					} catch (IllegalStateException e) {

					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:

					break;

				case TelephonyManager.CALL_STATE_RINGING:
					try {
						mediaPlayer.pause();
					} catch (IllegalStateException e) {

					}
					break;

				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// The listener is registered before playback starts so that an incoming call can pause the
		// alarm.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		startAlarm();
	}

	private void startAlarm() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sets the alarm stream to its maximum volume; flag 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		mediaPlayer.release(); // the one onCreate made
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(this, Uri.parse(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			// Looping keeps the alarm sounding until closeMyPopup or onDestroy stops it.
			mediaPlayer.setLooping(true);
			// prepare is synchronous and must finish before start; any failure lands in the catch
			// below.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// After a failure the player is released but left in the field; later stop and release
			// calls run inside their own try blocks.
			mediaPlayer.release();
			EasyTracker.getInstance(this).sendException(new AnalyticsExceptionParser().getDescription(e), false);

		}
	}

	public void closeMyPopup(final View v) {
		easyTracker.send("ui_action", "button_click", "SmartSilentFinishPopup_ok_click", null);
		// Either list holding at least one number is enough to open SleepInPeacePopup.
		if ((AppGlobalProp.urgentContactNumbers != null && AppGlobalProp.urgentContactNumbers.size() > 0) ||
						(AppGlobalProp.incomingContactNumbers != null && AppGlobalProp.incomingContactNumbers.size() > 0)) {
			final Intent in = new Intent(this, SleepInPeacePopup.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Only the top task is fetched, and its top activity's class name is matched by
			// substring.
			String runningActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
			if (runningActivity.contains("SleepInPeacePopup")) {
				// When SleepInPeacePopup is already on top, CLEAR_TOP makes the launch reuse that
				// existing instance.
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.v("dsdsdsdsdsadd", "******Clear top*******");
			}
			startActivity(in);
		} else {
			constants.callRateMyAppOrPromotionApp();
		}

		// stop and release are each retried once if they throw, and a second failure is ignored,
		// so closing always reaches finish.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				try {
					mediaPlayer.stop();
				} catch (Exception e1) {
				}
			}
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				try {
					mediaPlayer.release();
				} catch (Exception e1) {
				}
			}
		}
		finish();
	}

	public void focusMyPopup(final View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try
		{easyTracker.screen_name = getResources().getString(R.string.smartSilentFinishPopup).toString();
		easyTracker.sendView(getResources().getString(R.string.smartSilentFinishPopup).toString());
		EasyTracker.getInstance(this).activityStart(this);
		}catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs each time the popup leaves the foreground, not only when it closes.
		StaticWakeLock.lockOff(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// LISTEN_NONE unregisters the listener, so call-state changes no longer reach the player
		// after the activity is gone.
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// On the closeMyPopup path the player is already released, so these calls may throw and
		// fall into the empty catches.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				try {
					mediaPlayer.stop();
				} catch (Exception e1) {
				}
			}
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				try {
					mediaPlayer.release();
				} catch (Exception e1) {
				}
			}
		}

		super.onDestroy();
	}

}
