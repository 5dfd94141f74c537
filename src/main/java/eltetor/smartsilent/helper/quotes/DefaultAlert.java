/*
 * Enables the daily quote alert by default and schedules it. enableAllAutoAlert marks the Quotes
 * alert as enabled and as the default, then calls setAlarm with the "af.DayQuote" config time.
 * setAlarm parses an "H:MM" string and places the next such moment in a Calendar. It then
 * registers a repeating daily RTC wakeup broadcast to QuotesReceiver and records a timer row in
 * the database.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.config.ConfigStore;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultAlert
{
	Context context;
	AppSharedPreference l_pref;

	public DefaultAlert(Context con)
	{
		context = con;
		l_pref = new AppSharedPreference(con);
	}

	// Default Auto-Alert
	public void enableAllAutoAlert()
	{
		try
		{
			l_pref.putString("quotesTimer", "daily");
			l_pref.putBoolean("R.id.switch_layer_quote", true);
			l_pref.putBoolean("default_layer_quotealert", true);
			// A null or empty config value falls back to 5:30, and any exception here is
			// swallowed.
			String l_gtime = ConfigStore.getConfigValue("af.DayQuote");
			if (l_gtime != null && !l_gtime.equals(""))
				setAlarm("Quotes", "" + l_gtime);
			else
				setAlarm("Quotes", "5:30");

			l_pref.putBoolean("R.id.switch_layer_secrets", false);

		} catch (Throwable e)
		{
		}
	}

	// Set Alarm for Different Modules
	public boolean setAlarm(String module_name, String alarm_time)
	{
		try
		{
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.SECOND, 1);
			int current_hour = cal.get(Calendar.HOUR_OF_DAY);
			int alarm_hour = 0;

			String gtime = alarm_time;

			try
			{
				String[] array_gtime = gtime.split(":");
				int l_hour = Integer.parseInt(array_gtime[0]);
				int l_minutes = Integer.parseInt(array_gtime[1]);

				cal.set(Calendar.HOUR_OF_DAY, l_hour);
				cal.set(Calendar.MINUTE, l_minutes);
				alarm_hour = l_hour;
			} catch (Exception e)
			{

			}

			// If today's time has passed, the alarm moves to tomorrow: at 23:00 with "22:15" it
			// lands on tomorrow at 22:15. When parsing failed the calendar keeps the current hour
			// and minute, which usually lies just in the past, so it also moves a day ahead.
			if (cal.getTimeInMillis() <= System.currentTimeMillis())
			{
				cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 1));
			}

			// The request code is the low 32 bits of the clock, and FLAG_CANCEL_CURRENT replaces
			// any matching pending intent.
			int uniqueId = (int) System.currentTimeMillis();
			Intent in = new Intent(context, QuotesReceiver.class);
			in.putExtra("module", module_name);
			PendingIntent pis = PendingIntent.getBroadcast(context, uniqueId, in,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 3600 * 24,
					pis);

			// These are read after the date adjustment, so the stored day, month, year and hour
			// are those of the first firing.
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			DatabaseAdapter db = new DatabaseAdapter(context);
			db.open();
			// insert data in Database
			db.createTimer(module_name, "name", day, month, year, hour, 0, uniqueId, "_extra", 1,
					"device_id", "user_id");
			db.close();

		} catch (Exception e)
		{
			// Any exception returns false, including one from the database step, which runs after
			// the alarm is already set.
			return false;
		}

		return true;
	}

}
