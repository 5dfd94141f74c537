/*
 * On ACTION_USER_PRESENT, when the user unlocks the device, opens the popups queued in the
 * alert_notification_list preference and then empties the queue. The queue is a string of ids
 * joined with sep. Only id 1001 maps to an activity, DailyQuotesPopUp.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.quotes.DailyQuotesPopUp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

public class UnlockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			try {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					AppSharedPreference f_pref = new AppSharedPreference(context);
					String l_anlist = f_pref.getString("alert_notification_list");
					if (l_anlist == null || l_anlist.equals(""))
						l_anlist = "sep";
					// The stored value begins with sep, so the first piece is empty and the loop
					// starts at 1. For example, sep1001sep1001 splits into "", "1001" and "1001",
					// which opens the popup twice.
					String[] l_ans = l_anlist.split("sep");
					for (int i = 1; i < l_ans.length; i++) {
						int l_alert = Integer.parseInt(l_ans[i]);
						Intent l_int = null;
						if (l_alert == 1001) {
							l_int = new Intent(context, DailyQuotesPopUp.class);
						}
						if (l_int != null) {
							l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(l_int);
						}
					}
					// Resetting the queue to sep keeps the same alerts from opening again on the
					// next unlock.
					f_pref.putString("alert_notification_list", "sep");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A bad entry, such as an id that is not a number, makes parseInt throw. The queue
				// is still reset so the same entry does not fail on every unlock.
				new AppSharedPreference(context).putString("alert_notification_list", "sep");
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
