/*
 * Runs when the retry alarm set by SmsSentReceiver fires, and sends the reply again through
 * Constants.sentSms using the tracking info, number, message and title taken from the intent
 * extras.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsRetryReceiver extends BroadcastReceiver {

	Constants constants;
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			easyTracker = EasyTracker.getInstance(context);
			constants = new Constants(context);
			String userTrackInfo = intent.getStringExtra("userTrackInfo");
			String incomingNumber = intent.getStringExtra("incomingNumber");
			String message = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			// All four extras must be present. If any one is missing, the retry is dropped without
			// logging anything.
			if (userTrackInfo != null && incomingNumber != null && message != null && title != null) {
				easyTracker.send("app_action", "reply_sms_error retry for " + userTrackInfo, null, null);
				constants.sentSms(userTrackInfo, incomingNumber, message, title);
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
