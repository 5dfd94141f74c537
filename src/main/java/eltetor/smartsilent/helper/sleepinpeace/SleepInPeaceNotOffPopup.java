/*
 * Dialog-style activity with one button that ends sleep mode. The button calls stopSleepSilent,
 * opens the system sound settings unless Constants.isGeneral reports true for this context, and
 * then closes. Setup and screen-view errors are reported to the tracker through the application
 * context rather than thrown.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;

public class SleepInPeaceNotOffPopup extends Activity
{
	
	CustomButton ssm_off_silent = null;
	CustomButton btnDisableOk = null;
	CustomTextView txtDisableMessage = null;
	
	SleepInPeaceGlobal sleepInPeaceGlobal;
	public static AppSharedPreference preferences;
	
	private EasyTracker easyTracker= null;

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			setContentView(R.layout.sleepinpeace_not_off_popup);
			
			easyTracker = EasyTracker.getInstance(this);
			// Assigns the static field on every creation, so the last created popup's preferences
			// object is the one held.
			preferences = new AppSharedPreference(this);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(this);

			// Taps outside the window do not close it, so leaving needs the button.
			this.setFinishOnTouchOutside(false);		
			
			ssm_off_silent = (CustomButton) findViewById(R.id.ssm_off_silent);
			ssm_off_silent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try 
					{
						sleepInPeaceGlobal.stopSleepSilent();
						// When isGeneral is false the sound settings screen is opened in a new
						// task; in both cases the popup finishes right after.
						if (!Constants.isGeneral(SleepInPeaceNotOffPopup.this)){
	            			Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	                startActivity(intent);
						finish();
	    	            }
	    	            else {
	    	                finish();
	    	            }
						
						easyTracker.send("ui_action", "button_click", "OFF SILENT_close_button_click", null);
					}
					catch (Exception exc) 
					{}
				}
			});
		}
		catch (Throwable e) {
        	// The application context is used because the activity's own tracker field may not be
        	// set if setup failed early.
        	EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
        	tracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
	     }
	}	

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Records the screen name on the tracker and then sends a view hit with the same
			// string resource.
			easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceNotOffPopup).toString();
	 		easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceNotOffPopup));
		}
		catch (Throwable e) {
        	EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
        	tracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
	     }
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
