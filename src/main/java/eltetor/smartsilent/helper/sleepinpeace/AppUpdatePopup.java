/*
 * Backs an update prompt that cannot be dismissed by touching outside; its triggerRateFive button
 * handler opens the app's store listing through an ACTION_VIEW intent and finishes. onCreate
 * obtains the tracker and preferences, onStart reports the screen view, and each step reports
 * failures through a tracker from the application context.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AppUpdatePopup extends Activity{

	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{		
			easyTracker = EasyTracker.getInstance(this);
			preferences = new AppSharedPreference(this);
							
			setFinishOnTouchOutside(false);
	
		}catch(Throwable ex){
			// Uses the application context because easyTracker may not have been assigned when the
			// failure happened.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
		
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();

		try{
			// screen_name is assigned before sendView so both carry the same resource string.
			easyTracker.screen_name = 	getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_appUpdatePopup).toString();
			easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_appUpdatePopup));
		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}
	
	
	public void triggerRateFive(View v){
		try{

			// Update
			try{
				// On a launch failure the inner catch logs a ui_action event, finish is skipped so
				// the popup stays open, and the click event below is still sent.
				String myUrl = "https://play.google.com/store/apps/details?id=com.sleeppeacefully";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));
				finish();
			}catch(Exception e){easyTracker.send("ui_action","RateFive _error", e.getMessage(), null);}

			easyTracker.send("ui_action","button_click", "AppUpdatePopup_ok_click", null);

		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}
	
	
	
	
}
