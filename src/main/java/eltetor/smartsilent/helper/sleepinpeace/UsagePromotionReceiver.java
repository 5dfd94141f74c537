/*
 * Counts each broadcast it receives in the usage_promotion_count preference and acts only on the
 * third, sixth and ninth. When MyApplication.APP_READY equals "0" (ignoring case), each of those
 * counts starts SleepInPeaceFirstTimePopup in a new task, and the ninth also cancels the alarm for
 * this receiver. For any other APP_READY value, the alarm is instead cancelled at the first of
 * those counts that is reached. Other counts only store the incremented value.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UsagePromotionReceiver extends BroadcastReceiver {
	private EasyTracker easyTracker = null;
	private AppSharedPreference preferences;
	int usage_promotion_count;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			preferences = new AppSharedPreference(context);
			easyTracker = EasyTracker.getInstance(context);

			// Read, increment and write back happen before any branch, so counts past nine keep
			// rising with no further action; for example, a stored 5 becomes 6, which triggers the
			// popup check.
			usage_promotion_count = preferences.getInt(
					"usage_promotion_count", 0);
			usage_promotion_count++;
			preferences.strictPutInt("usage_promotion_count",
					usage_promotion_count);
			String app_ready = MyApplication.APP_READY;

			if (usage_promotion_count == 3 || usage_promotion_count == 6
					|| usage_promotion_count == 9) {
				if (app_ready != null && app_ready.equalsIgnoreCase("0")) {
					Intent in = new Intent(context,
							SleepInPeaceFirstTimePopup.class);
					// Needed because the activity is started from a receiver context, not from an
					// activity.
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);
					if (usage_promotion_count == 9) {
						Intent cancelIntent = new Intent(context,
								UsagePromotionReceiver.class);
						// The cancel only matches the alarm if that alarm was scheduled with an
						// equal Intent to this receiver and request code 999.
						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(context, 999, cancelIntent, 0);
						AlarmManager alarmManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);
					}
				} else {
					Intent cancelIntent = new Intent(context,
							UsagePromotionReceiver.class);
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(context, 999, cancelIntent, 0);
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
				}
			}

		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			tracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
