/*
 * Android fragment where the user picks how long smart silent mode lasts: 15 minutes, 30 minutes,
 * an hour chosen from a spinner, or indefinitely. Four mutually exclusive checkboxes feed
 * int_currentChecked and selectedTime, and the OK button passes both, with the spinner position,
 * to SmartSilentGlobal.fragmentConfirmOkclick. onAttach reads a parent name from the host
 * activity; "0" switches the screen to manual labels, and "1" makes OK close the parent. onResume
 * reloads stored defaults and starts a background task whose completion writes the status text. It
 * also shows either the timer choices or the disable button, depending on
 * MyApplication.IS_SMART_SILENT_ON.
 */
package eltetor.smartsilent.helper.smartsilent;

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
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as its own row-click, spinner and checkbox listener, so every way of choosing a duration
 * ends in the same checkbox state machine.
 */
public class SmartSilentFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Static, so all instances share it; each onCreateView replaces it with a new instance for the
	 * current activity.
	 */
	public static AppSharedPreference preference;
	/**
	 * Set in onAttach, before onCreateView runs; cleared to null once the "0" labels have been
	 * applied.
	 */
	String parentName;
	SmartSilentGlobal smartSilentGlobal;

	private String f_flag = null;
	private EasyTracker easyTracker = null;
	CheckBox chkBox_15min = null;
	CheckBox chkBox_30min = null;
	CheckBox chkBox_forever = null;
	CheckBox chkBox_hour = null;
	CustomTextView txt_title_of_mode = null;
	CustomButton btnOk = null;
	/**
	 * Static, so the last chosen duration stays in place across fragment instances.
	 */
	static int selectedTime = 15; // in minutes ( default .. for extreme case
									// when user sets smart silent without
									// selecting any slot)
	Spinner spinner = null;
	RelativeLayout layout_15min;
	RelativeLayout layout_30min;
	RelativeLayout layout_spinner;
	RelativeLayout layout_indefinitely;
	/**
	 * Selection code: 1 = 15 min, 2 = 30 min, 3 = indefinite, 4 = hour spinner; it starts at 4.
	 */
	int int_currentChecked = 4;
	Calendar cal = null;
	/**
	 * Stays -1 until a spinner selection after the first load; passed unchanged to
	 * fragmentConfirmOkclick.
	 */
	int position = -1;
	String str_manual = null;
	CustomButton btnDisable = null;
	CustomTextView ss_text1 = null;
	LinearLayout lview = null;
	View view = null;
	private Calendar mCalendar = null;
	/**
	 * Set true in onResume so the first onItemSelected restores the stored spinner row instead of
	 * counting as a user choice.
	 */
	boolean b_first_load;
	int initialPosition;
	int preferencePosition;
	LinearLayout layoutTimerViews = null;
	LinearLayout disableBtnLayout = null;

	int dinamicLayout;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Allows disk and network work on the main thread without StrictMode reporting it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		easyTracker = EasyTracker.getInstance(getActivity());
		Thread.UncaughtExceptionHandler handler = Thread
				.getDefaultUncaughtExceptionHandler();
		// The exception parser is swapped only when the default handler is the Google Analytics
		// ExceptionReporter.
		if (handler instanceof ExceptionReporter) {
			ExceptionReporter reporter = (ExceptionReporter) handler;
			reporter.toString();
			reporter.setExceptionParser(new AnalyticsExceptionParser());
		}
		preference = new AppSharedPreference(getActivity());
		smartSilentGlobal = new SmartSilentGlobal(getActivity());
		dinamicLayout = R.layout.smartsilent_fragment;
		view = inflater.inflate(dinamicLayout, container, false);
		f_flag = preference.getString("SILENTMODE_POPUP");
		layout_15min = (RelativeLayout) view.findViewById(R.id.layout_15min);
		layout_30min = (RelativeLayout) view.findViewById(R.id.layout_30min);
		layout_spinner = (RelativeLayout) view
				.findViewById(R.id.layout_spinner);
		layout_indefinitely = (RelativeLayout) view
				.findViewById(R.id.layout_indefinitely);
		btnDisable = (CustomButton) view.findViewById(R.id.btn_disable);
		ss_text1 = (CustomTextView) view.findViewById(R.id.ss_text1);
		layout_15min.setOnClickListener(this);
		layout_30min.setOnClickListener(this);
		layout_spinner.setOnClickListener(this);
		layout_indefinitely.setOnClickListener(this);

		chkBox_15min = (CheckBox) view.findViewById(R.id.check_15min);
		chkBox_30min = (CheckBox) view.findViewById(R.id.check_30min);
		chkBox_forever = (CheckBox) view.findViewById(R.id.check_time_forever);
		chkBox_hour = (CheckBox) view.findViewById(R.id.check_hour);

		txt_title_of_mode = (CustomTextView) view
				.findViewById(R.id.txt_smart_silent_popup_confirm_title);
		// For spinner, that includes hours
		spinner = (Spinner) (view.findViewById(R.id.hour_spinner));
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.hour_spinner_array,
						R.layout.title_spinner_item);
		spinnerAdapter.setDropDownViewResource(R.layout.title_spinner_dropdown);
		spinner.setAdapter(spinnerAdapter);
		// Initial row only; onItemSelected later moves the spinner to the stored
		// SPINNER_SELECTED_POSITION.
		spinner.setSelection(1);

		btnOk = (CustomButton) (view
				.findViewById(R.id.btn_ok));
		btnOk.setFocusable(true);
		btnOk.setFocusableInTouchMode(true);
		btnOk.requestFocus();

		// for click event of checkbox
		chkBox_15min.setOnCheckedChangeListener(this);
		chkBox_30min.setOnCheckedChangeListener(this);
		chkBox_forever.setOnCheckedChangeListener(this);
		chkBox_hour.setOnCheckedChangeListener(this);
		
		layoutTimerViews = (LinearLayout) view
				.findViewById(R.id.layout_hole_view);
		lview = (LinearLayout) view.findViewById(R.id.ss_text);
		disableBtnLayout = (LinearLayout) view
				.findViewById(R.id.disable_btn_layout);

		// str_manual is assigned only in the OK handler, so on first creation the title comes from
		// SMART_SILENT_MODE.
		if (str_manual != null && str_manual.equalsIgnoreCase("yes"))
			txt_title_of_mode.setText(getResources().getString(
					R.string.select_mode));
		else
			txt_title_of_mode.setText(preference.getString(
					"SMART_SILENT_MODE", ""));
		spinner.setOnItemSelectedListener(this);

		// Manual entry from the parent: relabels the title and OK button and stores MANUAL=yes.
		// Nulling parentName makes the later "0" check in onResume and the "1" check in the OK
		// handler both fail.
		if (parentName != null && parentName.equalsIgnoreCase("0")) {
			txt_title_of_mode.setText(getResources().getString(
					R.string.select_mode2));
			btnOk.setText(getResources().getString(
					R.string.but_switch_on));
			preference.strictPutString("MANUAL", "yes");
			parentName = null;

		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time because the disable button and the manual-entry path both
				// write MANUAL.
				str_manual = preference.getString("MANUAL", "");
				smartSilentGlobal.fragmentConfirmOkclick(int_currentChecked,
						selectedTime, position, str_manual, spinner);
				easyTracker.send("ui_action", "button_click",
						"tool_timer_ok_click", null);
				if(parentName != null && parentName.equalsIgnoreCase("1"))
				{
					 
					// callback was set in onAttach from the host activity.
					callback.onParentClose();
				}
			

			}

		});
		btnDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tracking failure is ignored; the finally block still runs disableAction and
				// then stores MANUAL=yes.
				try {
					easyTracker.send("ui_action", "button_click",
							"tool_timer_cancel_click", null);
				} catch (Exception e) {

				} finally {
					disableAction();
					preference.strictPutString("MANUAL","yes");
				}

			}

		});
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Checking one box unchecks the others, and each uncheck re-enters this method with
		// isChecked false. The guards on int_currentChecked stop loops. Example: current 1, tap 30
		// min; the 15-min test fails because current is already 1, so the 30-min branch sets 2 and
		// 30. Unchecking 15 min then calls updateUserInterface(2), which re-checks a box that is
		// already checked, so no further event fires.
		if (isChecked) {
			if (chkBox_15min.isChecked() && int_currentChecked != 1) {
				int_currentChecked = 1;
				selectedTime = 15;
				chkBox_30min.setChecked(false);
				chkBox_forever.setChecked(false);
				chkBox_hour.setChecked(false);
			} else if (chkBox_30min.isChecked() && int_currentChecked != 2) {
				int_currentChecked = 2;
				selectedTime = 30;
				chkBox_15min.setChecked(false);
				chkBox_forever.setChecked(false);
				chkBox_hour.setChecked(false);

			} else if (chkBox_forever.isChecked() && int_currentChecked != 3) {
				int_currentChecked = 3;
				// 365 × 24 × 60 = 525600 minutes, one year, which represents the indefinite
				// option.
				selectedTime = 525600;
				chkBox_15min.setChecked(false);
				chkBox_30min.setChecked(false);
				chkBox_hour.setChecked(false);
			} else if (chkBox_hour.isChecked() && int_currentChecked != 4) {
				// selectedTime keeps its previous value; the hour count reaches the OK handler
				// through position and the spinner.
				int_currentChecked = 4;
				// previously selected time is retained here
				chkBox_15min.setChecked(false);
				chkBox_30min.setChecked(false);
				chkBox_forever.setChecked(false);
			}
		} else {
			// A box was unchecked directly, so the current choice is re-checked and one option
			// always stays selected.
			updateUserInterface(int_currentChecked);
		}
		btnOk.requestFocus();

	}

	public void cancelThis(View v) {
		easyTracker.send("ui_action", "button_click",
				"SmartSilentModePopupNewConfirm_cancel_click", null);
		closeMyPopup(null);
	}


	public void closeMyPopup(View v) {
	}

	/**
	 * Checking a box fires onCheckedChanged only if its state changes; any code other than 1–4
	 * does nothing.
	 */
	public void updateUserInterface(int int_currentChecked) {

		switch (int_currentChecked) {
		case 1:
			chkBox_15min.setChecked(true);
			break;
		case 2:
			chkBox_30min.setChecked(true);
			break;
		case 3:
			chkBox_forever.setChecked(true);
			break;
		case 4:
			chkBox_hour.setChecked(true);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView,
			int position, long id) {

		// The spinner reports a selection once the adapter is laid out. With no stored position
		// (-1), row 0 is saved and used.
		if (b_first_load) {
			if (initialPosition == -1) {
				preference.strictPutInt(
						"SPINNER_SELECTED_POSITION", 0);
				initialPosition = 0;
			}
			b_first_load = false;
			// If this row differs from the current one, another onItemSelected follows, now with
			// b_first_load false.
			spinner.setSelection(initialPosition);
		} else {

			// When the stored default is the hour option, a spinner pick also checks the hour box.
			// Otherwise the first pick only sets preferencePosition to 4, so the next pick checks
			// it.
			if (preferencePosition == 4) {
				this.position = position;
				spinner.setSelection(position);
				updateUserInterface(preferencePosition);
			} else {
				this.position = position;
				spinner.setSelection(position);
				String selectedItem = (String) spinner.getSelectedItem();
				preferencePosition = 4;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onResume() {
		super.onResume();
		String APP_READY = MyApplication.APP_READY;

		// DEFAULT_TIME holds the same 1–4 code used by int_currentChecked.
		preferencePosition = preference
				.getInt("DEFAULT_TIME");
		updateUserInterface(preferencePosition);
		initialPosition = preference
				.getInt("SPINNER_SELECTED_POSITION", -1);
		b_first_load = true;
		if (parentName != null && parentName.equalsIgnoreCase("0")) {
			preference.strictPutString("MANUAL", "yes");
		}

		// Any failure starting the task is ignored, and the status text stays as it was.
		try {
			SmartSilentResume smartSilentResume = new SmartSilentResume();
			smartSilentResume.execute("start");
		} catch (Throwable k) {
		}
		String strOn = MyApplication.IS_SMART_SILENT_ON;
		// While silent mode is on, duration choices are hidden and only the disable button shows.
		if (strOn != null && strOn.equalsIgnoreCase("yes")) {
			layoutTimerViews.setVisibility(View.GONE);
			btnDisable.setVisibility(View.VISIBLE);
			disableBtnLayout.setVisibility(View.VISIBLE);

		} else {
			layoutTimerViews.setVisibility(View.VISIBLE);
			btnDisable.setVisibility(View.GONE);
			disableBtnLayout.setVisibility(View.INVISIBLE);
		}
	}

	public interface ParentCloseListener {
		
		public void onParentClose();
		public String getParentName();
	}

	private ParentCloseListener callback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ParentCloseListener, or this cast throws
		// ClassCastException.
		callback = (ParentCloseListener) activity;
		this.parentName = callback.getParentName();
	}

	public void callFinish()
	{
		getActivity().finish();
	}

	/**
	 * Runs the Facebook app activation and preference defaulting off the UI thread, then refreshes
	 * the status text on the UI thread in onPostExecute.
	 */
	private class SmartSilentResume extends AsyncTask<String, String, String> {
		private int rowCount = 0;
		String smartOn;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String async_op = "completed";
			try {
				AppEventsLogger.activateApp(getActivity(),
						AppGlobalProp.App_Id);
			} catch (Exception e) {

			}
			smartOn = preference.getString("SILENTMODE_POPUP");
			// A missing or empty SILENTMODE_POPUP is stored as "yes".
			if(smartOn==null || smartOn.equalsIgnoreCase(""))
			{
				preference.strictPutString("SILENTMODE_POPUP", "yes");
				smartOn="yes";
			}
			try {
				easyTracker = EasyTracker.getInstance(getActivity());
			} catch (Exception e) {

			}
			mCalendar = new GregorianCalendar();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			return async_op;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			smartSilentUpdate();

		}
	}// end async

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_15min:
			chkBox_15min.setChecked(true);
			break;
		case R.id.layout_30min:
			chkBox_30min.setChecked(true);
			break;
		case R.id.layout_spinner:
			chkBox_hour.setChecked(true);
			break;
		case R.id.layout_indefinitely:
			chkBox_forever.setChecked(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the status line from the end time held by smartSilentGlobal.getCalendar() and hides
	 * the bkrule1 separator.
	 */
	public void smartSilentOn() {
		View line = view.findViewById(R.id.bkrule1);
		line.setVisibility(View.GONE);
		Calendar cal = smartSilentGlobal.getCalendar();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		lview.setVisibility(View.VISIBLE);
		Calendar mycal = Calendar.getInstance();
		int todayDate = mycal.get(Calendar.DATE);
		int alarmSetDate = cal.get(Calendar.DATE);
		ss_text1.setText(getResources().getString(R.string.smartsilenton)
				+ getResources().getString(R.string.smartsilenton2));
		// 24-hour to 12-hour: 13:05 becomes "1:05 PM", 0:30 becomes "12:30 AM", 12:00 stays "12:00
		// PM".
		String ampm = " AM";
		// 24-hour to 12-hour: 12 gives "12 PM", 13 gives "1 PM", 0 gives "12 AM".
		if (hour >= 12)
			ampm = " PM";
		if (hour > 12)
			hour = hour - 12;
		if (hour == 0)
			hour = 12;
		String time = "";
		// If the end falls on another day of the month, the US short month name and the day number
		// go in front of the time.
		if (alarmSetDate != todayDate) {
			// get the month and date and prepend it to time
			String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					Locale.US);
			date = date + " " + cal.get(Calendar.DATE);
			time = date + " " + time;
		}

		String hour_min = hour + ":" + min + ampm;
		// Pads single-digit minutes, so 7 becomes "07".
		if (min < 10) {
			hour_min = hour + ":" + "0" + min + ampm;
		}

		time = time + hour_min;
		int preferencePosition = preference
				.getInt("DEFAULT_TIME");
		String smsOn = preference.getString("SEND_SMS_ON", "");

		// The indefinite option (3) drops the time entirely. Otherwise SEND_SMS_ON "no" picks the
		// smartsilenton2 suffix and any other value picks smartsilenton1.
		if (preferencePosition == 3 || smsOn.equalsIgnoreCase("no")) {
			String till = getResources().getString(R.string.smartsilenton0);
			String space = " ";
			if (preferencePosition == 3) {
				till = "";
				time = "";
				space = "";
			}
			ss_text1.setText(getResources().getString(R.string.smartsilenton)
					+ space + till + space + time
					+ getResources().getString(R.string.smartsilenton2));
		} else {
			if (hour == -1) {
				ss_text1.setText(getResources().getString(R.string.smartsilenton)
						+ getResources().getString(R.string.smartsilenton1));
			} else {
				ss_text1.setText(getResources().getString(R.string.smartsilenton)
						+ " " + getResources().getString(R.string.smartsilenton0)
						+ " " + time
						+ getResources().getString(R.string.smartsilenton1));
			}

		}
	}

	/**
	 * With the flag "yes" it opens SmartSilentDisable without keeping it in history. A null or
	 * empty flag resets the stored state and clears the caller list, and any other value does
	 * nothing.
	 */
	public void disableAction() {
		try {
			if (preference != null) {
				String strOn = MyApplication.IS_SMART_SILENT_ON;
				if (strOn != null && strOn.length() > 0) {
					if (strOn.equalsIgnoreCase("yes")) {
						Intent newIntent = new Intent(getActivity(),
								SmartSilentDisable.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(newIntent);
					}
				} else {
					MyApplication.IS_SMART_SILENT_ON = "no";
					preference.strictPutString("isSmartSilentOn", "no");
					preference.strictPutInt(
							"hourofday", -1);
					preference.strictPutInt(
							"minute", -1);
					smartSilentGlobal.clearCallerList();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions are ignored, so a failure leaves the status area as it was.
	 */
	public void smartSilentUpdate() {
		try {
			String strOn = MyApplication.IS_SMART_SILENT_ON;
			if (strOn != null && strOn.equalsIgnoreCase("yes")) {
				smartSilentOn();
			} else {
				lview.setVisibility(View.GONE);
				smartSilentOff();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the separator again, undoing the hiding done in smartSilentOn.
	 */
	public void smartSilentOff() {
		try {
			View line = view.findViewById(R.id.bkrule1);
			line.setVisibility(View.VISIBLE);

		} catch (Exception e) {

		}
	}
}
