/*
 * Drives the sleep-mode screen. It shows either an "off" bubble or an "on" panel, chosen by the
 * stored sleep_in_peace_switch flag. The time pickers write the sleep and wakeup times into
 * preferences and hand them to SleepInPeaceGlobal. A local "sleep_in_peace_home_switch" broadcast
 * re-reads the flag to start or stop the mode, and the daily-quote switch schedules or removes a
 * repeating quote alarm. Lifecycle order matters: onCreateView inflates the views and wires them,
 * and onResume registers both receivers and runs a background task that records the current time,
 * which the quote scheduling later reads. onPause unregisters the receivers. Shared state lives in
 * the static preference object and in MyApplication's static strings.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.helper.quotes.DailyQuotesPopUp;
import eltetor.smartsilent.helper.quotes.QuotesReceiver;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.TimerManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SleepInPeaceFragment extends Fragment implements View.OnClickListener{
	/**
	 * Static, so every instance and its inner classes share one object, and each onCreateView
	 * replaces it with a fresh one.
	 */
	public static AppSharedPreference preference;
	static int selectedTime = 15;
	private EasyTracker easyTracker = null;
	Context context;
	int int_currentChecked = 4;
	Calendar cal = null;
	GridView daysgrid;
	LinearLayout ll_wakeup_time_edit_layer,ll_sleep_time_edit_layer,ll_sms_cost_note_layer,sleep_time_picker_btn_layer,wakeup_time_picker_btn_layer;
	TimePicker wakeup_time_picker,sleep_time_picker;
	CustomTextView txt_bedtime, txt_wakeuptime, txt_sms_message;
	Switch switch_auto_sms, switchDailyQuote;
	boolean sleep_in_peace_switch;
	RelativeLayout rl_sms_text_layer,quote_switch_layer;
	LinearLayout sleepinpeace_on_layer,sleepinpeace_bubble_layer,nights_mode_layer;
	/**
	 * Registered in each onResume and unregistered in onPause, so it only receives broadcasts
	 * while the fragment is resumed.
	 */
	private ResponseSleepInPeaceReceiver mResponseReceiver = null;
	int position = -1;
	int preferencePosition;
	String str_manual = null;
	/**
	 * Root of the inflated layout. sleepInPeaceOn, the receivers and onResume look up child views
	 * through it, so it must be set by onCreateView first.
	 */
	View view = null;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	/**
	 * Snapshot of the time taken by SmartSilentResume; backUpdaily reads it, so that task must
	 * have run before the quote switch is turned on.
	 */
	private Calendar mCalendar = null;
	/**
	 * Stops openDailyQuotes from starting the quotes popup twice; onResume sets it back to false.
	 */
	private boolean quote_open = false;
	/**
	 * The host activity, cast in onAttach; it must implement ParentCloseListener.
	 */
	private ParentCloseListener callback;
	String parentName;
	CustomButton btn_sleep_ok = null,btn_sleep_cancel = null,btn_wakeup_ok = null,btn_wakeup_cancel = null;
	private ResponseQuoteAppReceiver quoteAppReceiver = null;
	/**
	 * Lets the host activity report its name, which onAttach stores in parentName.
	 */
	public interface ParentCloseListener {
		String getParentName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		try{
			// Turns off StrictMode checks on the calling (main) thread, so disk or network access
			// there is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			easyTracker = EasyTracker.getInstance(getActivity());

			// If the default crash handler is the analytics ExceptionReporter, its parser is
			// swapped for AnalyticsExceptionParser, so uncaught crashes are described the same way
			// as the exceptions reported in the catch blocks.
			Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (oldHandler instanceof ExceptionReporter) {
				ExceptionReporter oldReporter = (ExceptionReporter)oldHandler;
				oldReporter.toString();
				oldReporter.setExceptionParser(new AnalyticsExceptionParser());
			 }
			context = getActivity();
			preference = new AppSharedPreference(getActivity());
			sleepInPeaceGlobal = new SleepInPeaceGlobal(getActivity());
			view =	inflater.inflate(R.layout.sleepinpeace_fragment, container, false);											
			sleepinpeace_bubble_layer = (LinearLayout)view.findViewById(R.id.sleepinpeace_bubble_layer);
			sleepinpeace_on_layer = (LinearLayout)view.findViewById(R.id.sleepinpeace_on_layer);
			// The stored switch decides which panel is built; the false default means the off
			// bubble shows on first use.
			sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch", false);
			quote_switch_layer = (RelativeLayout)view.findViewById(R.id.quote_switch_layer);
			switchDailyQuote = (Switch) view.findViewById(R.id.my_quote_switch);
			rl_sms_text_layer = (RelativeLayout)view.findViewById(R.id.rl_sms_text_layer);
			nights_mode_layer = (LinearLayout)view.findViewById(R.id.nights_mode_layer);
			txt_sms_message  = (CustomTextView)view.findViewById(R.id.txt_sms_message);
			txt_bedtime = (CustomTextView)view.findViewById(R.id.txt_bedtime);
			txt_wakeuptime = (CustomTextView)view.findViewById(R.id.txt_wakeuptime);
			ll_sleep_time_edit_layer = (LinearLayout)view.findViewById(R.id.ll_sleep_time_edit_layer); 
			ll_wakeup_time_edit_layer = (LinearLayout)view.findViewById(R.id.ll_wakeup_time_edit_layer);
			ll_sms_cost_note_layer = (LinearLayout)view.findViewById(R.id.ll_sms_cost_note_layer);
			
			// The on branch wires the pickers and listeners before filling in the time texts. The
			// off branch stores SLEEP_IN_PEACE_ON as "no", which onResume and onStart check.
			if (sleep_in_peace_switch){
				sleepInPeaceOn(view);
				txt_bedtime.setText(updateBedTimeText());
				txt_wakeuptime.setText(updateWakeupTimeText());
			} else{
				sleepInPeaceOff(view);
				preference.strictPutString("SLEEP_IN_PEACE_ON","no");
			}
			showMyQuoteSwitch(view);
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
		return view;
	}
	/**
	 * Sends a cancel click event, then calls closeMyPopup.
	 */
	public void cancelThis(View v)
	{
		try{
			easyTracker.send("ui_action", "button_click", "SleepInPeaceModePopupNewConfirm_cancel_click", null);
			closeMyPopup(null);
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}

	public void closeMyPopup(View v)
	{
	}


	@Override
	public void onResume() {
		super.onResume();
		try{
			String app_ready = MyApplication.APP_READY;
			// An APP_READY value of "0" opens the first-time popup and starts the usage-promotion
			// receiver; every other value, including null, skips both.
			if (app_ready!= null && app_ready.equalsIgnoreCase("0")){
				Intent newIntent = new Intent(getActivity(),SleepInPeaceFirstTimePopup.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);
				easyTracker.send("app_action","SleepPeacefully_FIRST_TIME_popup","SleepPeacefully First Time popup for "+preference.getString("user_email") , null);
				sleepInPeaceGlobal.startUsagePromotionReceiver();
			}
			// The SMS cost note hides once the visit count read here reaches 3; with no stored
			// count the default 0 keeps it visible.
			int visitCount = preference.getInt("s_visit_count",0);
			if (visitCount>=3)
				ll_sms_cost_note_layer.setVisibility(View.GONE);
			
			// Cleared on each resume so the quotes popup can open again after the user returns
			// from it.
			quote_open = false;
			Calendar my_cal = Calendar.getInstance();
			long sleep_silent_start_time,sleep_silent_end_time;
			// Builds today's date at the stored sleep hour and minute; second and millisecond
			// fields keep the current values.
			int sleep_hour = preference.getInt("SLEEP_SILENT_HOUR");
			int sleep_minute = preference.getInt("SLEEP_SILENT_MIN");
			my_cal.set(Calendar.HOUR_OF_DAY, sleep_hour);
			my_cal.set(Calendar.MINUTE, sleep_minute);
			sleep_silent_start_time = my_cal.getTimeInMillis();
			
			my_cal = Calendar.getInstance();
			long currentTime = my_cal.getTimeInMillis();
		    
		    int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR",7);
			int wakeup_minute = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN",0);
			my_cal.set(Calendar.HOUR_OF_DAY, wakeup_hour);
			my_cal.set(Calendar.MINUTE, wakeup_minute);
			sleep_silent_end_time = my_cal.getTimeInMillis();
		    
		    // Both ends use today's date with only hour and minute replaced, keeping the current
		    // seconds. A wakeup at or before the sleep time ends the night on the next day, or
		    // began it on the day before: sleep 22:00 and wakeup 07:00 hold at 23:00 and at 03:00.
		    if (sleep_silent_end_time <= sleep_silent_start_time) {
		        if (currentTime < sleep_silent_end_time) sleep_silent_start_time -= 86400000L; else sleep_silent_end_time += 86400000L;
		    }
		    // Positive only while the wakeup end still lies ahead of now.
		    long whenTime = sleep_silent_end_time - currentTime;
			String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
			// Sleep time has passed but the wakeup time has not, while sleep mode is not running
			if (SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("no") && whenTime > 0 && sleep_silent_start_time <= currentTime){
				// onStart reads this flag, but onStart runs before onResume, so the popup it
				// triggers shows on the next start, not on this one.
				MyApplication.SWITCHED_OFF_EARLY = "yes";	
			}
			String sleep_in_peace_on = preference.getString("SLEEP_IN_PEACE_ON", "");
			if (sleep_in_peace_on != null && sleep_in_peace_on.equalsIgnoreCase("yes")){
				txt_wakeuptime.setText(updateWakeupTimeText());
			}
			// Listens for the home-switch broadcast that turns the mode on or off;
			// ResponseSleepInPeaceReceiver handles it.
			IntentFilter mStatusIntentFilter = new IntentFilter("sleep_in_peace_home_switch");
			mResponseReceiver = new ResponseSleepInPeaceReceiver();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mResponseReceiver,mStatusIntentFilter);
			// Falls back to the built-in SMS text when none is stored; this also overwrites the
			// empty-default text set in sleepInPeaceOn.
			String SLEEP_DEFAULT_SMS_TEXT = preference.getString("SLEEP_DEFAULT_SMS_TEXT",getResources().getString(R.string.sleep_sms_text));
			txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
			String s = MyApplication.SELECTED_WEEK_DAYS;
			daysgrid = (GridView) view.findViewById(R.id.daysgrid);
			// A new adapter on each resume; a tap on any day, whatever its position, opens
			// ReminderSetActivity.
			daysgrid.setAdapter(new WeekDayAdapter(MyApplication.getMyContext()));
			daysgrid.setOnItemClickListener(new AdapterView.OnItemClickListener()  
			{ 
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent newIntent = new Intent(getActivity(), ReminderSetActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(newIntent);		
				} 
			});
			daysgrid.requestLayout();
			preferencePosition= preference.getInt("DEFAULT_TIME");
			// Runs the background task that sets mCalendar; any exception thrown while starting it
			// is ignored.
			try {
				SmartSilentResume smartSilentResume = new SmartSilentResume();
				smartSilentResume.execute("start");
			} catch (Throwable e1) {
			}
			
			// Listens for the quote-app-installed broadcast; ResponseQuoteAppReceiver re-syncs the
			// quote switch.
			IntentFilter quoteAppIntentFilter = new IntentFilter("QUOTE_APP_INSTALLED_BROADCAST_ACTION");
			quoteAppReceiver = new ResponseQuoteAppReceiver();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteAppReceiver,quoteAppIntentFilter);
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}	 
	@Override
	public void onPause() {
		super.onPause();
		// onResume registers both again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResponseReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quoteAppReceiver);
	}
	/**
	 * Finishes the host activity, which removes this fragment with it.
	 */
	public void callFinish(){
			getActivity().finish();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			callback = (ParentCloseListener) activity;
			parentName = callback.getParentName();
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
	/**
	 * Background work for onResume. It activates the app-events logger, defaults SILENTMODE_POPUP
	 * to "yes", refreshes easyTracker and stores the current time in mCalendar. It always returns
	 * "completed", and its UI-thread callbacks do nothing.
	 */
	private class SmartSilentResume extends AsyncTask<String, String,String> {
		String smartOn;
		private int rowCount=0;

		@Override
		protected void onPreExecute() {
		}

        @Override
        protected String doInBackground(String... l_params) 
        {
            String l_status = "completed";
			try {
				 AppEventsLogger.activateApp(getActivity(),AppGlobalProp.App_Id);	
			}	catch (Exception e1) {

			}
			smartOn = preference.getString("SILENTMODE_POPUP");
			// A missing or empty value counts as never set, so it is stored as "yes"; existing
			// "yes" or "no" values stay as they are.
			if(smartOn==null || smartOn.equalsIgnoreCase("") )
			{ 
				preference.strictPutString("SILENTMODE_POPUP", "yes");  
				smartOn="yes";
			}
			try {
				// Replaces the fragment's tracker from the worker thread; a failure leaves the
				// previous one in place.
				easyTracker = EasyTracker.getInstance(getActivity());
			} catch (Exception e) {
				
			}
			// The only place mCalendar is set. backUpdaily compares the 5:30 quote time against
			// this moment, not against the moment the switch is flipped.
			mCalendar=new GregorianCalendar();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
            return (l_status);
        }

        @Override
        protected void onProgressUpdate(String... l_text) 
        {
        }

        @Override
        protected void onPostExecute(String l_result) 
        {
        } 
	}
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	/**
	 * Shows the off bubble and hides the on panel; preferences are not changed here.
	 */
	public void sleepInPeaceOff(View v){
		try{
			sleepinpeace_bubble_layer.setVisibility(View.VISIBLE);
			sleepinpeace_on_layer.setVisibility(View.GONE);
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
	
	/**
	 * Shows the on panel, looks up the picker views and attaches all the listeners. It runs from
	 * onCreateView and again from each "on" broadcast; each run replaces the previous click
	 * listeners rather than adding to them.
	 */
	public void sleepInPeaceOn(View v){
		try{	
			
			sleepinpeace_bubble_layer.setVisibility(View.GONE);
			sleepinpeace_on_layer.setVisibility(View.VISIBLE);	 
				
			sleep_time_picker_btn_layer = (LinearLayout)view.findViewById(R.id.sleep_time_picker_btn_layer);
			sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch", false);
			sleep_time_picker = (TimePicker)view.findViewById(R.id.sleep_time_picker);
			btn_sleep_ok = (CustomButton)view.findViewById(R.id.btn_sleep_ok);
			btn_sleep_cancel = (CustomButton)view.findViewById(R.id.btn_sleep_cancel);
			
			// Saving the sleep time stores its hour, minute and calendar date, starts the mode
			// through SleepInPeaceGlobal, and stores the start time in milliseconds.
			btn_sleep_ok.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	
			    	txt_bedtime.setVisibility(View.VISIBLE);
			    	sleep_time_picker_btn_layer.setVisibility(View.GONE);
			    	sleep_time_picker.setVisibility(View.GONE);
					setTimeTextValue(sleep_time_picker, txt_bedtime);
					 Calendar cal = Calendar.getInstance();
					 long cur_time = cal.getTimeInMillis();
					 // TimePicker hours run 0–23, so the calendar gets a 24-hour value.
					 cal.set(Calendar.HOUR_OF_DAY, sleep_time_picker.getCurrentHour());
					 cal.set(Calendar.MINUTE, sleep_time_picker.getCurrentMinute());
					 int h = cal.get(Calendar.HOUR_OF_DAY);
					 int m = cal.get(Calendar.MINUTE);
					 // A stored 0 means no set time was ever recorded, so the date is not shifted.
					 // Otherwise, once now has reached that time, the start moves to tomorrow: set
					 // time 21:00, now 21:30, picked 23:00 gives tomorrow at 23:00.
					 long sleep_in_peace_off = preference.getLong("SLEEP_SILENT_SETTIME", 0);
					 if (sleep_in_peace_off != 0){
						 if (cur_time >= sleep_in_peace_off){
							 cal.add(Calendar.DATE, 1);
						 }
					 }
					 preference.strictPutInt("SLEEP_SILENT_HOUR", h);
				   	 preference.strictPutInt("SLEEP_SILENT_MIN", m);
					 int date = cal.get(Calendar.DATE);
					 preference.strictPutInt("SLEEP_SILENT_DATE",date);
					 int year = cal.get(Calendar.YEAR);
					 preference.strictPutInt("SLEEP_SILENT_YEAR",year);
					 int month = cal.get(Calendar.MONTH);
					 preference.strictPutInt("SLEEP_SILENT_MONTH",month);
					 // Called after the hour and minute are stored, so anything reading
					 // SLEEP_SILENT_HOUR or SLEEP_SILENT_MIN sees the new values.
					 sleepInPeaceGlobal.startSleepInPeace(h,m);
					 long setTime = cal.getTimeInMillis();
					 // Includes any one-day shift and keeps the current seconds and milliseconds,
					 // since only hour and minute were replaced.
					 preference.strictPutLong("SLEEP_SILENT_START_TIME", setTime);
					 easyTracker.send("ui_action", "SleepPeacefully_Sleep_Time_OK_click", "Sleep_TIME modified by "+preference.getString("user_email")+" | Sleep = "+h+":"+m, null);
			    }
			});
			
			btn_sleep_cancel.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	txt_bedtime.setVisibility(View.VISIBLE);
			    	sleep_time_picker_btn_layer.setVisibility(View.GONE);
			    	sleep_time_picker.setVisibility(View.GONE);
			    	easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_sleep_cancel_click", null);
			    }
			});
			
			// Opening the sleep editor closes the wakeup editor, so only one picker is visible at
			// a time; the picker is preset from the stored time, defaulting to 22:00.
			ll_sleep_time_edit_layer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {	
			    	txt_bedtime.setVisibility(View.GONE);
			    	sleep_time_picker.setVisibility(View.VISIBLE);
			    	txt_wakeuptime.setVisibility(View.VISIBLE);
			    	wakeup_time_picker.setVisibility(View.GONE);
			    	sleep_time_picker_btn_layer.setVisibility(View.VISIBLE);
			    	wakeup_time_picker_btn_layer.setVisibility(View.GONE);
					setDefaultBedTime();
					easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_sleep_time_edit_layer_click", null);
			    }
			});

			// The sleep editor's listener touches these views too; that is fine because it only
			// runs on a click, after they are assigned below.
			wakeup_time_picker = (TimePicker)view.findViewById(R.id.wakeup_time_picker);
			wakeup_time_picker_btn_layer = (LinearLayout)view.findViewById(R.id.wakeup_time_picker_btn_layer);
			btn_wakeup_ok = (CustomButton)view.findViewById(R.id.btn_wakeup_ok);
			btn_wakeup_cancel = (CustomButton)view.findViewById(R.id.btn_wakeup_cancel);
			ll_wakeup_time_edit_layer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	txt_wakeuptime.setVisibility(View.GONE);
			    	wakeup_time_picker.setVisibility(View.VISIBLE);
			    	txt_bedtime.setVisibility(View.VISIBLE);
			    	sleep_time_picker.setVisibility(View.GONE);
			    	sleep_time_picker_btn_layer.setVisibility(View.GONE);
			    	wakeup_time_picker_btn_layer.setVisibility(View.VISIBLE);
					setDefaultwakeupTime();
					easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_wakeup_time_edit_layer_click", null);
			    }
			});
			// Saving the wakeup time only updates the text and passes hour and minute to
			// globalWakeupTime; no preference is written here.
			btn_wakeup_ok.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	txt_wakeuptime.setVisibility(View.VISIBLE);
			    	wakeup_time_picker_btn_layer.setVisibility(View.GONE);
			    	wakeup_time_picker.setVisibility(View.GONE);
				   	
					setTimeTextValue(wakeup_time_picker, txt_wakeuptime);
					Calendar.getInstance();
					int wakeup_hour;
					int wakeup_minute;
						wakeup_hour = wakeup_time_picker.getCurrentHour();
						wakeup_minute = wakeup_time_picker.getCurrentMinute();
					sleepInPeaceGlobal.globalWakeupTime(wakeup_hour,wakeup_minute);
			    }
			});
			
			btn_wakeup_cancel.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	txt_wakeuptime.setVisibility(View.VISIBLE);
			    	wakeup_time_picker_btn_layer.setVisibility(View.GONE);
			    	wakeup_time_picker.setVisibility(View.GONE);
			    	easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_wakeup_cancel_click", null);
			    }
			});

			// Stored as true every time the on panel is built.
			preference.strictPutBoolean("switch_alarm", true);
			switch_auto_sms = (Switch)view.findViewById(R.id.switch_auto_sms);	
			String auto_sms = preference.getString("switch_auto_sms", "");
			// Because && binds tighter than ||, this reads as (non-null and "yes") or empty. So
			// with nothing stored, the "" default turns auto-SMS on.
			if (auto_sms != null && auto_sms.equalsIgnoreCase("yes") || auto_sms.equals("")){
				switch_auto_sms.setChecked( true );
				rl_sms_text_layer.setVisibility(View.VISIBLE);
			} else {
				switch_auto_sms.setChecked( false );
				rl_sms_text_layer.setVisibility(View.GONE);
			}
			// Each toggle stores "yes" or "no", which the check above reads the next time the
			// panel is built.
			switch_auto_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){
					    preference.strictPutString("switch_auto_sms","yes");
						rl_sms_text_layer.setVisibility(View.VISIBLE);
						easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_switch_auto_sms_click=" + isChecked, null);
					}else {
						preference.strictPutString("switch_auto_sms","no");
						rl_sms_text_layer.setVisibility(View.GONE);
						easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_switch_auto_sms_click=" + isChecked, null);
					}
				}
				
			});
			// Uses an empty default here; onResume and the on-broadcast later set the text with
			// the resource fallback.
			String SLEEP_DEFAULT_SMS_TEXT = preference.getString("SLEEP_DEFAULT_SMS_TEXT","");
			txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
			rl_sms_text_layer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	Intent newIntent = new Intent(getActivity(),SleepInPeaceModePopup.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(newIntent);
					easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_sms_text_layer_click", null);
			    }
			});
			
			nights_mode_layer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	Intent newIntent = new Intent(getActivity(), ReminderSetActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(newIntent);	
					easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_nights_mode_layer_click", null);
			    }
			});
			
			// A tap on the quote row opens the quotes popup through the quote_open guard.
			quote_switch_layer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	openDailyQuotes(view);
			    }
			});
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showMyQuoteSwitch(View view) {
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				switchDailyQuote.setChecked( preference.getBoolean1("R.id.switch_layer_quote") );
				preference.getBoolean1("R.id.switch_layer_quote");
				switchDailyQuote.setVisibility(View.VISIBLE);
				switchDailyQuote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){					
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				    	switchDailyQuote.setVisibility(View.GONE);
				    	// Set to 100 on any toggle, whichever direction.
				    	preference.putInt("quote_view_count",100);
				    	if (isChecked){			
				    		preference.putBoolean("R.id.switch_layer_quote", true);
				    		preference.putBoolean("default_layer_quotealert", false);						
				    		new Thread(new Runnable() {							
				    			public void run() {
				    				// backUpdaily runs on this plain thread, which is why its
				    				// toast is posted to the UI thread.
				    				timeChooser();
				    			}
				    		}).start();	
				    	} else{							
				    		preference.putBoolean("R.id.switch_layer_quote", false);
				    		preference.putBoolean("default_layer_quotealert", false);
				    		new Thread(new Runnable() {							
				    			public void run() {
				    				// Removes the "Quotes" timer from TimerManager, then deletes
				    				// the matching row from the database.
				    				TimerManager tm = new TimerManager(getActivity());
				    				tm.setActivity("Quotes");
				    				tm.removetimer("Quotes");
				    				DatabaseAdapter db = new DatabaseAdapter(getActivity());
									db.open();  									
									db.deleteTimer(1,"Quotes");
									db.close();    									
				    			}
				    		}).start();	   								    		
				    	}
				    	switchDailyQuote.setVisibility(View.VISIBLE);
				    }
				});	
			
			}
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
	/**
	 * Stores "daily" in the global quotesTimer, then schedules the quote alarm.
	 */
	public void timeChooser() {
		MyApplication.quotesTimer="daily";
		backUpdaily("Quotes"); 				
	}
	// Schedules the repeating daily quote alarm at 5:30 and records it in the database
	private void backUpdaily(String module) {
		try
		{	
			// Starts from now with hour and minute copied from mCalendar and seconds set to 1;
			// milliseconds keep their current value.
			Calendar cal = new GregorianCalendar(); 
			cal.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, mCalendar.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, 01); 
			// Captured before the possible move to tomorrow. If the alarm moves from the 14th to
			// the 15th, the database row still records the 14th.
			int day =   cal.get(Calendar.DAY_OF_MONTH);
			int month =   cal.get(Calendar.MONTH);
			int year =   cal.get(Calendar.YEAR);
			if(module.equals("Quotes")){ 
				int hour;
				if("daily".equalsIgnoreCase("daily")){
					int minutes = 0;
					hour = 11;
					try{
						// The fixed string splits into hour 5 and minute 30; the earlier 11 and 0
						// only remain if parsing fails.
						String gtime="5:30";
						String[] array_gtime = gtime.split(":");
						hour = Integer.parseInt(array_gtime[0]);
						minutes = Integer.parseInt(array_gtime[1]);		
					}catch (Exception e) {}
					// Compared with the time the resume task recorded. Now 05:10 fires today at
					// 5:30, but 05:30 and 09:15 both move to tomorrow at 5:30. The lenient
					// calendar turns day 31 + 1 into the 1st of the next month.
					if(hour * 60 + minutes <= mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE))
					{ 
						cal.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH)+1);
					}

					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minutes);
				}	
				// Copies the custom quote_i counter into Quoteday before the alarm is built.
				int i = preference.getCustomInt("quote_i");
				preference.putInt("Quoteday", i);			
				// Each scheduling uses a new request code taken from the clock, so it creates a
				// separate PendingIntent rather than updating an earlier one. The same id is
				// stored in the database row.
				int uniqueId = (int) System.currentTimeMillis();
				Intent in = new Intent(getActivity(), QuotesReceiver.class);
				in.putExtra("module", "Quotes");
				String quote = preference.getString("quoteText");
				// The quote text goes with the alarm only when one is stored.
				if (quote !=  null) {
					in.putExtra("quote", quote);
				}				
				PendingIntent pis = PendingIntent.getBroadcast(getActivity(), uniqueId, in,PendingIntent.FLAG_UPDATE_CURRENT);  
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE); 
				preference.putString("quotesTimer", "daily");
				if("daily".equalsIgnoreCase("daily"))
				{
					// The alarm repeats daily from the computed 5:30 start.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pis);
				}else {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pis);
				}
				// This runs on a plain thread, which has no looper for a toast.
				final Activity activity = getActivity();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, R.string.reminder_on, Toast.LENGTH_SHORT).show();
					}
				});
				// Reads the scheduled hour back (5); the database row gets minute 0, not 30.
				hour = cal.get(Calendar.HOUR_OF_DAY);
				DatabaseAdapter db = new DatabaseAdapter(getActivity()); 
				db. open();  
				db.createTimer("Quotes","name",day,month,year,hour,0,uniqueId,"_extra",1,"device_id","user_id");
				db.close();		
			}
		}catch(Exception e){
			// Catches Exception, so errors such as mCalendar not yet being set are reported rather
			// than crashing the worker thread.
			EasyTracker.getInstance(MyApplication.getMyContext()).sendException(new AnalyticsExceptionParser().getDescription(e), false);
		}
	}		
	/**
	 * Opens the quotes popup at most once until the next onResume clears quote_open.
	 */
	public void openDailyQuotes(View v) {
		try{	
			if (!quote_open){
				quote_open = true;
				easyTracker.send("ui_action", "button_click", "clickon_dailyquotes", null);
				closeMyPopup(v);
				Intent in = new Intent(getActivity(),DailyQuotesPopUp.class);
				startActivity(in);
			}
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
	
	@SuppressWarnings("deprecation")
	public void setDefaultBedTime(){
		int hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
		int min = 	preference.getInt("SLEEP_SILENT_MIN", 0);
			
			sleep_time_picker.setCurrentHour(hour);
			sleep_time_picker.setCurrentMinute(min);
	}
	
	@SuppressWarnings("deprecation")
	public void setDefaultwakeupTime(){
		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
		int min = 	preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);
			wakeup_time_picker.setCurrentHour(hour);
			wakeup_time_picker.setCurrentMinute(min);
	}

	/**
	 * Formats a picker's time as zero-padded 12-hour text: 13:07 gives "01:07 PM", 12:00 gives
	 * "12:00 PM", and 0:05 gives "00:05 AM", because hour 0 is not turned into 12.
	 */
	private void setTimeTextValue(TimePicker time_picker, CustomTextView time_text){
		int hourp = time_picker.getCurrentHour(); 
		int minutesp = time_picker.getCurrentMinute();
		String ampm = "AM";
		if (hourp >= 12)
			ampm = "PM";
		if (hourp > 12)
			hourp = hourp - 12;
		String timetext = "";
		if (hourp < 10)
			timetext = "0" + hourp;
		else
			timetext = "" + hourp;
		if (minutesp < 10)
			timetext = timetext + ":0" + minutesp;
		else
			timetext = timetext + ":" + minutesp;
		timetext = timetext + " " + ampm;
		time_text.setText(timetext);
	}
	
	/**
	 * Builds the bed-time label from stored values without padding the hour: 22:05 gives "10:05
	 * PM", 9:30 gives "9:30 AM", and with nothing stored it gives "10:00 PM".
	 */
	public String updateBedTimeText(){
		Calendar mycal = Calendar.getInstance();
		String time = "";
		int hour,min;
			hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
			min = 	preference.getInt("SLEEP_SILENT_MIN", 0);
		
		int date = preference.getInt("SLEEP_SILENT_DATE",mycal.get(Calendar.DATE)); 
		int year = preference.getInt("SLEEP_SILENT_YEAR", mycal.get(Calendar.YEAR));
		int month = preference.getInt("SLEEP_SILENT_MONTH", mycal.get(Calendar.MONTH)); 
		String ampm = " AM";
		if (hour >= 12) {
			ampm = " PM";
		}
		if (hour > 12)
			hour = hour - 12;
		String hour_min = hour + ":" + min + ampm;
		if (min < 10)
			hour_min = hour + ":0" + min + ampm;
		time = time + hour_min;
		return time;
	}
	
	/**
	 * Same format for the wakeup time, defaulting to 7:00, so nothing stored gives "7:00 AM".
	 */
	public String updateWakeupTimeText(){
		Calendar mycal = Calendar.getInstance();
		int hour,min;
		String time = "";
				hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
				min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN", 0);
		
		int date = preference.getInt("SLEEP_IN_PEACE_WAKEUP_DATE", mycal.get(Calendar.DATE));
		int year = preference.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR", mycal.get(Calendar.YEAR));
		int month = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH", mycal.get(Calendar.MONTH));
		String ampm = " AM";
		if (hour >= 12) {
			ampm = " PM";
		}
		if (hour > 12)
			hour = hour - 12;
		String hour_min = hour + ":" + min + ampm;
		if (min < 10)
			hour_min = hour + ":0" + min + ampm;
		time = time + hour_min;
		return time;
	}

	/**
	 * Both branches re-sync the quote switch from the stored state. When the checked state
	 * actually changes, setChecked fires the listener from showMyQuoteSwitch, which schedules or
	 * removes the alarm.
	 */
	private class ResponseQuoteAppReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String quote_app_installed = preference.getString("quote_app_installed", "");
			if (quote_app_installed != null && quote_app_installed.equalsIgnoreCase("yes")){
				
				switchDailyQuote.setChecked(preference.getBoolean("R.id.switch_layer_quote"));
				
			} else {
				switchDailyQuote.setChecked(preference.getBoolean("R.id.switch_layer_quote"));
			}
		}
	}
	
	/**
	 * Applies a home-switch change. On: refresh the texts, rebuild the panel, start the mode with
	 * the stored sleep time and set up the wakeup notice. Off: reset the process counters and
	 * failure flags in MyApplication and preferences, and stop the silent mode only if it had
	 * started.
	 */
	private class ResponseSleepInPeaceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			sleep_in_peace_switch = preference.getBoolean("sleep_in_peace_switch", false);
			if (sleep_in_peace_switch){
				txt_bedtime.setText(updateBedTimeText());
				txt_wakeuptime.setText(updateWakeupTimeText());
				sleepInPeaceOn(view);
				preference.strictPutString("SLEEP_IN_PEACE_ON","yes");
				// getResources needs the fragment attached to an activity, so the SMS text is only
				// refreshed while it is added.
				if(SleepInPeaceFragment.this.isAdded()){
				String SLEEP_DEFAULT_SMS_TEXT = preference.getString("SLEEP_DEFAULT_SMS_TEXT",getResources().getString(R.string.sleep_sms_text));
				txt_sms_message.setText(SLEEP_DEFAULT_SMS_TEXT);
				}
				try{
					// Sleep uses a 22:00 default, but the wakeup values below are read without
					// defaults.
					int sleep_hour = preference.getInt("SLEEP_SILENT_HOUR", 22);
					int sleep_minute = preference.getInt("SLEEP_SILENT_MIN", 0);
					sleepInPeaceGlobal.startSleepInPeace(sleep_hour,sleep_minute);
					int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					int wakeup_minute = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					sleepInPeaceGlobal.sleepSilentNotify(wakeup_hour,wakeup_minute);
				} catch(Exception ex){
					// A failure while starting the mode or setting the wakeup notice is recorded
					// in memory and in preferences, then logged together with the stored wakeup
					// moment.
					MyApplication.WAKEUP_ALARM_NOT_CREATED = "yes";
					preference.strictPutString("WAKEUP_ALARM_NOT_CREATED","yes");
					int wakeup_hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					int wakeup_min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					int date = preference.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
					int year = preference.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
					int month = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
					// Calendar months start at 0, hence month+1 in the logged date.
					easyTracker.send("SleepModeFinish", "Sleep Mode finish not recreated FOR "+preference.getString("user_email")+" | Time = "+year+"."+(month+1)+"."+date+" "+wakeup_hour+":"+wakeup_min, ex.getMessage(), null);
				}				
			} else {
				// Read from preferences, whereas onResume and onStart use the copy in
				// MyApplication; this branch then writes "no" to both.
				String SLEEP_IN_PEACE_STARTED = preference.getString("SLEEP_IN_PEACE_STARTED","");
				MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
				preference.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS",0);
				MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
				preference.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS",0);
				preference.strictPutString("URGENT_SMS_LIST_SHOW", "no");
				MyApplication.URGENT_SMS_LIST_SHOW = "no";
				MyApplication.SWITCHED_OFF_EARLY = "";
				MyApplication.SLEEP_ALARM_NOT_CREATED = "no";
				preference.strictPutString("SLEEP_ALARM_NOT_CREATED","no");
				MyApplication.WAKEUP_ALARM_NOT_CREATED = "no";
				preference.strictPutString("WAKEUP_ALARM_NOT_CREATED","no");
				// stopSleepSilent only runs when the mode had actually started; otherwise only the
				// flags are reset and the off bubble is shown.
				if(SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
					MyApplication.SLEEP_IN_PEACE_STARTED = "no";
					preference.strictPutString("SLEEP_IN_PEACE_STARTED","no");
					sleepInPeaceGlobal.stopSleepSilent();
				}
				sleepInPeaceOff(view);
				preference.strictPutString("SLEEP_IN_PEACE_ON","no");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			String SLEEP_IN_PEACE_STARTED = MyApplication.SLEEP_IN_PEACE_STARTED;
			String SLEEP_IN_PEACE_ON = preference.getString("SLEEP_IN_PEACE_ON","");
			if (SLEEP_IN_PEACE_ON != null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes") && SLEEP_IN_PEACE_STARTED != null && 
					SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("no") && MyApplication.SWITCHED_OFF_EARLY != null &&
					MyApplication.SWITCHED_OFF_EARLY.equalsIgnoreCase("yes")){
				
				KeyguardManager km;
				km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				if(km.isKeyguardLocked()){
					Intent smartfinish = new Intent(getActivity(),SleepInPeaceSilentModeOffLockedPopup.class);
					smartfinish.putExtra("activity", "SleepInPeaceFragment");
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(smartfinish);
		        }else{
		        	MyApplication.SWITCHED_OFF_EARLY = "yes";
		        	Intent smartfinish = new Intent(context,SleepInPeaceSilentModeOffPopup.class);
					smartfinish.putExtra("activity", "SleepInPeaceFragment");
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(smartfinish);
					easyTracker.send("app_action","SWITCHED_OFF_EARLY Unlocked Popup opened from app screen","SWITCHED_OFF_EARLY_Unlocked_popup for "+preference.getString("user_email") , null);
		        }
			} 
		}catch (Throwable t){  
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext()); 
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		 }
	}
}
