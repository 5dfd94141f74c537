/*
 * Handles a broadcast that starts the sleep-silent mode. It first flags the app as having set
 * silent mode, then calls SleepInPeaceGlobal.startSleepSilent and logs the stored wake-up time
 * only when the SLEEP_IN_PEACE_ON preference is yes, the action extra is missing, empty or Silent,
 * and MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS is above zero.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OurBroadcastReceiver extends BroadcastReceiver {

	private AppSharedPreference preferences;
	private EasyTracker easyTracker = null;
	String from_app = "";
	SleepInPeaceGlobal sleepInPeaceGlobal;
	String app_name = "";
	String action = "";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			// Set our app controlling silent status
			MyApplication.OUR_APP_STARTED_SILENT_SMART = "yes";
			// This flag and the one before it are set ahead of every check, so they read yes even
			// when the feature is off and nothing else runs.
			MyApplication.OUR_APP_STARTED_SILENT = "yes";
			preferences = new AppSharedPreference(context);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			easyTracker = EasyTracker.getInstance(context);
			
			String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON", "");
			
			if(SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")){
			
				// Get who started and what action:: "Silent" or "normal"
				from_app = intent.getStringExtra("from_app");
				action = intent.getStringExtra("action");
				
				// define app name
				app_name = context.getResources().getString(R.string.app_name);
				
				// A missing action extra becomes empty, which the next test handles the same as
				// Silent.
				if(action == null){
					action = "";
				}
				
				if(action.equalsIgnoreCase("") || action.equalsIgnoreCase("Silent")){
					// start sleep silent mode
					
					
					if(MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS > 0){
						
						int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
						int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");

						sleepInPeaceGlobal.startSleepSilent();
						// The label is the stored email, then " = ", then hour and minute joined
						// by a colon without padding, so hour 7 and minute 5 give 7:5; a missing
						// email shows as null.
						easyTracker.send("app_action","SleepPeacefully_start_called", new StringBuilder(String.valueOf(preferences.getString("user_email"))).append(" = ").append(hour).append(":").append(minute).toString(), null);

					}
					
				}
	
			}
			
			
				
			}catch(Exception ex){
				EasyTracker.getInstance(context).sendException(new AnalyticsExceptionParser().getDescription(ex), false);
			}
	
	
	}
}
