/*
 * Receives the delivery report for a sent reply SMS and logs to EasyTracker whether it arrived,
 * tagged with the userTrackInfo extra.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsDeliveredReceiver extends BroadcastReceiver {
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			easyTracker = EasyTracker.getInstance(context);
			// If the extra is missing, the logged text contains "null", because null is joined
			// into the string.
			String userTrackInfo = intent.getStringExtra("userTrackInfo");
			// when the SMS has been delivered
			switch (getResultCode()) {
			// Result codes other than these two log nothing.
			case Activity.RESULT_OK:
				easyTracker.send("app_action", "reply_sms delivered for " + userTrackInfo, null, null);
				break;
			case Activity.RESULT_CANCELED:
				easyTracker.send("app_action", "reply_sms not delivered for " + userTrackInfo, null, null);
				break;
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
