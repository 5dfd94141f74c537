/*
 * Handles a broadcast by ending smart silent when the MyApplication flag says it is on, then
 * opening SmartSilentFinishPopup; when the flag is off nothing happens, and any Throwable is
 * reported to EasyTracker.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

public class SmartNotificationDeleteReceiver extends BroadcastReceiver {

	private AppSharedPreference f_pref;
    SmartSilentGlobal smartSilentGlobal;

    @Override
    public void onReceive(Context context, Intent intent) {
    	try{

    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        f_pref = new AppSharedPreference(context);
        smartSilentGlobal = new SmartSilentGlobal(context);

        String strOn = MyApplication.IS_SMART_SILENT_ON;
		// Only "yes", in any letter case, counts as on; null or any other value leaves everything
		// unchanged.
		if(strOn != null && strOn.equalsIgnoreCase("yes")) {

        	// The session is stopped before the popup is started, so the popup opens after the
        	// stop has run.
        	smartSilentGlobal.stopSmartSilent();

            Intent smartfinish = new Intent(context, SmartSilentFinishPopup.class);
            // NEW_TASK is required to start an Activity from a receiver's context.
            smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(smartfinish);
		}

    	}catch(Throwable e)
    	{
    		// Errors are reported as not fatal through the application-wide context.
    		EasyTracker easyTracker = EasyTracker
			            .getInstance(MyApplication.getMyContext());
			    AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			    String exceptionDescription = parser.getDescription(e);
			    easyTracker.sendException(
			          exceptionDescription, false);
    	}

    }
}
