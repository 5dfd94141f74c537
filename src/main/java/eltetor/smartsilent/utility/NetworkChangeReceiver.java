/*
 * Starts ServerUpdateService when a broadcast arrives while Wi-Fi or mobile data is active and
 * some work is outstanding: a pending payment update, a payment status of 0, or the
 * rem_sync_pending or rem_del_pending_flag preferences. Boot-completed broadcasts never start it.
 * Any exception or error is sent to the tracker instead of escaping the receiver.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.ServerUpdateService;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Returns 1 for Wi-Fi and 2 for mobile; no active network, or any other type, gives 0.
	 */
	private static int getConnectivityStatus(Context context) {
		int nInfo=0;
		ConnectivityManager cMngr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cMngr.getActiveNetworkInfo();
		if(activeNetwork!=null){
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
				nInfo=1;
			}
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
				nInfo=2;
			}
		}
		return nInfo;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		int netStatus = getConnectivityStatus(context);
		// A status of 0 means no usable network, so nothing is started.
		if(!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && netStatus !=0 ) {
			AppSharedPreference appShare=new AppSharedPreference(context);
			// Payment status 0 on its own is enough, so such a user starts the service on every
			// qualifying broadcast.
			if(appShare.getBoolean("payment_update_pending", false) 
					||MyApplication.USER_PAYMENT_STATUS==0
					||appShare.getBoolean("rem_sync_pending", false)
					||appShare.getBoolean("rem_del_pending_flag", false)
					)
			{
				Intent l_int = new Intent(context, ServerUpdateService.class);
				context.startService(l_int);
			}
		}
	}
	catch (Exception e) {
		EasyTracker.getInstance(MyApplication.getMyContext()).sendException(new AnalyticsExceptionParser().getDescription(e), false);
	}
	catch (Throwable t) {
		EasyTracker _easyTracker=EasyTracker.getInstance(MyApplication.getMyContext());
		_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
