/*
 * Handles the alarm broadcast for the Quotes module and posts a daily quote notification at most
 * once per calendar day. Each broadcast compares today's "MM/dd" string with the one stored in
 * "daily_quote_time". checkTimer always returns false and checkDailyTimer always returns true, so
 * any Quotes broadcast reaches that once-per-day check. The notification carries an intent that
 * opens DailyQuotesPopUp in a new task.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.config.ConfigStore;
import eltetor.smartsilent.utility.AlertMngr;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class QuotesReceiver extends BroadcastReceiver{

	/**
	 * Set to true when today's date differs from the stored one; nothing in this class resets it.
	 */
	private boolean showQuotes = false;

	@Override
	public void onReceive(Context context, Intent intent){
		try{
			AlertMngr f_amngr = new AlertMngr();
			AppSharedPreference f_pref = new AppSharedPreference(context);
			// A fixed US English locale keeps the digits and format the same whatever the device
			// locale is.
			SimpleDateFormat l_dtfr1 = new SimpleDateFormat("MM/dd", new Locale("en", "US"));
			Calendar l_grecal = new GregorianCalendar();
			Date l_curodate = l_grecal.getTime();
			String l_cursdate = l_dtfr1.format(l_curodate);

			if(intent.hasExtra("module")){
				String module = intent.getStringExtra("module");
				if(module != null){
					if(module.equalsIgnoreCase("Quotes")){
						String btimer = f_pref.getString("quotesTimer");
						String l_lastalert;
						if(!checkTimer(btimer)){
							if(checkDailyTimer(btimer, ConfigStore.getConfigValue("af.quote_alert"))){

								// show the quote at most once per day
								l_lastalert = f_pref.getString("daily_quote_time");
								if(l_lastalert == null)
									l_lastalert = "";
								// Example: with "03/14" stored and today "03/15", the quote is
								// shown and "03/15" is saved, so a second broadcast that day
								// matches and shows nothing.
								if(!l_cursdate.equals(l_lastalert))
									showQuotes = true;
								if(showQuotes){
									f_pref.putString("daily_quote_time", l_cursdate);
									Intent l_int = new Intent(context, DailyQuotesPopUp.class);
									l_int.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// With a stored count of 2 or more, such as the 100 written by
									// DailyQuotesPopUpConfirm, the test 2 + 1 > 2 holds, so
									// setNotification(true) is called before the alert is posted
									// with the fixed id 1001.
									int l_count = f_pref.getInt("quote_view_count");
									if(l_count + 1 > 2)
										f_amngr.setNotification(true);
									f_amngr.setAlertNotification(context, "" + context.getString(R.string.alert_day_quote),
											"", l_int, 1001);
								}
							}
						}
					}
				}
			}
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	public boolean checkTimer(String str_timer){
		boolean ans = false;
		return ans;
	}

	public boolean checkDailyTimer(String str_timer, String gtime){
		return true;
	}

}
