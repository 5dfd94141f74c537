/*
 * Ends a smart-silent session when its broadcast arrives, including the AlarmManager alarm that
 * SilentModeReceiver cancels by the same request code. Each call first increments a visit counter
 * in preferences. Unless DEFAULT_TIME is 3, the low 32 bits of the current time are compared with
 * SSUniqueId, and once that time is reached smart silent is stopped and the urgent-or-finish popup
 * is shown. The app_promotion_ready preference then chooses between sending a promotion analytics
 * event and starting ServerUpdateService. Any Throwable is reported to EasyTracker.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.ServerUpdateService;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.StrictMode;
import android.util.Log;

import java.util.Calendar;

public class SmartReceiver extends BroadcastReceiver
{

    private AudioManager am = null;
    private EasyTracker easyTracker = null;
    SmartSilentGlobal smartSilentGlobal;
    private AppSharedPreference preferences;
    int visitCount;

    @Override
    public void onReceive(Context context, Intent intent) {
    	try{

    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

    	Log.v("#######################", "SmartReceiver onReceive");

    	preferences = new AppSharedPreference(context);

    	int int_currentChecked=0;

    	try{
        	// If reading fails, the value stays 0, which is not 3, so the expiry check still runs.
        	int_currentChecked = preferences.getInt("DEFAULT_TIME");

    	}catch(Exception e)
    	{

    	}

    	// Read with a default of 0 and incremented on every call, before the DEFAULT_TIME test, so
    	// the count grows even when nothing expires.
    	visitCount = preferences.getInt("s_visit_count", 0);

    	visitCount++;
    	preferences.strictPutInt("s_visit_count", visitCount);

    	// A DEFAULT_TIME of 3 skips the expiry handling entirely.
    	if(int_currentChecked!=3)
    	{
	    	Calendar calendar = Calendar.getInstance();
	        // The cast keeps only the low 32 bits of the epoch milliseconds, so the value can be
	        // negative. SSUniqueId is truncated the same way: their difference is compared, which
	        // stays right across a wrap of the 32 bits.
	        int currentTime=(int) calendar.getTimeInMillis();

	        int whentime=preferences.getInt("SSUniqueId");

	         // An early delivery does nothing: with whentime 1000 and currentTime 999 the
	         // difference is -1, so the session keeps running.
	         if(currentTime-whentime>=0)
	         {
			        smartSilentGlobal = new SmartSilentGlobal(context);
					// The session is stopped before the popup is chosen, in the same order
					// SilentModeReceiver uses.
					smartSilentGlobal.stopSmartSilent();
			        smartSilentGlobal.callUrgentOrFinishPopup();

			        easyTracker = EasyTracker.getInstance(context);

			        //ANALYTICS
			        String app_promotion_ready = preferences.getString("app_promotion_ready", "");
			        // Only "yes" sends the promotion event; any other value, including the ""
			        // default, starts ServerUpdateService.
			        if(app_promotion_ready!=null && app_promotion_ready.equalsIgnoreCase("yes"))
			        {
			        	 easyTracker.send("app_promotion", "smartsilent_expired", "app_promotion_ready", null);
			        }
			        else
			        {
			        	//Start service to update the server

				        Intent l_int = new Intent(context,ServerUpdateService.class);
				        context.startService(l_int);

				        easyTracker.send("app_promotion", "smartsilent_expired", "ServerUpdateService_start", null);

			        }
				    // Sent on both branches, after the promotion or update step.
				    easyTracker.send("app_action", "smartsilent_expired", "smart_silent_expiration_broadcast_received", null);

	        }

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
