/*
 * Shows a confirmation popup where the user turns the daily quote alert on or off, and applies the
 * choice when they confirm. The pending choice lives in f_flag. It starts from the saved
 * "R.id.switch_layer_quote" preference and is flipped by a Switch on Ice Cream Sandwich and later,
 * or by an image toggle on older releases. Confirming saves the choice. Turning the alert on
 * schedules a repeating 05:30 broadcast to QuotesReceiver on a worker thread and records a timer
 * row, while turning it off removes the Quotes timer and its row. Every exit finishes the activity
 * through closeMyPopup, and failures are reported to the tracker instead of being thrown.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.MyStrictMode;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.TimerManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DailyQuotesPopUpConfirm extends Activity{

	/**
	 * Preference store created in onCreate; submitThis and backUpdaily both read it, so they rely
	 * on onCreate having completed.
	 */
	private AppSharedPreference pref;
	private Switch switchOption;
	/**
	 * Pending on/off choice; it reaches preferences only in submitThis, so closing or cancelling
	 * the popup discards any toggling.
	 */
	private boolean f_flag = false;
	/**
	 * Stays null if the instance lookup in onCreate fails, in which case the button handlers and
	 * onStart end in their catch blocks.
	 */
	private EasyTracker easyTracker = null;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		try{
			MyStrictMode l_strict = new MyStrictMode();
			l_strict.enableStrictMode();
			super.onCreate(savedInstanceState);
			EasyTracker.getInstance(this);
			// When the default uncaught-exception handler is the analytics ExceptionReporter, it
			// is given AnalyticsExceptionParser so crash reports carry that parser's descriptions.
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			if (uncaughtExceptionHandler instanceof ExceptionReporter) {
				ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
				exceptionReporter.toString();
				exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
			}

			setContentView(R.layout.quotes_popup_confirm);
			try{
				easyTracker = EasyTracker.getInstance(this); //Saving the tracker in Class variable so that we can use it
			}catch(Exception e){

			}
			pref = new AppSharedPreference(this);
			// Seeding from the saved setting means a confirm without any toggling keeps the
			// current state.
			f_flag = pref.getBoolean("R.id.switch_layer_quote");
			// Switch exists only from API 14, so older devices fall back to an ImageView whose
			// on_off or off_on drawable mirrors the saved state.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				showMySwitch();
			}else{
				ImageView l_image = (ImageView) findViewById(R.id.bh_switch_but);
				if(pref.getBoolean("R.id.switch_layer_quote")){
					l_image.setImageResource(R.drawable.on_off);
				}else{
					l_image.setImageResource(R.drawable.off_on);
				}
				l_image.setVisibility(View.VISIBLE);
			}
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showMySwitch(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			RelativeLayout l_layer = (RelativeLayout) findViewById(R.id.bh_switch_layer);
			// Replaces whatever the layer held with the inflated switch layout and drops its
			// padding.
			l_layer.removeAllViews();
			l_layer.setPadding(0, 0, 0, 0);
			l_layer.addView(getLayoutInflater().inflate(R.layout.layer_switch, null));
			switchOption = (Switch) l_layer.findViewById(R.id.my_switch);
			switchOption.setChecked(pref.getBoolean("R.id.switch_layer_quote"));
			// The listener only updates f_flag; nothing is saved until submitThis runs.
			switchOption.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					if(isChecked){
						f_flag = true;
					}else{
						f_flag = false;
					}
				}
			});
		}
	}

	/**
	 * Image toggle for devices before API 14: a false flag becomes true with on_off shown, and a
	 * true flag becomes false with off_on shown.
	 */
	public void toggleSwitch(View v){
		try{
			ImageView l_image1 = (ImageView) findViewById(R.id.bh_switch_but);
			if(!f_flag){
				l_image1.setImageResource(R.drawable.on_off);
				f_flag = true;
			}else{
				l_image1.setImageResource(R.drawable.off_on);
				f_flag = false;
			}
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	// close popup
	public void closeThisPopup(View v){
		try{
			easyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_close_image", null);

			closeMyPopup(null);
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	// cancel button
	public void cancelThis(View v){
		try{
			easyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_cancel", null);

			closeMyPopup(null);
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	// ok submit button
	public void submitThis(View v){
		try{
			easyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_ok", null);

			// A view count of 100 makes QuotesReceiver's "count + 1 > 2" test true on later
			// alerts.
			pref.putInt("quote_view_count", 100);
			if(f_flag){
				pref.putBoolean("R.id.switch_layer_quote", true);
				// Clearing "default_layer_quotealert" marks the alert as set by the user rather
				// than by DefaultAlert.enableAllAutoAlert.
				pref.putBoolean("default_layer_quotealert", false);
				// Scheduling and the database insert run off the UI thread; backUpdaily finishes
				// the activity when it is done.
				new Thread(new Runnable(){
					public void run(){
						timeChooser();
					}
				}).start();
			}else{
				pref.putBoolean("R.id.switch_layer_quote", false);
				// alarmOFF finishes the activity itself, whether it succeeds or fails.
				alarmOFF();
			}
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	public void timeChooser(){
		MyApplication.quotesTimer = "daily";
		backUpdaily("Quotes");
	}

	private void backUpdaily(String module){
		try{
			Calendar cal = new GregorianCalendar();
			int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			if(module.equals("Quotes")){
				int hour = 11;
				int minutes = 0;
				if("daily".equalsIgnoreCase("daily")){
					String gtime = "5:30";
					try{
						String[] array_gtime = gtime.split(":");
						hour = Integer.parseInt(array_gtime[0]);
						minutes = Integer.parseInt(array_gtime[1]);
					}catch(Exception e){

					}

					// Compares minutes since midnight. At 09:00, 5*60+30 = 330 is not later than
					// 540, so the alarm moves to tomorrow; at 04:00, 330 > 240 keeps it today, and
					// an equal time also moves to tomorrow. The lenient calendar carries a day
					// past the end of the month into the next month.
					if(hour * 60 + minutes <= cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)){
						cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 1));
					}
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minutes);
				}
				// Copies the current quote index into "Quoteday".
				int i = pref.getCustomInt("quote_i");
				pref.putInt("Quoteday", i);
				// Narrowing the millisecond clock to int gives a request code that differs between
				// calls made in different milliseconds, so each schedule gets its own
				// PendingIntent.
				int uniqueId = (int) System.currentTimeMillis();
				Intent in = new Intent(getApplicationContext(), QuotesReceiver.class);
				in.putExtra("module", "Quotes");
				String quote = pref.getString("quoteText");
				// The last stored quote text travels with the broadcast when one exists.
				if(quote != null){
					in.putExtra("quote", quote);
				}
				PendingIntent pis = PendingIntent.getBroadcast(getApplicationContext(), uniqueId, in,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(
						ALARM_SERVICE);

				pref.putString("quotesTimer", "daily");
				// Both sides are the same literal, so the 24-hour repeat interval is the one used.
				if("daily".equalsIgnoreCase("daily")){
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 3600 * 24,
							pis);
				}else{
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 3600,
							pis);
				}
				// day, month and year were read before the date was moved, so the timer row holds
				// today's date with the alarm hour, and minutes are stored as 0.
				hour = cal.get(Calendar.HOUR_OF_DAY);

				DatabaseAdapter db = new DatabaseAdapter(getApplicationContext());
				db.open();
				// insert data in Database
				db.createTimer("Quotes", "name", day, month, year, hour, 0, uniqueId, "_extra", 1,
						"device_id", "user_id");
				db.close();
			}

		}catch(Exception e){
		}
		// Runs even when scheduling throws, because the catch above is empty.
		closeMyPopup(null);
	}

	/**
	 * Removes the Quotes timer through TimerManager, deletes its database row and finishes; an
	 * exception still finishes the popup.
	 */
	public void alarmOFF(){
		try{

			TimerManager tm = new TimerManager(this);
			tm.setActivity("Quotes");
			tm.removetimer("Quotes");
			DatabaseAdapter db = new DatabaseAdapter(this);
			db.open();
			db.deleteTimer(1, "Quotes");
			db.close();

			closeMyPopup(null);
		}catch(Exception e){
			closeMyPopup(null);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		try{
			// The screen name and the view hit use the same string resource, and activityStart
			// pairs with activityStop in onStop.
			easyTracker.screen_name = getResources().getString(
					R.string.com_sleeppeacefully_helper_quotes_dailyQuotesPopUpConfirm).toString();
			easyTracker.sendView(getResources().getString(
					R.string.com_sleeppeacefully_helper_quotes_dailyQuotesPopUpConfirm));
			try{
				EasyTracker.getInstance(this).activityStart(this);
			}catch(Exception e){
			}
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		try{
			EasyTracker.getInstance(this).activityStop(this); // Add this to stop tracker
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}

	}

	/**
	 * Shared exit point for every button handler and for both scheduling paths.
	 */
	public void closeMyPopup(View v){
		try{
			finish();
		}catch(Throwable t){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException((new AnalyticsExceptionParser().getDescription(t)), false);
		}
	}

	public void focusMyPopup(View v){
	}
}
