/*
 * Plays the default alarm sound at full alarm-stream volume on a popup that shows over the lock
 * screen, and lets the user call the last entry of AppGlobalProp.urgentContactNumbers or dismiss
 * the popup. onCreate sets up the window, tracker and call button, registers a call-state listener
 * that pauses the looping player while the phone rings and restarts it when idle, then starts the
 * alarm. onResume rebuilds the contact list and picks the number the call button dials. Dismissing
 * through closeMyPopup hands off to SleepInPeacePopup, and onDestroy unregisters the listener and
 * frees the player.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.UrgentCallerItem;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class AlarmAlertActivity extends Activity {

	RelativeLayout	action_call;
	private EasyTracker easyTracker = null;
	private boolean rateNow = false;
	CustomTextView txtSmartSilentFinish;
	private MediaPlayer mediaPlayer;
	public static AppSharedPreference preferences;
	UrgentCallerItem urgentCallerItem;
	List<UrgentCallerItem> urgentList;
	/**
	 * Set in onResume to the last urgent caller's number; stays null when that list is empty.
	 */
	String call_number;
	PhoneStateListener phoneStateListener;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	Constants constants;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lifts StrictMode's checks for this thread, so the preference reads, contact
		// lookups and player prepare that run on it are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Window window = getWindow();
		// These flags let the popup appear and light the screen over a locked device, and keep the
		// screen on while it shows.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


		setContentView(R.layout.sleepinpeace_screen_locked_urgent_popup);

		easyTracker = EasyTracker.getInstance(this);

		preferences = new AppSharedPreference(this);
		easyTracker.send("app_action", "Urgent sms popup displayed",preferences.getString("user_email"), null);

		// Together with the empty onBackPressed, neither a touch outside nor the back key
		// dismisses the popup.
		setFinishOnTouchOutside(false);
		sleepInPeaceGlobal = new SleepInPeaceGlobal(this);
		constants=new Constants(this);
		txtSmartSilentFinish=(CustomTextView)findViewById(R.id.ssm_text);
		action_call=(RelativeLayout)findViewById(R.id.action_call);
		
		// This text is replaced in onResume by the urgent caller's name whenever the list has
		// entries.
		String buildTime = sleepInPeaceGlobal.getBuildTime();
		txtSmartSilentFinish.setText(buildTime);

		action_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call_number is assigned only in onResume; with an empty urgent list it is still
				// null here, and there is no one to call.
				if (call_number != null) clickCall(call_number);
				easyTracker.send("ui_action", "button_click","AlarmAlertActivity_callnow_click", null);
			}
		});

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener()
		{
			// resume the alarm when idle, pause it while ringing
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state)
				{
				// An IllegalStateException from a player in the wrong state is ignored here and in
				// the ringing case.
				case TelephonyManager.CALL_STATE_IDLE:
					try{mediaPlayer.start();
					}catch(IllegalStateException e){}
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					try{
						mediaPlayer.pause();
					}catch(IllegalStateException e){	}
					break;

				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		// Registered here and removed in onDestroy with LISTEN_NONE; without the removal the
		// listener would keep reaching the player after it is released.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 

		startAlarm();

	}
	public void closeMyPopup(View v){
		// The follow-up popup is started before finish, so the next screen is launched while this
		// one closes.
		easyTracker.send("ui_action","button_click", "AlarmAlertActivity_later_click", null);

		constants.callRateMyAppOrPromotionApp();
		startUrgentPopup();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		List <UrgentCallerItem> templist=new ArrayList<UrgentCallerItem>();
		urgentList = new ArrayList<UrgentCallerItem>();

		// Only the last entry is displayed and dialled: with three callers, index 2 sets the text
		// and call_number, while earlier ones only go into urgentList.
		int callerListSize = AppGlobalProp.urgentContactNumbers.size();
		for (int i_count = 0; i_count < callerListSize; i_count++) {
			UrgentCallerItem newitem = AppGlobalProp.urgentContactNumbers.get(i_count);
			String tempNumber = newitem.getPhoneNumber();
			String name = Constants.getContactName(getApplicationContext(), tempNumber);
			String names;
			// Falls back to the raw number when the contact lookup yields null or an empty name.
			if (name != null && name.length() > 0) {
				names = name;
			} else
				names = tempNumber;
			
			if(i_count==callerListSize-1){				
				txtSmartSilentFinish.setText(names);
				call_number=tempNumber;
			}
			
			urgentCallerItem = new UrgentCallerItem();
			urgentCallerItem.setUserName(names);
			urgentCallerItem.setPhoneNumber(tempNumber);
			templist.add(urgentCallerItem);

			// templist grows by one each pass, so get(i_count) returns the item just added.
			UrgentCallerItem temp = templist.get(i_count);
			urgentList.add(temp);
		}
		
	}

	private void startAlarm() {


		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Raises the alarm stream to its maximum; flags value 0 requests no volume UI.
		am.setStreamVolume(AudioManager.STREAM_ALARM,am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

		mediaPlayer = new MediaPlayer();
		try {

			mediaPlayer.setDataSource(this, Uri.parse(RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_ALARM).toString()));
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			// Looping keeps the sound going until stop runs in clickCall or onDestroy.
			mediaPlayer.setLooping(true);
			// prepare is synchronous, so start runs on a ready player.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// Any setup failure releases the player; the later start, pause and stop calls then
			// land in their catch blocks.
			mediaPlayer.release();

		}}

	@Override
	public void onBackPressed(){
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Calls StaticWakeLock.lockOff every time the activity leaves the foreground.
		StaticWakeLock.lockOff(this);
	}

	@Override
	protected void onDestroy(){
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// stop and release sit in separate try blocks so a failing stop still lets release run.
		try{mediaPlayer.stop();}catch(Exception e){}
		try{mediaPlayer.release();}catch(Exception e){}
		super.onDestroy();
	}

	

	public void focusMyPopup(View v){
		// Nothing is here.

	}

	@Override
	protected void onStart() {
		super.onStart();
		// screen_name is set before sendView reports the view under the same string.
		easyTracker.screen_name = 	getResources().getString(R.string.alarmAlertActivity).toString();
		easyTracker.sendView(getResources().getString(R.string.alarmAlertActivity).toString());

		try{
			EasyTracker.getInstance(this).activityStart(this);
		}catch(Exception ex){}

	}

	@Override
	protected void onStop() {

		super.onStop();

		try{
			EasyTracker.getInstance(this).activityStop(this);
		}catch(Exception ex){}
	}

	public void clickCall(String contact) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + contact));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (Exception e) {
			
			// If the call cannot be started the activity finishes at once, and onDestroy then
			// stops and releases the player.
			finish();
			return;
		}
			
		// After the call starts the alarm is stopped before finishing, so it does not sound over
		// the call.
		try{mediaPlayer.stop();}catch(Exception e){}
		try{mediaPlayer.release();}catch(Exception e){}
		finish();
		
	}
	
	public void startUrgentPopup(){
		
		Intent in = new Intent(this, eltetor.smartsilent.helper.sleepinpeace.SleepInPeacePopup.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks(1) returns the front task; its top activity tells whether a
		// SleepInPeacePopup is already showing.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		
		if (cn.getClassName().contains("SleepInPeacePopup")){
			// CLEAR_TOP closes any activities above the existing SleepInPeacePopup in its task
			// instead of stacking a new one above them.
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.v("dsdsdsdsdsadd", "******Clear top*******");
		}
		
		in.putExtra("activity", "SleepInPeaceIncomingSmsReceiver");
		startActivity(in);
	}


}
