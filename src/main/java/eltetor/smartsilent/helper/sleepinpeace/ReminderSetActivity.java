/*
 * Shows a top-aligned, untitled popup where the user sets a wake-up time and picks the weekdays a
 * reminder repeats on. onCreate wires the views and checks the weekday boxes from the saved
 * "weeklyDays" string, or checks today's box when nothing is saved. The wake-up panel switches
 * between a summary row and a TimePicker, and its OK button hands the picked time to
 * SleepInPeaceGlobal. createThisRecord encodes the checked days, moves mCalendar to the next
 * selected day, stores the string in preferences and MyApplication.SELECTED_WEEK_DAYS, and closes.
 * Most entry points catch Throwable and report it through EasyTracker instead of letting it
 * propagate.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderSetActivity extends Activity {

	private EasyTracker  easyTracker = null;

	/**
	 * Target moment for the reminder: set to now in onCreate, edited by the date and time dialogs,
	 * and replaced by createThisRecord with now moved forward to the next selected weekday.
	 */
	private Calendar mCalendar = null;
	private String out_string = "";
	private String f_multi_phone_no = "";
	/**
	 * Zero-based index of the chosen repeat type; checkThisRepeat sets it to the tapped box's tag
	 * minus one, so the default 2 set in onCreate corresponds to the box tagged 3.
	 */
	private int remTypePosition = 0;
	private int txtLen = 0;
	/**
	 * Selected weekdays as Calendar.DAY_OF_WEEK numbers (1 is Sunday, 7 is Saturday), each
	 * followed by an underscore after a leading one, e.g. Monday and Wednesday give "_2_4_";
	 * lookups search for "_n_".
	 */
	private String weeklyDays = "";
	private boolean enableRepeatOption = false;

	private String update_mode = "add";
	private String sms_sound = "true";

	private String str_selected_tab = "1";
	boolean flag = true;

	/**
	 * Set to null by setRowIdFromIdent when it is unset or zero and the intent carries no extras.
	 */
	private Long mRowId;    

	String body;
	/**
	 * Raw "noalarm" intent extra; the background thread in onCreate turns it into the "alarmimage"
	 * preference and may then set it to "false".
	 */
	String noalarm;

	AppSharedPreference preference;
	
	SleepInPeaceGlobal sleepInPeaceGlobal;

	//Wakeup Time
	LinearLayout ll_morning_alarm_layer;
	LinearLayout ll_wakeup_time_picker_layer;

	CustomTextView txt_wakeuptime;
	TimePicker wakeup_time_picker;

	CustomButton btn_wakeup_ok;

	CustomButton btn_wakeup_cancel;
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void enableStrictDefaults() {
	    int apiVersion = android.os.Build.VERSION.SDK_INT;  
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			// With every check permitted, the preference disk reads and writes done on the main
			// thread below raise no StrictMode violation.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
		      enableStrictDefaults();
			
			super.onCreate(savedInstanceState);

			EasyTracker.getInstance(this);
			Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();

			// When the default uncaught handler is the analytics ExceptionReporter, it is given
			// AnalyticsExceptionParser so crash reports carry that parser's descriptions.
			if(myHandler instanceof ExceptionReporter)
			{
				ExceptionReporter reporter = (ExceptionReporter) myHandler;
				reporter.toString();
				reporter.setExceptionParser(new AnalyticsExceptionParser());
			}

			this.getWindow().getAttributes().gravity = Gravity.TOP;

			// Android requires window features to be requested before setContentView, so this
			// order must be kept.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touching outside the popup does not dismiss it; it closes only through finish in
			// createThisRecord or closeMyPopup.
			setFinishOnTouchOutside(false);
			setContentView(R.layout.sleepinpeace_popup_remindmarfun);

			try {
				easyTracker = EasyTracker.getInstance(this);
			} catch (Exception e) {
			}
			preference = new AppSharedPreference(this);
			
			sleepInPeaceGlobal = new SleepInPeaceGlobal(this);

			// Both extras are null when the launching intent does not carry them.
			body = getIntent().getStringExtra("reminderbody");
			noalarm = getIntent().getStringExtra("noalarm");

			//Wakeup Time
			ll_morning_alarm_layer = (LinearLayout) findViewById(R.id.ll_morning_alarm_layer);
			ll_wakeup_time_picker_layer=(LinearLayout) findViewById(R.id.ll_wakeup_time_picker_layer); 

			txt_wakeuptime = (CustomTextView) findViewById(R.id.txt_wakeuptime);
			wakeup_time_picker   = (TimePicker)findViewById(R.id.wakeup_time_picker);

			btn_wakeup_ok   = (CustomButton)findViewById(R.id.btn_wakeup_ok);
			btn_wakeup_cancel = (CustomButton)findViewById(R.id.btn_wakeup_cancel);
			
			//Wakeup Time
			ll_morning_alarm_layer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opens the picker panel and loads the hour and minute stored under the
					// SLEEP_IN_PEACE_WAKEUP keys into the TimePicker, 7:00 when absent.
					ll_wakeup_time_picker_layer.setVisibility(View.VISIBLE);
					setDefaultwakeupTime();
				}
			});

			ll_wakeup_time_picker_layer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ll_morning_alarm_layer.setVisibility(View.VISIBLE);
					ll_wakeup_time_picker_layer.setVisibility(View.GONE);
				}
			});


			// Shows the stored wake-up time at startup in unpadded 12-hour form, e.g. 7:05 AM.
			txt_wakeuptime.setText(updateWakeupTimeText());

			btn_wakeup_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ll_morning_alarm_layer.setVisibility(View.VISIBLE);
					ll_wakeup_time_picker_layer.setVisibility(View.GONE);
					// Replaces the summary with the picker's time in zero-padded form, e.g. 07:05
					// AM, which differs from the unpadded startup text.
					setTimeTextValue(wakeup_time_picker, txt_wakeuptime);
					Calendar.getInstance();
					// Passes the picker's 24-hour hour and minute, e.g. 19 and 5 for 7:05 PM.
					sleepInPeaceGlobal.globalWakeupTime(wakeup_time_picker.getCurrentHour(),wakeup_time_picker.getCurrentMinute());
				}
			});

			btn_wakeup_cancel .setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ll_morning_alarm_layer.setVisibility(View.VISIBLE);
					ll_wakeup_time_picker_layer.setVisibility(View.GONE);
					// Cancel only hides the picker; the summary text and the values held by
					// SleepInPeaceGlobal stay unchanged.
					easyTracker.send("ui_action", "button_click", "SleepInPeaceFragment_wakeup_cancel_click", null);
				}
			});

			remTypePosition=2;
			
			// Runs concurrently with the rest of onCreate, which does not wait for it to finish.
			Thread alarmThread = new Thread(new Runnable() {
				public void run() {

					// Only an explicit "false", in any letter case, stores false; a missing extra
					// or any other value stores true.
					if (noalarm != null && (noalarm.equalsIgnoreCase("false"))){
						preference.putBoolean("alarmimage", false);	
					}
					else {
						preference.putBoolean("alarmimage", true);	
					}

					// Reads back the value just written, so noalarm becomes "false" exactly when
					// the extra was "false".
					if (!preference.getBoolean("alarmimage")){
						noalarm = "false";
					}
				}
			});
			alarmThread.start();

			mCalendar = new GregorianCalendar();

			updateDateText();
			updateTimeText();

			try {
				setRowIdFromIdent();
				f_multi_phone_no = preference.getString("favorite_to_list");
				if (f_multi_phone_no != null && !f_multi_phone_no.equals("") && !f_multi_phone_no.equalsIgnoreCase("null")) {
					String l_pno = f_multi_phone_no;
					if(!l_pno.endsWith(",")) { l_pno += ",";}
				}
			}catch(Throwable th){
			}

			//To set item checked
			int l_wday = mCalendar.get(Calendar.DAY_OF_WEEK);
			// Checkbox ids follow chk_day_1 to chk_day_7 in DAY_OF_WEEK order, so on a Tuesday (3)
			// chk_day_3 is checked by default.
			CheckBox l_chkbox = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+l_wday, "id", getPackageName()));
			l_chkbox.setChecked(true);

			//To set item checked for week days
			weeklyDays = preference.getString("weeklyDays", "");
			// A saved day set overrides that default: each box is checked exactly when "_i_"
			// occurs in the string, which can uncheck today's box.
			if(weeklyDays != null && !weeklyDays.equals("")){
				for(int i=1;i<=7;i++){
					l_chkbox = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+i, "id", getPackageName()));
					int l_okChar = weeklyDays.indexOf("_"+i+"_");
					if (l_okChar >= 0) {
						l_chkbox.setChecked(true);
					}else {
						l_chkbox.setChecked(false);
					}
				}
			}


		}catch(Throwable th){
			// Any failure during setup is reported to analytics and the popup stays open with
			// whatever was wired so far.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	
    
	public String updateWakeupTimeText() {

		Calendar mycal = Calendar.getInstance();

		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR",7);
		int min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN",0);

		int date = preference.getInt("SLEEP_IN_PEACE_WAKEUP_DATE",mycal.get(Calendar.DATE));
		int year = preference.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR",mycal.get(Calendar.YEAR));
		int month = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH",mycal.get(Calendar.MONTH));

		String timetext = "";
		String ampm = " AM";

		// Converts 24-hour to 12-hour: 0:05 gives 12:05 AM, 12:30 gives 12:30 PM, 13:30 gives 1:30
		// PM.
		if(hour >= 12){
			ampm = " PM";
		}

		if (hour > 12){
			hour = hour - 12;
		} else if (hour == 0){
			hour = 12;
		}


		String hour_min = hour+":"+min+ampm;
		// Pads only the minute, so minute 5 shows as 7:05 AM; the hour stays unpadded.
		if (min < 10){
			hour_min = hour+":0"+min+ampm;
		}

		timetext += hour_min;

		return timetext;
	}


	/**
	 * Formats the picker's current time with hour and minute both zero-padded, e.g. hour 19 minute
	 * 5 gives 07:05 PM, and writes it into time_text.
	 */
	private void setTimeTextValue(TimePicker time_picker, CustomTextView time_text) {

		String timetext = "";
		int hourp = time_picker.getCurrentHour();
		int minutesp = time_picker.getCurrentMinute();
		String ampm = "AM";
		if(hourp >= 12){
			ampm = "PM";
		}

		if (hourp > 12){
			hourp = hourp - 12;
		} else if (hourp == 0){
			hourp = 12;
		}
		if (hourp < 10){
			timetext = "0"+hourp;
		}else{
			timetext += hourp;
		}

		if (minutesp < 10){
			timetext += ":0"+minutesp;
		}else{
			timetext += ":"+minutesp;
		}

		timetext += " "+ampm;

		time_text.setText(timetext);
	}

	

	public void showDatePicker(View v) {
		try {
			clickOnDateText();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	public void showTimePicker(View v) {
		try {
			clickOnTimeText();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	private void clickOnDateText() {

	}



	private void clickOnTimeText() {

	}



	private void displayRequired() {

	}

	/**
	 * Seeds the picker from the SLEEP_IN_PEACE_WAKEUP_HOUR and _MIN preferences, 7 and 0 when
	 * absent, each time the panel is opened.
	 */
	public void setDefaultwakeupTime() {		

		int hour = preference.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR",7);
		int min = preference.getInt("SLEEP_IN_PEACE_WAKEUP_MIN",0);


		wakeup_time_picker.setCurrentHour(hour);
		wakeup_time_picker.setCurrentMinute(min);

	}


	private void hideSoftKeyboard() {

	}

	public void hideMyKeyboard(View v) {
		try {
			hideSoftKeyboard();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	public void createThisRecord(View v) {
		try {
			try {

				boolean isError = true;
				// Rebuilt from the seven checkboxes on each save; with none checked it stays "_"
				// and isError skips the date step, yet "_" is still stored below.
				weeklyDays = "_";
				for(int i=1;i<=7;i++){
					CheckBox l_chkbox = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+i, "id", getPackageName()));
					if(l_chkbox.isChecked()){
						weeklyDays += i+"_";
						isError = false;
					}
				}


				if(!isError){

					// Starts again from the current moment, so any date or time set through the
					// dialogs is replaced here.
					GregorianCalendar l_grecal = new GregorianCalendar(); 
					mCalendar = l_grecal;
					int l_curday = l_grecal.get(Calendar.DAY_OF_WEEK);
					// Today is not in the set, so mCalendar advances to the next selected day.
					if(weeklyDays.indexOf("_"+l_curday+"_") == -1){

						int l_addday;
						if(weeklyDays.endsWith("_"+l_curday+"_")){
							String l_next = weeklyDays.substring(1, 2);
							int l_chkday = Integer.parseInt(l_next);
							l_addday = 7-l_curday+l_chkday;

						}else{

							// Scans the later days of the same week; l_track reaching 8 means no
							// day after today is selected.
							int l_track = l_curday;
							do{
								l_track++;
							}while(l_track <= 7 && (weeklyDays.indexOf("_"+l_track+"_") == -1));
							if(l_track == 8){
								// Wraps into next week using the first entry, the digit after the
								// leading underscore: on Friday (6) with "_2_4_" the offset is
								// 7-6+2 = 3, landing on Monday.
								String l_next = weeklyDays.substring(1, 2);
								int l_chkday = Integer.parseInt(l_next);
								l_addday = 7-l_curday+l_chkday;
							}else{
								// Same-week case: on Monday (2) with "_4_6_" the scan stops at 4
								// and the offset is 4-2 = 2, landing on Wednesday.
								int l_index = weeklyDays.indexOf("_"+l_track+"_");
								String l_next = weeklyDays.substring(l_index+1,l_index+2);
								int l_chkday = Integer.parseInt(l_next);
								l_addday = l_chkday-l_curday;
							}
						}
						// Adding to DAY_OF_MONTH rolls over month and year boundaries, e.g. three
						// days after the 30th of a 31-day month lands on the 2nd.
						mCalendar.add(Calendar.DAY_OF_MONTH, l_addday);
					}
					else{
						// When today is selected, mCalendar keeps the current moment because
						// jumpFlag is false and the block below does not run.
						int l_hr = l_grecal.get(Calendar.HOUR_OF_DAY);
						int l_min = l_grecal.get(Calendar.MINUTE);

						boolean jumpFlag = false;
						
						if(jumpFlag){

							int l_addday;
							if(weeklyDays.endsWith("_"+l_curday+"_")){
								String l_next = weeklyDays.substring(1, 2);
								int l_chkday = Integer.parseInt(l_next);
								l_addday = 7-l_curday+l_chkday;
							}else{
								int l_index = weeklyDays.indexOf("_"+l_curday+"_");
								String l_next = weeklyDays.substring(l_index+3,l_index+4);
								int l_chkday = Integer.parseInt(l_next);
								l_addday = l_chkday-l_curday;
							}
							mCalendar.add(Calendar.DAY_OF_MONTH, l_addday);
						}

					}
				}

				Calendar cale = new GregorianCalendar();   
				cale.getTime();
				
				// Publishes the day set to the static field and to preferences, then closes the
				// popup.
				MyApplication.SELECTED_WEEK_DAYS = weeklyDays;
				preference.strictPutString("weeklyDays",weeklyDays);
				finish();
			}
			catch(Throwable th){
				// Reports with the thread name via StandardExceptionParser; anything thrown while
				// reporting reaches the outer catch.
				EasyTracker _easyTracker = EasyTracker.getInstance(this);
				_easyTracker.sendException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), th), false);
			}
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			
			// Both the screen name and the view hit use the same string resource.
			easyTracker.screen_name = (getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_reminderSetActivity)).toString();
			easyTracker.sendView((getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_reminderSetActivity)).toString());

			try {
				// Paired with activityStop in onStop.
				EasyTracker.getInstance(this).activityStart(this);
			} catch (Exception e) { }

	}catch(Throwable th) {

		EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
		_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
	}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {

			str_selected_tab = preference.getString("str_selected_tab","1");

			if (str_selected_tab.equals("0")) {

			} else if (str_selected_tab.equals("2")) {

			}

			setDateTextValue();
			setTimeTextValue();
		}catch(Throwable th) {
		}

	}

	@Override
	protected void onPause() {

		try {

			super.onPause();

		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			try {
				EasyTracker.getInstance(this).activityStop(this);
			} catch (Exception e) {	}

		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	/**
	 * Makes the five chk_repeat boxes behave like radio buttons: all are cleared, the tapped one
	 * is checked, and its tag, e.g. "3", becomes remTypePosition 2; a missing or non-numeric tag
	 * throws and is reported.
	 */
	public void checkThisRepeat(View v) {
		try {
			hideSoftKeyboard();
			if(!enableRepeatOption){
				enableRepeatOption = true;

			}

			for(int i=1;i<=5;i++){
				CheckBox l_chkbox = (CheckBox) findViewById(getResources().getIdentifier("chk_repeat_"+i, "id", getPackageName()));
				l_chkbox.setChecked(false);
			}
			CheckBox l_chk = (CheckBox) findViewById(v.getId());
			l_chk.setChecked(true);
			int l_chkday=Integer.parseInt(""+v.getTag().toString());
			remTypePosition = l_chkday-1;

			displayRequired();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	public void checkThisDay(View v){
		try {
			hideSoftKeyboard();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	public void cancelThisRecord(View v) {
		try {

			// Records the first cancel only when neither first_time nor birthday_first_launch is
			// set.
			if (!(preference.getBoolean("first_time")) && !(preference.getBoolean("birthday_first_launch"))){
				preference.putBoolean("reminder_first_cancel", true);
			}
			easyTracker.send("ui_action", "button_click", "cancel_button_click", null);

			closeMyPopup(null);

		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	public void closeMyPopup(View v) {
		try {
			finish();
		}catch(Throwable th) {

			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(th), false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setRowIdFromIdent() {
		// With mRowId unset or zero and no intent extras it becomes null; in every other case it
		// is left as is.
		if (mRowId == null || mRowId.longValue() == 0) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				mRowId = null;
			}
		}
	}

	private void updateTimeText() {

	}

	private void updateDateText() {

	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// Serves the deprecated showDialog ids: 0 opens a date picker and 1 a 24-hour time picker,
		// both seeded from mCalendar; any other id goes to the base class.
		Dialog d;
		switch (id) {
		case 0:
			d = showDatePicker();
			break;
		case 1:
			d = showTimePicker();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	private Dialog showTimePicker() {

		TimePickerDialog timePicker = new TimePickerDialog(
				this,
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourofday,
							int minute) {
						// Writes the chosen hour and minute into mCalendar while leaving its date
						// untouched.
						mCalendar.set(Calendar.HOUR_OF_DAY, hourofday);
						mCalendar.set(Calendar.MINUTE, minute);
						updateTimeText();
					}
				}, mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE), true);

		return timePicker;
	}

	private Dialog showDatePicker() {

		DatePickerDialog datePicker = new DatePickerDialog(
				this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthofyear, int dayofmonth) {
						// monthofyear is zero-based like Calendar.MONTH, so it is stored without
						// adjustment.
						mCalendar.set(Calendar.YEAR, year);
						mCalendar.set(Calendar.MONTH, monthofyear);
						mCalendar.set(Calendar.DAY_OF_MONTH, dayofmonth);
						updateDateText();

					}
				}, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));

		return datePicker;
	}

	private void setDateTextValue() {

	}

	private void setTimeTextValue() {
	}


}
