/*
 * Shows the day's inspirational quote in a title-less popup and lets the user share it through a
 * system chooser or post it to their Facebook feed. onCreate picks the quote with setQuote, which
 * moves a persisted index forward once per calendar day and falls back to a built-in string when
 * the store returns nothing. The Facebook path runs checkFbLogin, then login if needed, then
 * postQuoteMsg, then a publish-permission request if needed, then postToFb. The two session
 * callbacks pick the chain up again after each asynchronous step. The static
 * MyApplication.QUOTE_SHARE_CLICKED flag blocks repeat posts and is reset in onStop, onBackPressed
 * and when a post completes.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.MyStrictMode;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AlertMngr;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.analytics.ExceptionReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailyQuotesPopUp extends Activity {

	boolean alert;
	AppSharedPreference f_pref;
	CustomTextView f_quote;
	/**
	 * Quote text as shown once onCreate has run setQuote. The Facebook share builds its message
	 * from this copy, while shareIt rereads the view.
	 */
	String f_quotegot;

	private RelativeLayout f_facebook;
	private RelativeLayout f_myshare;

	/**
	 * Drives login: when f_loginmode is set, it resumes checkFbLogin after the session changes
	 * state. It is attached in onStart and removed in onStop.
	 */
	private Session.StatusCallback statusCallBack = new SessionStatusCallBack();
	/**
	 * Used only for the publish-permission request, to resume posting once permissions change.
	 */
	private Session.StatusCallback publishPermCallBack = new PublishPermCallBack();
	/**
	 * Set by checkFbLogin before login starts, so the next error-free session callback goes on to
	 * posting instead of only refreshing.
	 */
	private boolean f_loginmode = false;
	/**
	 * Message that postToFb posts. It stays null until the share button builds it.
	 */
	private String f_sharequote = null;
	/**
	 * Appended to tracker event names in setQuote, so it must be built before setQuote runs.
	 */
	private String userTrackInfo = "";
	private EasyTracker easyTracker = null;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void enableStrictDefaults() {
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
	}

	protected void onCreate(Bundle savedInstanceState) {
		try {

			// used for the system tray dates
			GregorianCalendar l_grecal = new GregorianCalendar();
			Date l_curodate = l_grecal.getTime();
			SimpleDateFormat l_dtfr2 = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
			l_dtfr2.format(l_curodate);

			// Strict mode is set up before super.onCreate so that it covers the rest of the setup.
			MyStrictMode l_strict = new MyStrictMode();
			l_strict.enableStrictMode();
			enableStrictDefaults();

			super.onCreate(savedInstanceState);

			EasyTracker.getInstance(this);

			// When the default crash handler is the analytics ExceptionReporter, its parser is
			// swapped so uncaught crashes are described by AnalyticsExceptionParser.
			final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (uncaughtExceptionHandler instanceof ExceptionReporter) {
				final ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;

				// Make changes to the ExceptionParser
				exceptionReporter.toString();
				exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());

			}

			// Window features must be requested before setContentView. The popup also stays open
			// when the user touches outside it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setFinishOnTouchOutside(false);

			setContentView(R.layout.quotes_popup);

			// Intent filter
			IntentFilter filter = new IntentFilter();
			filter.addAction("close_1001");
			registerReceiver(receiver, filter);

			try {
				easyTracker = EasyTracker.getInstance(this);
			} catch (Exception e) {
			}

			f_pref = new AppSharedPreference(this);
			f_quote = (CustomTextView) findViewById(R.id.app_alerts_text);

			Calendar calendar = Calendar.getInstance();
			int cur_hour = calendar.get(Calendar.HOUR_OF_DAY);
			int cur_min = calendar.get(Calendar.MINUTE);
			int date = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String user_name = f_pref.getString("s_user_name");

			// Calendar months are 0-based, hence the +1. Minutes are not padded, so five past nine
			// reads "9:5".
			userTrackInfo = user_name + " | Time = " + year + "." + (month + 1) + "." + date + " " + cur_hour + ":" + cur_min;
			setQuote();
			alert = false;
			// Read after setQuote, so it holds the chosen quote, or the layout text if setQuote
			// failed early.
			f_quotegot = f_quote.getText().toString();

			// Quotes facebook
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

			// Reuses the process-wide active session; otherwise it restores one saved by
			// onSaveInstanceState or creates a new one. A session that loaded a cached token is
			// opened for read at once.
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(this, null, statusCallBack, savedInstanceState);
				}

				if (session == null) {
					session = new Session(this);
				}

				Session.setActiveSession(session);
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(this).setCallback(statusCallBack));
				}
			}
			updateFbPopup();

			f_facebook = (RelativeLayout) findViewById(R.id.facebook_icon);
			f_facebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Share guard: only a "no" value lets a click through, and it is set to
						// "yes" at once. Repeat taps then do nothing until onStop, onBackPressed
						// or the post's completion resets it. A null value also blocks the click.
						if (MyApplication.QUOTE_SHARE_CLICKED != null && MyApplication.QUOTE_SHARE_CLICKED.equalsIgnoreCase("no")) {
							// Share quotation
							easyTracker.send("ui_action", "button_click", "daily_quotes_fb_share", null);
							MyApplication.QUOTE_SHARE_CLICKED = "yes";
							String quote = f_quotegot;
							if (quote != null) {
								// The quote is followed by a line break and a promotional line
								// before posting.
								f_sharequote = quote + " " + "\r\n" + "I am using www.quotes-app.example APP";
								checkFbLogin();
							}
						}
					} catch (Exception e) {
					}
				}
			});

			f_myshare = (RelativeLayout) findViewById(R.id.share_icon);
			f_myshare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						easyTracker.send("ui_action", "button_click", "daily_quotes_all_share", null);
						shareIt();
					} catch (Exception e) {
					}
				}
			});

			TextView l_cbtv = (TextView) findViewById(R.id.id_alert_text);
			l_cbtv.setText("" + getString(R.string.but_pop_quotes));

			// set the custom layer - quotes
			try {
				// The opt-out layer and its separator appear only while the preference flag is on
				// and the stored quote index is at most 2. For example, an index of 3 keeps them
				// hidden.
				int l_int_count = f_pref.getInt("quote_i");
				if (f_pref.getBoolean("default_layer_quotealert") && l_int_count <= 2) {

					RelativeLayout l_layer = (RelativeLayout) findViewById(R.id.id_alert_check);
					l_layer.setVisibility(View.VISIBLE);

					View l_view = findViewById(R.id.add_rem_sep);
					l_view.setVisibility(View.VISIBLE);

				}
			} catch (Exception e) {
			}

		} catch (Throwable t) {
			// Any setup failure is reported through the application context's tracker rather than
			// this activity's, which may not exist yet.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);

		}
	}

	// quotation sharing
	private void shareIt() {

		String s = getString(R.string.app_name) + " - " + getString(R.string.alert_day_quote);

		// Rereads the current view text, so it shares what is on screen. The subject is left empty
		// and the same promotional line as the Facebook path is appended.
		String l_message = f_quote.getText().toString();
		String l_subject = "";
		l_message = l_message + " " + "\r\n" + "I am using www.quotes-app.example APP";

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, l_subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, l_message);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	public void setQuote() {

		try {

			// Starts from the persisted index; any value below 1, e.g. -3, becomes 0.
			MyApplication.quotes_i = f_pref.getInt("quote_i");
			if (MyApplication.quotes_i < 1) {
				MyApplication.quotes_i = 0;
			}

			// used for the system tray dates
			GregorianCalendar l_grecal = new GregorianCalendar();
			Date l_curodate = l_grecal.getTime();
			SimpleDateFormat l_dtfr2 = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
			// Today as yyyy-MM-dd in a fixed US locale, so the stored and current strings compare
			// the same way whatever the device language.
			String l_this_alert = l_dtfr2.format(l_curodate);

			// advance the quote index once per day
			if (f_pref.checkContains("last_quote_date")) {
				String last_quote_alert = f_pref.getString("last_quote_date");
				if (!l_this_alert.equals(last_quote_alert)) {
					MyApplication.quotes_i++;
					f_pref.putString("last_quote_date", l_this_alert);
				}
			} else {
				f_pref.putString("last_quote_date", l_this_alert);
				MyApplication.quotes_i++;
			}

			// A null or empty result triggers one identical refetch. If that is also empty, the
			// built-in default string is used and the fallback is tracked; otherwise the
			// successful retry is tracked with the quote.
			String strQuote = InspirationalQuoteStore.getQuoteDB(this, MyApplication.quotes_i);
			if (strQuote == null || strQuote.equalsIgnoreCase("")) {
				// retry once
				strQuote = InspirationalQuoteStore.getQuoteDB(this, MyApplication.quotes_i);

				if (strQuote == null || strQuote.equalsIgnoreCase("")) {
					easyTracker.send("app_action", "set_default_quote" + " FOR " + userTrackInfo, null, null);
					strQuote = getResources().getString(R.string.default_quotes);
				} else {
					easyTracker.send("app_action", "quote_fetch_retried_successfully" + " FOR " + userTrackInfo, strQuote, null);
				}
			}

			// The chosen quote goes to the view, the static MyApplication.TODAY_QUOTES and the
			// "TODAY_QUOTES" preference. An exception above skips all three and leaves the layout
			// text.
			f_quote.setText(strQuote);
			MyApplication.TODAY_QUOTES = strQuote;
			f_pref.strictPutString("TODAY_QUOTES", strQuote);
		} catch (Exception e) {
		}
	}

	/**
	 * Both opt-out handlers log the same event and hand off to checkBoxConfirm;
	 * enableAlertCheckBox also ticks the box first.
	 */
	public void stopThisAlert(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_checkbox", null);
			checkBoxConfirm(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void checkBoxConfirm(View v) {
		try {
			// Closes this popup first, so it is gone when DailyQuotesPopUpConfirm opens.
			closeMyPopup(null);

			Intent in = new Intent(this, DailyQuotesPopUpConfirm.class);
			startActivity(in);

		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void enableAlertCheckBox(View v) {
		try {
			CheckBox bcheck = (CheckBox) findViewById(R.id.id_alert_cbox);
			bcheck.setChecked(true);
			easyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_checkbox", null);
			checkBoxConfirm(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void addNewReminder(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "daily_quotes_addnewreminder", null);
			// Closes the popup, then starts the reminder screen in a new task with CLEAR_TOP. The
			// "popup_to_reminder" extra marks where it was opened from.
			closeMyPopup(null);
			Intent l_int = new Intent(this, CalendarContract.Reminders.class);
			l_int.putExtra("popup_to_reminder", "yes");
			l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(l_int);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void closeThisPopup(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "daily_quotes_close_image", null);
			closeMyPopup(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void closeThisLayer(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "daily_quotes_close_button", null);
			closeMyPopup(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void closeMyPopup(View v) {

		try {
			// Cancels notification 1001 before finishing, so the tray entry goes away with the
			// popup. The close handlers, back key, home item and close broadcast all end here.
			AlertMngr l_alert = new AlertMngr();
			l_alert.cancelAlertNotification(this, 1001);
			finish();
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void focusMyPopup(View v) {
		try {
			// Reloads the persisted index, closes this instance and starts a new one, whose
			// onCreate runs setQuote again.
			MyApplication.quotes_i = f_pref.getInt("quote_i");
			// Inspiration/quotes content
			easyTracker.send("ui_action", "button_click", "daily_quotes_content", null);
			closeMyPopup(null);
			Intent in = new Intent(this, DailyQuotesPopUp.class);
			startActivity(in);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void doNothing(View v) {

	}

	@Override
	protected void onStart() {
		super.onStart();

		try {

			// Sends the screen view, then attaches statusCallBack so session changes while the
			// popup is visible reach this activity.
			easyTracker.screen_name = getResources().getString(R.string.com_sleeppeacefully_helper_quotes_dailyQuotesPopUp).toString();
			easyTracker.sendView(getResources().getString(R.string.com_sleeppeacefully_helper_quotes_dailyQuotesPopUp).toString());

			Session session = Session.getActiveSession();

			if (session != null) {
				session.addCallback(statusCallBack);
			}

			try {
				EasyTracker.getInstance(this).activityStart(this);
			} catch (Exception e) {

			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			// Resets the share guard so the next visit can share again, and detaches the session
			// callback added in onStart.
			MyApplication.QUOTE_SHARE_CLICKED = "no";
			Session session = Session.getActiveSession();
			if (session != null) {
				session.removeCallback(statusCallBack);
			}

			try {
				EasyTracker.getInstance(this).activityStop(this);
			} catch (Exception e) {

			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onResume() {
		try {
			if (!alert) {
				alert = true;
			}
			super.onResume();

			// Reports app activation to the Facebook app-events logger with the app id.
			AppEventsLogger.activateApp(this, AppGlobalProp.App_Id);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	protected void onDestroy() {
		try {
			super.onDestroy();
			// Pairs with registerReceiver in onCreate.
			unregisterReceiver(receiver);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void onBackPressed() {
		try {
			// Back closes the popup the same way the close buttons do, and also resets the share
			// guard.
			closeMyPopup(null);
			MyApplication.QUOTE_SHARE_CLICKED = "no";
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	// Called when you click the upper action bar i/p
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		// The home item closes the popup before the default handling runs.
		case android.R.id.home:
			closeMyPopup(null);
			ret = super.onOptionsItemSelected(item);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	public void finish() {
		super.finish();
	}

	// Closes the popup when the "close_1001" broadcast arrives
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// extract our message from intent
			String msg_for_me = intent.getAction();
			// Any broadcast with this action closes the popup and clears its notification.
			if (msg_for_me.equals("close_1001")) {
				closeMyPopup(null);
			}
		}
	};

	// QUOTES - FACEBOOK LOGIN
	private void updateFbPopup() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.isOpened();
		}
	}

	/**
	 * Resumes posting after login. The first error-free callback after checkFbLogin set
	 * f_loginmode clears the flag and checks again: it posts if the session is now open, or starts
	 * login again otherwise. Callbacks carrying an exception are ignored.
	 */
	private class SessionStatusCallBack implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception == null) {
				if (f_loginmode) {
					f_loginmode = false;
					checkFbLogin();

				} else {
					updateFbPopup();
				}
			}
		}
	}

	/**
	 * Fires after the publish-permission request. postQuoteMsg checks the permission again before
	 * posting.
	 */
	private class PublishPermCallBack implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception == null) {
				postQuoteMsg();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			// Forwards login and permission dialog results to the active session so it can finish
			// the pending request.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// Saved so that onCreate can restore the session after the activity is recreated.
			Session session = Session.getActiveSession();
			if (session != null) {
				Session.saveSession(session, outState);
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Builds a new session and opens it for read only if it loaded a cached token or login UI is
	 * allowed. Otherwise it returns null and leaves the active session unchanged. onClickLogin
	 * passes true, so there the new session always opens and becomes active.
	 */
	private static Session openMyActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(callback);

		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	/**
	 * Posts at once when the session is open. Otherwise it sets login mode and starts login, and
	 * SessionStatusCallBack comes back here afterward.
	 */
	private void checkFbLogin() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			postQuoteMsg();
		} else {
			f_loginmode = true;
			onClickLogin();
		}
	}

	/**
	 * Posting needs "publish_actions". Without it, a permission request is made and
	 * PublishPermCallBack comes back here.
	 */
	private void postQuoteMsg() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (hasPublishPermission())
				postToFb();
			else
				checkPublishPermission();
		}
	}

	private void postToFb() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Bundle l_params = new Bundle();
			l_params.putString("message", f_sharequote);
			// Posts f_sharequote as the message to the user's feed. On completion it re-arms the
			// share guard, and shows the toast when the post succeeded.
			Request request = new Request(Session.getActiveSession(), "/me/feed", l_params, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (response.getError() == null)
						Toast.makeText(DailyQuotesPopUp.this, R.string.Posted_Successfully, Toast.LENGTH_SHORT).show();
					MyApplication.QUOTE_SHARE_CLICKED = "no";
				}
			});
			// Runs asynchronously, so the share guard stays "yes" until onCompleted runs.
			request.executeAsync();
		}
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// True only with an active session whose granted permissions include "publish_actions".
		return session != null && session.getPermissions().contains("publish_actions");
	}

	private void checkPublishPermission() {
		Session session = Session.getActiveSession();
		// Requests publish permission only on an open session that lacks it; otherwise it does
		// nothing.
		if (session != null && !hasPublishPermission() && session.isOpened()) {
			Session.NewPermissionsRequest permRequest = new Session.NewPermissionsRequest(this, "publish_actions").setCallback(publishPermCallBack);
			session.requestNewPublishPermissions(permRequest);
		}
	}

	public void onClickLogin() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// A session that is neither open nor closed is opened in place. An open or closed one
			// is replaced by a new session via openMyActiveSession.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallBack));
			} else {
				openMyActiveSession(this, true, statusCallBack);
			}
		}
	}

}
