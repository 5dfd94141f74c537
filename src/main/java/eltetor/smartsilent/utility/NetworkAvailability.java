/*
 * A single static check asks the ConnectivityManager for the active network: no network at all and
 * one not yet connected both give false.
 */
package eltetor.smartsilent.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailability {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean checkStatus(Context context) {
		ConnectivityManager cMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cMngr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
