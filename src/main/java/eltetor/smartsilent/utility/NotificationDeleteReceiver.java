/*
 * Handles the removal of an alert notification: it drops that notification's id from the stored
 * alert_notification_list and broadcasts a close action built from the same id, so components
 * listening for it can react.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationDeleteReceiver extends BroadcastReceiver {
	/**
	 * These are fields rather than locals so the anonymous thread can read them; f_anlist is
	 * reassigned, which a captured local could not be.
	 */
	private AppSharedPreference f_pref;
	private String f_anlist;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			f_pref = new AppSharedPreference(context);
			Bundle l_extras = intent.getExtras();
			if (l_extras != null) {
				String l_data = l_extras.getString("alert_notify_id");
				if (l_data != null) {
					// A non-numeric extra throws NumberFormatException, which the Throwable
					// handler below reports.
					int l_id = Integer.parseInt(l_data);
					f_anlist = f_pref.getString("alert_notification_list");
					// The list is a run of ids, each bounded by "sep". Seeding "sep" lets the
					// replacement work on an empty list. For example, "sep3sep7sep" with id 3
					// becomes "sep7sep", while "sep33sep" is left alone.
					if (f_anlist == null || f_anlist.equals("")) f_anlist = "sep";
					f_anlist = f_anlist.replaceAll("sep" + l_id + "sep", "sep");
					try {
						// The save runs on a new thread, so the close broadcast below may go out
						// before the list is stored.
						new Thread(new Runnable() { 
							public void run() {
								f_pref.strictPutString("alert_notification_list", f_anlist);
							} 
						}).start();
					} catch (Exception e){}
					Intent l_local = new Intent();
					l_local.setAction("close_" + l_id);
					context.sendBroadcast(l_local);
				}
			}
		}
		catch (Throwable t) {
			EasyTracker _easyTracker=EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

}
