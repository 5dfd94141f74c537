/*
 * Runs the Bed Time screen. A master switch flips between a bubble layout and an "on" layout that
 * holds the bedtime and wakeup pickers, an auto-SMS switch with its message row, and a weekday
 * grid. Settings persist in AppSharedPreference and many are mirrored in static MyApplication
 * fields. Turning the mode on schedules it through SleepInPeaceGlobal.startSleepInPeace and
 * sleepSilentNotify; turning it off resets flags and counters and calls stopSleepSilent only if a
 * session had started. The switch listener and the "sleep_in_peace_home_switch" local broadcast
 * both run these steps. onResume computes an early switch-off flag that a later onStart checks
 * before opening a popup.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SleepInPeaceFragment_Module extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and set again by the background task in onResume.
	 */
	private EasyTracker easyTracker = null;
	Context context;
	/**
	 * Static, so every instance shares one object; each onCreateView replaces it with one built on
	 * the current activity.
	 */
	public static AppSharedPreference preference;
	boolean sleep_in_peace_switch;
	int int_currentChecked = 4;

	LinearLayout sleepinpeace_bubble_layer, sleepinpeace_on_layer;
	LinearLayout sleep_time_picker_btn_layer,
			wakeup_time_picker_btn_layer, nights_mode_layer;
	Switch switch_sleepinpeace;
	Switch switch_auto_sms;
	TimePicker sleep_time_picker;
	GridView daysgrid;
	LinearLayout ll_sleep_time_edit_layer, ll_wakeup_time_edit_layer ;
	LinearLayout ll_sms_cost_note_layer ;

	RelativeLayout rl_sms_text_layer;
	CustomTextView txt_sms_message;
	CustomTextView txt_bedtime;
	CustomTextView txt_wakeuptime;
	TimePicker wakeup_time_picker;
	Calendar cal = null;
	static int selectedTime = 15;
	int preferencePosition;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	int position = -1;
	String str_manual = null;
	/**
	 * Root of the inflated layout. sleepInPeaceOn, sleepInPeaceOff and the broadcast receiver find
	 * and toggle child views through it, so they need onCreateView to have run first.
	 */
	View view = null;
	/**
	 * Set to the current time by the background task started in onResume.
	 */
	private Calendar mCalendar = null;
	private boolean quote_open = false;


	CustomButton btn_sleep_ok = null;
	CustomButton btn_sleep_cancel = null;
	CustomButton btn_wakeup_ok = null;
	CustomButton btn_wakeup_cancel = null;

	/**
	 * Both receivers are created and registered anew on each onResume and removed in onPause, so
	 * they only get broadcasts while the fragment is resumed.
	 */
	private ResponseSleepInPeaceReceiver mResponseReceiver = null;
	private ResponseQuoteAppReceiver quoteAppReceiver = null;

	/**
	 * Inflates the layout, caches the views shared by the other methods and attaches the master
	 * switch listener. Child views inside the "on" layer are looked up later, by sleepInPeaceOn.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// permitAll turns off StrictMode checks for this thread, so the preference reads and
		// writes below run on the main thread without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		easyTracker = EasyTracker.getInstance(getActivity());
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// Only when the default handler is the analytics ExceptionReporter does it get
		// AnalyticsExceptionParser, which then formats uncaught crash descriptions.
		if (uncaughtExceptionHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
			exceptionReporter.toString();
			exceptionReporter
					.setExceptionParser(new AnalyticsExceptionParser());
		}

		context = getActivity();
		// Assigned to the static field, which the listeners, the receiver and the background task
		// all read.
		preference = new AppSharedPreference(getActivity());

		sleepInPeaceGlobal = new SleepInPeaceGlobal(getActivity());
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.sleepinpeace_fragment_module, container, false);

		sleepinpeace_bubble_layer = (LinearLayout) view.findViewById(R.id.sleepinpeace_bubble_layer);
		sleepinpeace_on_layer = (LinearLayout) view.findViewById(R.id.sleepinpeace_on_layer);
		switch_sleepinpeace = (Switch) view.findViewById(R.id.switch_sleepinpeace);

		rl_sms_text_layer = (RelativeLayout) view.findViewById(R.id.rl_sms_text_layer);
		nights_mode_layer = (LinearLayout) view.findViewById(R.id.nights_mode_layer);

		txt_sms_message = (CustomTextView) view.findViewById(R.id.txt_sms_message);

		txt_bedtime = (CustomTextView) view.findViewById(R.id.txt_bedtime);
		txt_wakeuptime = (CustomTextView) view.findViewById(R.id.txt_wakeuptime);

		ll_sleep_time_edit_layer =(LinearLayout)  view.findViewById(R.id.ll_sleep_time_edit_layer);
		ll_wakeup_time_edit_layer =(LinearLayout)  view.findViewById(R.id.ll_wakeup_time_edit_layer);
		ll_sms_cost_note_layer =(LinearLayout)  view.findViewById(R.id.ll_sms_cost_note_layer);

		// Sleep mode on/off switch: the saved state is restored before the listener is set, so
		// showing the tab does not run the turn-on code.
		switch_sleepinpeace.setChecked(preference.getBoolean("sleep_in_peace_switch", false));
		switch_sleepinpeace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// The on branch shows the "on" layer first, then fills texts and pickers from
				// preferences, persists the on state and finally schedules the mode.
				if (isChecked){
					// The toggle is enabled ON
					sleepInPeaceOn(view);

					txt_bedtime.setText(updateBedTimeText());
					txt_wakeuptime.setText(updateWakeupTimeText());
					// Both setters write to pickers that sleepInPeaceOn has just looked up;
					// calling them before it would touch null fields.
					setDefaultwakeupTime();
					setDefaultBedTime();

					preference.strictPutString("SLEEP_IN_PEACE_ON", "yes");
					preference.strictPutBoolean("sleep_in_peace_switch",
							true);

					// getResources throws IllegalStateException when the fragment is not attached
					// to an activity, so the message text is only set while it is added.
					if(isAdded()) {
						String SLEEP_DEFAULT_SMS_TEXT = preference.getString(
								"SLEEP_DEFAULT_SMS_TEXT",
								getResources().getString(
										R.string.sleep_sms_text));
						txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
					}
					// Start Sleep Silent  receiver try catch
					try {
						// The defaults of 22:00 and 07:00 match those in setDefaultBedTime and the
						// text builders, so the scheduled times match the times shown.
						int sleep_hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
						int sleep_minute = preference.getInt("SLEEP_SILENT_MIN", 0);
						sleepInPeaceGlobal.startSleepInPeace(sleep_hour, sleep_minute);

						int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
						int wakeup_minute = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);

						sleepInPeaceGlobal.sleepSilentNotify(wakeup_hour, wakeup_minute);
					}
					catch (Exception e){
						MyApplication.WAKEUP_ALARM_NOT_CREATED = "yes";
						preference.strictPutString("WAKEUP_ALARM_NOT_CREATED", "yes");
						int wakeup_hour = preference
								.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
						int wakeup_min = preference
								.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
						int date = preference
								.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
						int year = preference
								.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
						int month = preference
								.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
						easyTracker.send("SleepModeFinish", "Sleep Mode finish not recreated FOR " + preference.getString("user_email")+" | Time = " + year + "." + (month+1) + "." + date + " " + wakeup_hour + ":" + wakeup_min, e.getMessage(), null);

					}
					// Start Sleep Silent end
				}

				else{
					// The toggle is disabled
					preference.strictPutBoolean("sleep_in_peace_switch", false);

					// Read before the other flags are reset, so stopSleepSilent runs only when a
					// session was actually in progress.
					String SLEEP_IN_PEACE_STARTED = preference.getString("SLEEP_IN_PEACE_STARTED", "");

					// Each counter and flag is written both to MyApplication and to preferences so
					// that the in-memory and stored copies agree.
					MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
					preference.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS);
					MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
					preference.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS);

					MyApplication.URGENT_SMS_LIST_SHOW = "no";
					preference.strictPutString("URGENT_SMS_LIST_SHOW", MyApplication.URGENT_SMS_LIST_SHOW);

					// Cleared only in memory; nothing in this branch persists it.
					MyApplication.SWITCHED_OFF_EARLY= "";

					MyApplication.SLEEP_ALARM_NOT_CREATED = "no";
					preference.strictPutString("SLEEP_ALARM_NOT_CREATED", "no");
					MyApplication.WAKEUP_ALARM_NOT_CREATED = "no";
					preference.strictPutString("WAKEUP_ALARM_NOT_CREATED", "no");

					if(SLEEP_IN_PEACE_STARTED!=null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
						MyApplication.SLEEP_IN_PEACE_STARTED = "no";
						preference.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
						sleepInPeaceGlobal.stopSleepSilent();
					}

					sleepInPeaceOff(view);
					preference.strictPutString("SLEEP_IN_PEACE_ON", "no");
				}
			}
		});
		// Sleep mode switch end

		return view;
	}

	/**
	 * Logs the cancel click and then calls closeMyPopup with a null view.
	 */
	public  void cancelThis(View v) {
		easyTracker.send("ui_action", "button_click", "SleepInPeaceModePopupNewConfirm_cancel_click", null);
		closeMyPopup(null);
	}
	public void closeMyPopup(View v) {
	}

	/**
	 * Refreshes the screen from preferences, computes the early switch-off flag, registers both
	 * receivers, rebuilds the weekday grid and starts the background task.
	 */
	@Override
	public void onResume() {
		super.onResume();

		String app_ready = MyApplication.APP_READY;

		// While APP_READY stays "0", every resume opens the first-time popup, logs it and starts
		// the usage promotion receiver.
		if (app_ready != null && app_ready.equalsIgnoreCase("0")){
			Intent newIntent = new Intent(
					getActivity(),
					SleepInPeaceFirstTimePopup.class);
			// NO_HISTORY keeps the popup activity off the back stack once the user leaves it.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(newIntent);

			easyTracker
					.send("app_action",
							"SleepPeacefully_FIRST_TIME_popup",
							"SleepPeacefully First Time popup for "
									+ preference.getString("user_email"), null);
			sleepInPeaceGlobal.startUsagePromotionReceiver();
		}

		sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch",false);
		// setChecked fires the listener above only when the state actually changes: the switch
		// already shows the state saved when the view was made, so this runs the turn-on branch
		// only when the first-time popup has switched Bed Time on since then.
		switch_sleepinpeace.setChecked(sleep_in_peace_switch);

		// Only the views and the on flag are refreshed here; unlike the switch listener, this
		// branch does not schedule anything.
		if (sleep_in_peace_switch) {
			sleepInPeaceOn(view);
			preference.strictPutString("SLEEP_IN_PEACE_ON", "yes");

			txt_bedtime.setText(updateBedTimeText());
			txt_wakeuptime.setText(updateWakeupTimeText());
			setDefaultBedTime();
			setDefaultwakeupTime();

		} else {
			sleepInPeaceOff(view);
			preference.strictPutString("SLEEP_IN_PEACE_ON", "no");
		}

		if (isAdded()) {
			String SLEEP_DEFAULT_SMS_TEXT = preference.getString(
					"SLEEP_DEFAULT_SMS_TEXT", getResources()
							.getString(R.string.sleep_sms_text));

			txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
		}

		// From the third counted visit onward (count 3 or more) the SMS cost note is hidden; with
		// no stored count the default of 0 keeps it visible.
		int visitCount = preference.getInt("s_visit_count",0);

		if(visitCount >= 3){

			ll_sms_cost_note_layer.setVisibility(View.GONE);
		}

		/*
		 * START Sleep Silent receiver on resume
		 */
		quote_open = false;
		// Early switch-off check. Today's sleep time and today's wakeup time are built with only
		// hour and minute set, so seconds and millis come from now. The flag is set only when no
		// session started and now lies between the sleep time and the wakeup time. A wakeup at or
		// before the sleep time ends the night on the next day, or began it on the day before.
		// Example: sleep 01:00, wakeup 07:00, now 03:00 gives yes; so do sleep 22:00, wakeup
		// 07:00 and now 23:00 or 03:00.
		Calendar my_cal = Calendar.getInstance();

		int sleep_hour = preference.getInt("SLEEP_SILENT_HOUR");
		int sleep_minute = preference.getInt("SLEEP_SILENT_MIN");

		my_cal.set(Calendar.HOUR_OF_DAY, sleep_hour);
		my_cal.set(Calendar.MINUTE, sleep_minute);

		long sleep_silent_start_time = my_cal.getTimeInMillis();

		my_cal = Calendar.getInstance();
		long currentTime = my_cal.getTimeInMillis();

		int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR",7);
		int wakeup_minute = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN",0);

		my_cal.set(Calendar.HOUR_OF_DAY, wakeup_hour);
		my_cal.set(Calendar.MINUTE, wakeup_minute);

		long setTime = my_cal.getTimeInMillis();

		if (setTime <= sleep_silent_start_time) {
			// One day is 86400000 ms. Trace: sleep 22:00, wakeup 07:00, now 03:00; wakeup is not
			// after sleep and now is before wakeup, so the start moves to yesterday 22:00 and
			// whenTime is about 4 hours.
			if (currentTime < setTime) sleep_silent_start_time -= 86400000L; else setTime += 86400000L;
		}
		// Milliseconds until the wakeup time; a positive value means the wakeup is still ahead.
		long whenTime = setTime - currentTime;

		String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;

		// Only an exact "no" (ignoring case) can set the flag; this code never resets it, so an
		// earlier "yes" survives a resume outside the window.
		if (SLEEP_IN_PEACE_STARTED != null
				&& SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("no")
				&& whenTime > 0 && sleep_silent_start_time <= currentTime
				) {
			MyApplication.SWITCHED_OFF_EARLY = "yes";
		}

		String sleep_in_peace_on = preference.getString("SLEEP_IN_PEACE_ON",
				"");
		if (sleep_in_peace_on != null) {
			sleep_in_peace_on.equalsIgnoreCase("yes");
		}

		// Sleep Silent switch receiver Start
		IntentFilter mStatusIntentFilter = new IntentFilter(
				"sleep_in_peace_home_switch");
		mResponseReceiver = new ResponseSleepInPeaceReceiver();
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mResponseReceiver, mStatusIntentFilter);
		// Sleep Silent switch receiver End

		// Default message for SMS
		String SLEEP_DEFAULT_SMS_TEXT = preference.getString(
				"SLEEP_DEFAULT_SMS_TEXT", getResources().getString(
						R.string.sleep_sms_text));
		txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);

		String s = MyApplication.SELECTED_WEEK_DAYS;

		// A new adapter is attached on each resume. A tap on any cell opens ReminderSetActivity,
		// whatever its position.
		daysgrid = (GridView) view.findViewById(R.id.daysgrid);
		daysgrid.setAdapter(new WeekDayAdapter(
				MyApplication.getMyContext()));

		daysgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
			                        int position, long id) {
				Intent newIntent = new Intent(
						getActivity(),
						ReminderSetActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);
			}
		});

		daysgrid.requestLayout();

		preferencePosition = preference.getInt("DEFAULT_TIME");

		// Throwable is caught so that a failure to start the task does not stop the quote receiver
		// registration below.
		try {
			SmartSilentResume smartSilentResume = new SmartSilentResume();
			smartSilentResume.execute("start");
		} catch (Throwable t) {
		}

		// Quote App Install And uninstall
		IntentFilter quoteAppIntentFilter = new IntentFilter(
				"QUOTE_APP_INSTALLED_BROADCAST_ACTION");
		quoteAppReceiver = new ResponseQuoteAppReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				quoteAppReceiver, quoteAppIntentFilter);

		// END
	}

	/**
	 * Removes the receivers registered in onResume, so their handlers never run against a paused
	 * fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// onResume registers both again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResponseReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quoteAppReceiver);
	}

	/*
	 * Broadcast Receiver Class sleep in peace home grid
	 */
	private class ResponseSleepInPeaceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default here is true: with no stored value the receiver takes the on branch,
			// while the other reads of this key default to false.
			sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch",true);
			if (sleep_in_peace_switch) {

				// First, as the switch does: it looks up the pickers the two setters write to.
				sleepInPeaceOn(view);
				txt_bedtime.setText(updateBedTimeText());
				txt_wakeuptime.setText(updateWakeupTimeText());
				setDefaultwakeupTime();
				setDefaultBedTime();

				preference.strictPutString("SLEEP_IN_PEACE_ON", "yes");

				if (isAdded()) {
					String SLEEP_DEFAULT_SMS_TEXT = preference.getString(
							"SLEEP_DEFAULT_SMS_TEXT", getResources()
							.getString(R.string.sleep_sms_text));
					txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
				}

				// Start Sleep Silent  receiver try catch
				try {
					int sleep_hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
					int sleep_minute = preference.getInt("SLEEP_SILENT_MIN", 0);
					sleepInPeaceGlobal.startSleepInPeace(sleep_hour, sleep_minute);

					int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
					int wakeup_minute = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);

					sleepInPeaceGlobal.sleepSilentNotify(wakeup_hour, wakeup_minute);
				}
				catch (Exception e){
					MyApplication.WAKEUP_ALARM_NOT_CREATED = "yes";
					preference.strictPutString("WAKEUP_ALARM_NOT_CREATED", "yes");
					int wakeup_hour = preference
							.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					int wakeup_min = preference
							.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					int date = preference
							.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
					int year = preference
							.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
					int month = preference
							.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
					easyTracker.send("SleepModeFinish", "Sleep Mode finish not recreated FOR " + preference.getString("user_email")+" | Time = " + year + "." + (month+1) + "." + date + " " + wakeup_hour + ":" + wakeup_min, e.getMessage(), null);

				}
				// Start Sleep Silent end

			} else {

				// Read before the flags below are reset, so stopSleepSilent runs only for a
				// session that had started.
				String SLEEP_IN_PEACE_STARTED = preference.getString("SLEEP_IN_PEACE_STARTED", "");
				MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
				preference.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS);
				MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
				preference.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS);

				MyApplication.URGENT_SMS_LIST_SHOW = "no";
				preference.strictPutString("URGENT_SMS_LIST_SHOW", MyApplication.URGENT_SMS_LIST_SHOW);

				MyApplication.SWITCHED_OFF_EARLY= "";

				MyApplication.SLEEP_ALARM_NOT_CREATED = "no";
				preference.strictPutString("SLEEP_ALARM_NOT_CREATED", "no");
				MyApplication.WAKEUP_ALARM_NOT_CREATED = "no";
				preference.strictPutString("WAKEUP_ALARM_NOT_CREATED", "no");

				if(SLEEP_IN_PEACE_STARTED!=null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
					MyApplication.SLEEP_IN_PEACE_STARTED = "no";
					preference.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
					sleepInPeaceGlobal.stopSleepSilent();
				}

				sleepInPeaceOff(view);
				preference.strictPutString("SLEEP_IN_PEACE_ON", "no");

			}
		}
	}

	/**
	 * Finishes the hosting activity; it needs the fragment to be attached, since getActivity is
	 * used directly.
	 */
	public void callFinish() {
		getActivity().finish();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}


	// sleep in peace off
	public void sleepInPeaceOff(View v) {

		sleepinpeace_bubble_layer.setVisibility(View.VISIBLE);
		sleepinpeace_on_layer.setVisibility(View.GONE);

	}

	// sleep in peace on
	public void sleepInPeaceOn(View v) {

		sleepinpeace_bubble_layer.setVisibility(View.GONE);
		sleepinpeace_on_layer.setVisibility(View.VISIBLE);

		sleep_time_picker_btn_layer = (LinearLayout) view
				.findViewById(R.id.sleep_time_picker_btn_layer);

		sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch",
				false);

		sleep_time_picker = (TimePicker) view
				.findViewById(R.id.sleep_time_picker);

		btn_sleep_ok = (CustomButton) view.findViewById(R.id.btn_sleep_ok);
		btn_sleep_cancel = (CustomButton) view
				.findViewById(R.id.btn_sleep_cancel);

		String SLEEP_DEFAULT_SMS_TEXT = preference.getString(
				"SLEEP_DEFAULT_SMS_TEXT", getResources().getString(
						R.string.sleep_sms_text));
		txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);

		// btn click

		btn_sleep_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.GONE);

				// set the bed time text
				setTimeTextValue(sleep_time_picker, txt_bedtime);

				// start sleep silent mode
				Calendar cal = Calendar.getInstance();
				// Taken before hour and minute are overwritten, so it is the current time for the
				// comparison below.
				long cur_time = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY,
						sleep_time_picker.getCurrentHour());
				cal.set(Calendar.MINUTE, sleep_time_picker.getCurrentMinute());
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int min = cal.get(Calendar.MINUTE);

				long sleep_in_peace_off = preference.getLong("SLEEP_SILENT_SETTIME",0);

				// A stored SLEEP_SILENT_SETTIME of 0 means none is set. Otherwise, once now is at
				// or past it, the stored date moves to tomorrow. Example: set time 21:00 today,
				// now 22:30, picker 23:00 gives tomorrow's date with 23:00.
				if (sleep_in_peace_off != 0 && cur_time >= sleep_in_peace_off) {
					cal.add(Calendar.DATE, 1);
				}
				// The month stored is Calendar.MONTH, which is zero-based; readers add 1 for
				// display, as the error report does.
				preference.strictPutInt("SLEEP_SILENT_HOUR", hour);
				preference.strictPutInt("SLEEP_SILENT_MIN", min);
				preference.strictPutInt("SLEEP_SILENT_DATE",
						cal.get(Calendar.DATE));
				preference.strictPutInt("SLEEP_SILENT_YEAR",
						cal.get(Calendar.YEAR));
				preference.strictPutInt("SLEEP_SILENT_MONTH",
						cal.get(Calendar.MONTH));

				// Scheduling gets only the hour and minute; the full start time, including any day
				// shift, is stored just after as SLEEP_SILENT_START_TIME.
				sleepInPeaceGlobal.startSleepInPeace(hour, min);

				long when = cal.getTimeInMillis();
				preference.strictPutLong("SLEEP_SILENT_START_TIME", when);

				easyTracker
						.send("ui_action",
								"SleepPeacefully_Sleep_Time_OK_click",
								"Sleep_TIME modified by "
										+ preference.getString("user_email")
										+ " | Sleep = " + hour + ":" + min,
								null);
			}
		});

		btn_sleep_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.GONE);
				easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_Module_sleep_cancel_click", null);
			}
		});

		// Opens the bedtime editor and closes the wakeup one. setDefaultBedTime reloads the saved
		// time, so picker changes never confirmed with OK are discarded. The wakeup fields it uses
		// are assigned later in this method, before any click can happen.
		ll_sleep_time_edit_layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_bedtime.setVisibility(View.GONE);
				sleep_time_picker.setVisibility(View.VISIBLE);
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker.setVisibility(View.GONE);
				sleep_time_picker_btn_layer.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);
				setDefaultBedTime();

				easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_Module_sleep_time_edit_layer_click", null);

			}
		});
		// btn click end

		// wakeup_time

		wakeup_time_picker = (TimePicker) view
				.findViewById(R.id.wakeup_time_picker);
		wakeup_time_picker_btn_layer = (LinearLayout) view
				.findViewById(R.id.wakeup_time_picker_btn_layer);
		btn_wakeup_ok = (CustomButton) view.findViewById(R.id.btn_wakeup_ok);
		btn_wakeup_cancel = (CustomButton) view
				.findViewById(R.id.btn_wakeup_cancel);

		// Runs after the wakeup picker lookup just above, which it needs.
		setDefaultwakeupTime();

		ll_wakeup_time_edit_layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_wakeuptime.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.VISIBLE);
				txt_bedtime.setVisibility(View.VISIBLE);
				sleep_time_picker.setVisibility(View.GONE);
				sleep_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker_btn_layer.setVisibility(View.VISIBLE);
				setDefaultwakeupTime();

				easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_Module_wakeup_time_edit_layer_click", null);

			}
		});
		// Writes the picker text and passes the chosen hour and minute to globalWakeupTime. This
		// handler writes no preference itself, so the wakeup time that setDefaultwakeupTime
		// reloads comes from whatever globalWakeupTime stores.
		btn_wakeup_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.GONE);

				setTimeTextValue(wakeup_time_picker, txt_wakeuptime);

				Calendar.getInstance();

				sleepInPeaceGlobal.globalWakeupTime(
						wakeup_time_picker.getCurrentHour(),
						wakeup_time_picker.getCurrentMinute());

			}
		});
		btn_wakeup_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_wakeuptime.setVisibility(View.VISIBLE);
				wakeup_time_picker_btn_layer.setVisibility(View.GONE);
				wakeup_time_picker.setVisibility(View.GONE);
				easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_Module_wakeup_cancel_click", null);

			}
		});
		// wakeup btn click end

		preference.strictPutBoolean("switch_alarm", true);
		switch_auto_sms = (Switch) view
				.findViewById(R.id.switch_auto_sms);

		// A missing value reads as "", which counts as yes, so auto SMS is on until the user turns
		// it off.
		String auto_sms = preference.getString("switch_auto_sms","");

		if ((auto_sms != null && auto_sms.equalsIgnoreCase("yes"))
				|| auto_sms.equals("")) {
			switch_auto_sms.setChecked(true);
			rl_sms_text_layer.setVisibility(View.VISIBLE);
		} else {
			switch_auto_sms.setChecked(false);
			rl_sms_text_layer.setVisibility(View.GONE);
		}

		// Auto SMS switch
		switch_auto_sms
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					                             boolean isChecked) {

						if (isChecked) {
							// The toggle is enabled
							preference.strictPutString("switch_auto_sms",
									"yes");
							rl_sms_text_layer.setVisibility(View.VISIBLE);

							easyTracker.send("ui_action","button_click", "SleepInPeaceFragment_Module_switch_auto_sms_click="+ isChecked, null);


						} else {
							// The toggle is disabled
							preference.strictPutString("switch_auto_sms",
									"no");
							rl_sms_text_layer.setVisibility(View.GONE);

							easyTracker.send("ui_action","button_click", "SleepInPeaceFragment_Module_switch_auto_sms_click="+ isChecked, null);

						}

					}
				});
		// Auto SMS switch end

		rl_sms_text_layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent newIntent = new Intent(getActivity(),
						SleepInPeaceModePopup.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);
				easyTracker.send("ui_action",	"button_click",	"SleepInPeaceFragment_Module_sms_text_layer_click",	null);

			}
		});

		nights_mode_layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent newIntent = new Intent(getActivity(),
						ReminderSetActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);	
				easyTracker.send("ui_action", "button_click","SleepInPeaceFragment_Module_nights_mode_layer_click", null);
			}
		});

	}

	/**
	 * Needs sleep_time_picker, which sleepInPeaceOn assigns; the defaults are 22:00.
	 */
	public void setDefaultBedTime() {

		int hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
		int min = preference.getInt("SLEEP_SILENT_MIN", 0);

		sleep_time_picker.setCurrentHour(hour);
		sleep_time_picker.setCurrentMinute(min);

	}

	/**
	 * Needs wakeup_time_picker, which sleepInPeaceOn assigns; the defaults are 07:00.
	 */
	public void setDefaultwakeupTime() {

		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
		int min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);

		wakeup_time_picker.setCurrentHour(hour);
		wakeup_time_picker.setCurrentMinute(min);

	}

	// Writes the picker's time as "hh:mm AM/PM" into the text view
	private void setTimeTextValue(TimePicker time_picker, CustomTextView time_text) {
		int hourp = time_picker.getCurrentHour();
		int minutesp = time_picker.getCurrentMinute();
		String timetext, ampm = "AM";
		if (hourp >= 12)
			ampm = "PM";
		// Hour 12 stays 12 with PM, and hour 0 stays 0 with AM. For example, 13:05 gives "01:05
		// PM" and 0:30 gives "00:30 AM".
		if (hourp > 12) {
			hourp -= 12;
		}
		if (hourp < 10) {
			timetext = "0" + hourp;
		} else {
			timetext = hourp + "";
		}

		if (minutesp < 10) {
			timetext += ":0" + minutesp;
		} else {
			timetext += ":" + minutesp;
		}

		timetext += " " + ampm;
		time_text.setText(timetext);

	}

	/**
	 * Formats the saved bedtime like setTimeTextValue, but the hour is not zero-padded. Example:
	 * 22:00 gives "10:00 PM", 9:05 gives "9:05 AM" and 0:15 gives "0:15 AM".
	 */
	public String updateBedTimeText() {
		Calendar.getInstance();

		int hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
		int min = preference.getInt("SLEEP_SILENT_MIN", 0);

		String ampm = " AM";
		if (hour >= 12)
			ampm = " PM";
		if (hour > 12) {
			hour -= 12;
		}
		String time = "";
		if (min < 10) {
			time += hour + ":0" + min + ampm;
		} else {
			time += hour + ":" + min + ampm;
		}

		return time;
	}

	/**
	 * Formats the saved wakeup time in the same 12-hour form, with the default 07:00 giving "7:00
	 * AM". The date keys are read with today's values as defaults, but the text uses only hour and
	 * minute.
	 */
	public String updateWakeupTimeText() {
		Calendar mycal = Calendar.getInstance();

		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
		int min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);

		preference
				.getInt("SLEEP_IN_PEACE_WAKEUP_DATE", mycal.get(Calendar.DATE));
		preference.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR",
				mycal.get(Calendar.YEAR));
		preference.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH",
				mycal.get(Calendar.MONTH));

		String ampm = " AM";
		if (hour >= 12)
			ampm = " PM";
		if (hour > 12) {
			hour -= 12;
		}
		String time = "";

		if (min < 10) {
			time += hour + ":0" + min + ampm;
		} else {
			time += hour + ":" + min + ampm;
		}

		return time;
	}

	/**
	 * Opens an early switch-off popup when the mode is on, no session has started and the flag is
	 * "yes". Any Throwable is reported through the application-context tracker instead of breaking
	 * the start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
			String SLEEP_IN_PEACE_ON = preference.getString("SLEEP_IN_PEACE_ON", "");

			// Sleep mode is on but was switched off early: show the matching popup
			if (SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")
					&& SLEEP_IN_PEACE_STARTED != null
					&& SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("no")
					&& MyApplication.SWITCHED_OFF_EARLY != null
					&& MyApplication.SWITCHED_OFF_EARLY.equalsIgnoreCase("yes")) {

				KeyguardManager km = (KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE);

				// A locked screen gets the locked-screen popup, started from the activity;
				// otherwise the normal popup starts from the cached context, and only that case is
				// logged.
				if (km.isKeyguardLocked()) {
					MyApplication.SWITCHED_OFF_EARLY = "yes";
					Intent smartfinish = new Intent(getActivity(),
							SleepInPeaceSilentModeOffLockedPopup.class);
					// The extra tells the popup it was opened from this fragment.
					smartfinish.putExtra("activity", "SleepInPeaceFragment_Module");
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(smartfinish);
				} else {
					MyApplication.SWITCHED_OFF_EARLY = "yes";
					Intent smartfinish = new Intent(context,
							SleepInPeaceSilentModeOffPopup.class);
					smartfinish.putExtra("activity", "SleepInPeaceFragment_Module");
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(smartfinish);

					easyTracker
							.send("app_action",
									"SWITCHED_OFF_EARLY Unlocked Popup opened from app screen",
									"SWITCHED_OFF_EARLY_Unlocked_popup for "
											+ preference.getString("user_email"), null);
				}
			}
		} catch (Throwable t) {
			EasyTracker errorTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			errorTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	// Quote app install broadcast receiver
	private class ResponseQuoteAppReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a worker thread. It activates app event logging, makes sure SILENTMODE_POPUP has a
	 * value, refreshes the tracker and sets mCalendar to now, then always returns "completed".
	 */
	private class SmartSilentResume extends
			AsyncTask<String, String, String> {

		String smartOn;
		private int rowCount = 0;

		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... l_params) {

			String l_status = "completed";

			try {
				// Exceptions are swallowed so that a logging failure still lets the preference
				// step below run.
				AppEventsLogger.activateApp(getActivity(),
						AppGlobalProp.App_Id);
			} catch (Exception e) {
			}

			smartOn = preference.getString("SILENTMODE_POPUP");
			// A missing or empty value is stored as "yes", so later reads see the popup as on.
			if (smartOn == null || smartOn.equalsIgnoreCase("")) {
				preference.strictPutString("SILENTMODE_POPUP",
						"yes");
				smartOn = "yes";
			}

			try {
				easyTracker = EasyTracker.getInstance(getActivity());
			} catch (Exception e) {
			}

			mCalendar = new GregorianCalendar();
			mCalendar.setTimeInMillis(System.currentTimeMillis());

			return l_status;
		}

		protected void onProgressUpdate(String... l_text) {

		}

		protected void onPostExecute(String l_result) {

		}


	}

}
