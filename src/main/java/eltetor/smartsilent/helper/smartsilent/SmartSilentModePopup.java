/*
 * Shows a dialog-style screen where the user confirms or edits the SMS text used while the phone
 * is silent. onCreate fills the message box from stored preferences. OK validates the text, stores
 * it in "DEFAULT_SMS_TEXT", sets "SEND_SMS_ON" to "yes" and finishes. Cancel sets "SEND_SMS_ON" to
 * "no" and finishes. Lifecycle callbacks report screen views and start/stop to EasyTracker and
 * Facebook app events, and most handlers catch Throwable and send its description as a non-fatal
 * exception. onResume reads the static preference that onCreate assigns, so it relies on onCreate
 * having run.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Arrays;

public class SmartSilentModePopup extends Activity {
	/**
	 * Holds the PopupWindow created by openMyPopup so closeMyPopup can dismiss it; null until a
	 * popup has been opened.
	 */
	private PopupWindow l_popup;
	CustomButton btnOk = null;
	CustomButton btnCancel = null;
	/**
	 * Static, so it is shared by all instances of this class and reassigned on each onCreate.
	 */
	public static AppSharedPreference preference;
	SmartSilentGlobal smartSilentGlobal;
	Context context;
	EditText edtMessage;
	/**
	 * The composed default message, set only when no edited flag is stored; OK compares against it
	 * to tell whether the user changed the text.
	 */
	String defaultSms;
	/**
	 * Value of "IS_SMS_EDITED_ON" read at creation; a non-empty value means a user-edited text was
	 * stored.
	 */
	String edited;
	private EasyTracker easyTracker = null;
	private int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// A permissive thread policy is set first, but on API 9 and later
			// StrictMode.enableDefaults below replaces it with StrictMode's default detection.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			super.onCreate(savedInstanceState);

			easyTracker = EasyTracker.getInstance(this);

			smartSilentGlobal = new SmartSilentGlobal(getApplicationContext());

			EasyTracker.getInstance(this);
			// If the default uncaught-exception handler is Google Analytics' ExceptionReporter, it
			// is given AnalyticsExceptionParser to build crash descriptions.
			Thread.UncaughtExceptionHandler myHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			if (myHandler instanceof ExceptionReporter) {
				ExceptionReporter reporter = (ExceptionReporter) myHandler;
				reporter.toString();
				reporter.setExceptionParser(new AnalyticsExceptionParser());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.enableDefaults();
			}

			setFinishOnTouchOutside(false);// keep open on touch outside the window

			setContentView(R.layout.smartsilent_mode_popup);

			String[] titleArray = getResources().getStringArray(
					R.array.title_list);
			final String className = getClass().getSimpleName();

			// indexOf returns -1 when "SmartSilentModePopup" is not in title_list.
			pageIndex = Arrays.asList(titleArray).indexOf(className);

			preference = new AppSharedPreference(this);
			preference.strictPutBoolean("SmartSilentFua", true);

			context = this;
			btnOk = (CustomButton) findViewById(R.id.btn_ok);
			btnCancel = (CustomButton) findViewById(R.id.btn_cancel);
			edtMessage = (EditText) findViewById(R.id.edt_message);

			// The empty default makes a missing key behave like "not edited", so the else branch
			// runs.
			edited = preference.getString("IS_SMS_EDITED_ON", "");

			if ((edited != null) && (!edited.equals(""))) {
				String myValue = preference.getString("DEFAULT_SMS_TEXT");

				String myValueLower = myValue.toLowerCase();

				// A stored text without "urgent" (any case) is replaced by the default message,
				// and the flag is cleared so the next launch takes the default branch. For
				// example, "Call you later" is replaced and "URGENT: busy" is kept.
				if ((myValueLower != null) && (!myValueLower.contains("urgent"))) {
					myValue = ""
							+ getResources().getText(
									R.string.phone_in_silent1)
							+ getResources().getText(
									R.string.phone_in_silent2);

					preference.strictPutString("IS_SMS_EDITED_ON", "");
				}

				edtMessage.setText(myValue);
			} else {
				// Turns the stored 24-hour time into 12-hour form: 14 and 5 give " 2:05pm ", 12
				// stays 12 with pm, and 0 stays 0 with am.
				int hrs = preference.getInt("hourofday");
				int mins = preference.getInt("minute");
				String time = "";
				SmsManager smsManager = SmsManager.getDefault();
				String timezone = "am";
				if (hrs >= 12)
					timezone = "pm";
				if (hrs > 12)
					hrs -= 12;
				if (mins < 10)
					time = " " + hrs + ":0" + mins + timezone + " ";
				else
					time = " " + hrs + ":" + mins + timezone + " ";

				// The default is two string resources joined together; it is kept in defaultSms
				// for the comparison in the OK handler.
				defaultSms = ""
						+ getResources().getText(R.string.phone_in_silent1)
						+ getResources().getText(R.string.phone_in_silent2);
				edtMessage.setText(defaultSms);

			}

			// Tapping the field clears any error left by the empty-message check.
			edtMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edtMessage.setError(null);
				}
			});

			// Reset on every creation, so leaving the screen without pressing OK leaves sending
			// switched off.
			preference.strictPutString("SEND_SMS_ON", "no");
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					easyTracker.send("ui_action", "button_click", "on_click",
							null);

					Toast.makeText(context, R.string.ss_on, Toast.LENGTH_LONG)
							.show();
					easyTracker.send("ui_action", "button_click", "on_click",
							null);

					// A blank or whitespace-only text shows the to_ask_secret error and keeps the
					// screen open.
					String valueMessage = edtMessage.getText().toString();
					if ((valueMessage.trim() == null)
							|| (valueMessage.trim().equals(""))) {
						edtMessage.setError(getResources().getString(
								R.string.to_ask_secret));
					} else {
						// The flag is set only when no edited text existed at creation. It is
						// "yes" if the user changed the default and cleared otherwise. If onCreate
						// replaced a stored text lacking "urgent", edited is still non-empty here,
						// so the flag stays cleared.
						if ((edited == null) || (edited.equals(""))) {
							if ((defaultSms == null)
									|| (defaultSms.equals(valueMessage))) {
								preference.strictPutString("IS_SMS_EDITED_ON",
										"");
							} else {
								preference.strictPutString("IS_SMS_EDITED_ON",
										"yes");
							}
						}

						// Both values are written before finish() so they are stored by the time
						// the screen closes.
						preference.strictPutString("DEFAULT_SMS_TEXT",
								valueMessage);
						preference.strictPutString("SEND_SMS_ON", "yes");
						finish();
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context, R.string.ss_on1, Toast.LENGTH_LONG)
							.show();
					easyTracker.send("ui_action", "button_click",
							"off_click", null);
					preference.strictPutString("SEND_SMS_ON", "no");
					finish();
				}
			});
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	/**
	 * Hides the settings item on API 11 and later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shared_smart_silent, menu);
		// To Remove Preferences(settings icon) for 3.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			menu.findItem(R.id.action_settings).setVisible(false);
		return true;
	}

	/**
	 * Inflates the given layout into a full-screen, focusable PopupWindow, centred with the dialog
	 * animation; any earlier popup reference is overwritten without being dismissed.
	 */
	private void openMyPopup(int id) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(id, null);
		l_popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		l_popup.setAnimationStyle(android.R.style.Animation_Dialog);
		l_popup.showAtLocation(layout, Gravity.CENTER|Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Dismisses the most recently opened popup; it does nothing if none was opened.
	 */
	public void closeMyPopup(View view) {
		try {
			if (l_popup != null)
				l_popup.dismiss();
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	public void focusMyPopup(View view) {
	}

	/**
	 * The View parameter lets a layout bind this as an onClick handler; it opens
	 * smartsilent_popup.
	 */
	public void openSsmPopup(View view) {
		try {
			openMyPopup(R.layout.smartsilent_popup);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	/**
	 * The screen name and the sent view use the same string resource; activityStart is paired with
	 * activityStop in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			easyTracker.screen_name = getResources().getString(
					R.string.eltetor_smartsilent_helper_smartsilent_smartSilentModePopup).toString();
			easyTracker.sendView(getResources().getString(
					R.string.eltetor_smartsilent_helper_smartsilent_smartSilentModePopup).toString());
			EasyTracker.getInstance(this).activityStart(this);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	/**
	 * Finishes at once when "SILENTMODE_POPUP" is "no" in any case. If preference was never
	 * assigned, the resulting exception is caught and reported.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			String myValue = preference.getString("SILENTMODE_POPUP");
			if ((myValue != null)
					&& (myValue.equalsIgnoreCase("no")))
				finish();

			try {
				// Facebook activation failures are ignored; this is paired with deactivateApp in
				// onPause.
				AppEventsLogger.activateApp(this, AppGlobalProp.App_Id);
			} catch (Exception e) {
			}
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Logs a cancel event and then finishes through closeMyPopup1, which ignores its View
	 * argument, so null is passed.
	 */
	public void cancelThis(View view) {
		try {
			easyTracker.send("ui_action", "button_click",
					"SmartSilentModePopupConfirm_cancel_click", null);
			closeMyPopup1(null);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	public void closeMyPopup1(View view) {
		try {
			finish();
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}
}
