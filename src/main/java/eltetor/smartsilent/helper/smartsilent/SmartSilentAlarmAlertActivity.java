/*
 * Shows an urgent-caller alert over the lock screen, naming the last entry of
 * AppGlobalProp.urgentContactNumbers by contact name or number, and lets the user call it back or
 * close the alert. onCreate builds the views and registers a call-state listener, and each
 * onResume rebuilds urgentList and call_number from the global list and restarts a one-minute
 * timer that repeats Constants.notify while this activity stays on top. onDestroy cancels that
 * timer and unregisters the listener. Closing runs the rate/promotion logic and opens
 * SmartSilentPopup, while calling dials call_number directly; both paths finish the activity.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.StaticWakeLock;
import eltetor.smartsilent.utility.UrgentCallerItem;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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
import java.util.Timer;
import java.util.TimerTask;

public class SmartSilentAlarmAlertActivity extends Activity {

	/**
	 * Rebuilt from scratch on every onResume, with one item per urgent caller, so entries never
	 * pile up across resumes.
	 */
	List<UrgentCallerItem> urgentList;
	UrgentCallerItem urgentCallerItem;
	SmartSilentGlobal smartSilentGlobal;
	CustomTextView txtSmartSilentFinish;
	RelativeLayout action_call;
	/**
	 * Number of the last urgent caller, set in onResume; it stays null until a resume finds at
	 * least one caller.
	 */
	String call_number;
	/**
	 * Static, so each new instance's onCreate replaces the shared preferences object.
	 */
	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;
	Constants constants;
	Timer timer;
	PhoneStateListener phoneStateListener;
	private boolean rateNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll turns off StrictMode thread checks on the main thread, so the disk and network
		// work done by the calls below is not reported as a violation.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		final Window window = getWindow();
		// Show the popup over the lock screen and wake the display
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.sleepinpeace_screen_locked_urgent_popup);
		easyTracker = EasyTracker.getInstance(this);
		preferences = new AppSharedPreference(this);
		// The label of this analytics event is the user's email read from preferences.
		easyTracker.send("app_action", "Urgent sms popup displayed", preferences.getString("user_email"), null);
		// A touch outside the window does not close the popup; only the buttons do.
		setFinishOnTouchOutside(false);
		smartSilentGlobal = new SmartSilentGlobal(this);
		constants = new Constants(this);
		txtSmartSilentFinish = (CustomTextView) findViewById(R.id.ssm_text);
		action_call = (RelativeLayout) findViewById(R.id.action_call);

		String buildTime = smartSilentGlobal.getBuildTime();

		// Shows the build time until onResume replaces it with the last urgent caller's name or number.
		txtSmartSilentFinish.setText(buildTime);

		action_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// call_number is read at click time, so it is the value from the most recent
				// onResume.
				clickCall(call_number);
				easyTracker.send("ui_action",
						"button_click",
						"AlarmAlertActivity_callnow_click", null);
			}
		});

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {

				case TelephonyManager.CALL_STATE_RINGING:

					break;

				case TelephonyManager.CALL_STATE_IDLE:

					break;

				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// The listener stays registered until onDestroy passes this same field with LISTEN_NONE,
		// which is why the reference is kept.
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Order matters: the rate/promotion logic and the SmartSilentPopup launch both run before this
	 * activity finishes.
	 */
	public void closeMyPopup(View v) {
		
		easyTracker.send("ui_action", "button_click",
				"AlarmAlertActivity_later_click", null);
		constants.callRateMyAppOrPromotionApp();
		startUrgentPopup();
		finish();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		// templist and urgentList each receive the same new item at index i_count, so
		// templist.get(i_count) is always the item just added.
		List<UrgentCallerItem> templist = new ArrayList<UrgentCallerItem>();
		urgentList = new ArrayList<UrgentCallerItem>();

		// An empty list skips the loop, so the build-time text and the previous call_number stay
		// unchanged.
		int callerListSize = AppGlobalProp.urgentContactNumbers.size();
		for (int i_count = 0; i_count < callerListSize; i_count++){ 
			UrgentCallerItem newitem = AppGlobalProp.urgentContactNumbers.get(i_count);
			
			String tempNumber = newitem.getPhoneNumber();
			String name = Constants.getContactName(getApplicationContext(), tempNumber);

			String names = "";
			// A number with no contact name, whether null or empty, is shown as the number itself.
			if (name != null && name.length() > 0) {
				names = name;

			} else {
				names = tempNumber;
			}
			
			// Only the last entry sets the text and call_number: with three callers, index 2 is
			// shown and called.
			if (i_count == (callerListSize - 1)) {
				txtSmartSilentFinish.setText(names);
				call_number = tempNumber;
			}

			urgentCallerItem = new UrgentCallerItem();
			urgentCallerItem.setUserName(names);
			urgentCallerItem.setPhoneNumber(tempNumber);
			templist.add(urgentCallerItem);

			urgentList.add(templist.get(i_count));

		}
		
		// Restarted on every resume; timerTask cancels any earlier timer first.
		timerTask();
		
		
	}
	
	/**
	 * Empty on purpose, so the back key cannot dismiss the alert.
	 */
	@Override
	public void onBackPressed() {	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the wake lock as soon as the alert leaves the foreground.
		StaticWakeLock.lockOff(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer is null if onResume never ran.
		if (timer != null) {
			timer.cancel();
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	public void focusMyPopup(View v) {

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The screen name is set before sendView so the view hit carries it.
		easyTracker.screen_name = getResources()
				.getString(R.string.alarmAlertActivity).toString();
		easyTracker.sendView(getResources()
				.getString(R.string.alarmAlertActivity)
				.toString());
		try {
			// Paired with activityStop in onStop.
			EasyTracker.getInstance(this).activityStart(this);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {

		}
	}
	
	/**
	 * ACTION_CALL dials without showing the dialer; any failure to start it is caught, and the
	 * activity finishes either way.
	 */
	public void clickCall(String contact) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + contact));
			// NEW_TASK starts the call screen in its own task.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (Exception e) {
		}
		finish();
	}
	
	public void startUrgentPopup() {
		Intent in = new Intent(this, SmartSilentPopup.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ActivityManager alm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the front task; an empty result gives "", which fails
		// the contains check below.
		List<ActivityManager.RunningTaskInfo> tasks = alm.getRunningTasks(1);
		String runningActivity = tasks.isEmpty() ? "" : tasks.get(0).topActivity
				.getClassName();
		// If SmartSilentPopup is already on top, CLEAR_TOP sends the launch to that existing entry
		// rather than stacking a second copy above it.
		if (runningActivity.contains("SmartSilentPopup")) {

			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.v("dsdsdsdsdsadd", "******Clear top*******");
		}
		// Tells SmartSilentPopup that the launch came from the "IncomingSmsReceiver" path.
		in.putExtra("activity", "IncomingSmsReceiver");
		startActivity(in);
	}
	
	/**
	 * Cancels any earlier timer, so repeated resumes never leave two running. The first run is
	 * immediate (delay 0), then every 60000 ms (1 minute), on the timer's own thread. The task
	 * stops itself once another activity is on top; the timer is cancelled on destroy.
	 */
	public void timerTask(){
		
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		timer = new Timer();

		// Re-notify every minute while this popup stays on top
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				// Runs on the timer's thread; a match means this activity's class name is on top
				// of the front task.
				ActivityManager alm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = alm.getRunningTasks(1);
				String runningActivity = tasks.isEmpty() ? "" : tasks.get(0).topActivity
						.getClassName();

				if (runningActivity.contains("SmartSilentAlarmAlertActivity")) {
					
					Constants.notify(SmartSilentAlarmAlertActivity.this);
					Log.v("dsdsdsdsdsadd", "******SmartSilentAlarmAlertActivity*******");
				}else{
					// Only this task is cancelled: the timer field belongs to the main thread.
					cancel();
					Log.v("dsdsdsdsdsadd", "******Timer killed*******");
				}
				
			}
		}, 0, 60000);
	
	}

}
