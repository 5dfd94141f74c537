/*
 * Cancels the alarms scheduled for a module's timers. setActivity must be called first to choose
 * the receiver class, because removetimer builds its cancel intents from that class. removetimer
 * then reads the module's timers from the database and cancels one PendingIntent for each row.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.helper.quotes.QuotesReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class TimerManager {

	Context context;
	AppSharedPreference pref;
	private boolean f_toast = true;
	Class recieverClass;

	public TimerManager(Context con) {
		context = con;
		pref = new AppSharedPreference(con);
	}

	/**
	 * Only the listed names, matched ignoring case, select QuotesReceiver. Any other name leaves
	 * recieverClass as it was.
	 */
	public void setActivity(String module) {
		if (module.equalsIgnoreCase("BackUp") || module.equalsIgnoreCase("Quotes")
				|| module.equalsIgnoreCase("Secrets") || module.equalsIgnoreCase("Dictionary")
				|| module.equalsIgnoreCase("BuddhistQuote") || module.equalsIgnoreCase("HolyBible") || module.equalsIgnoreCase("BuddhistQuote")) {
			recieverClass = QuotesReceiver.class;
		}

	}

	public void removetimer(String module) {
		try {
			DatabaseAdapter data = new DatabaseAdapter(context);
			data.open();
			Cursor cursor = data.getAllTimerWithModuleName(module);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!(cursor.isAfterLast())) {
						
						// Column 8 supplies the request code. cancel only matches an alarm whose
						// PendingIntent was made with the same request code and receiver class.
						int id = cursor.getInt(8);
						Intent in = new Intent(context, recieverClass);
						PendingIntent pis = PendingIntent.getBroadcast(context, id, in, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pis);
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			data.close();
		} catch (Exception e) {
			
		}
	}

}
