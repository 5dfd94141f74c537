/*
 * Hosts one of two fragments in R.id.fragment_container and runs the paid-upgrade flow. onCreate
 * picks the fragment from MyApplication.SELECTED_TAB, and two tab buttons swap it and save the
 * choice. An upgrade click goes to pickUserAccount, and its result (request 1000) saves the
 * account name and calls subscriptionClick. The purchase result is routed through mHelper to
 * mPurchaseFinishedListener, and updatePaymentStatus then sets status 2 with a new expiry. onStart
 * rebuilds mHelper every time and, once setup finishes, rechecks expiry; onStop ends the
 * app-indexing view that onStart began. The static preferences and the MyApplication globals are
 * shared with the listeners, and most failures are sent to analytics through sendException.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.UserSurveyForm;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.quotes.DailyQuotesPopUpConfirm;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceFragment_Module;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.util.IabException;
import eltetor.smartsilent.util.IabHelper;
import eltetor.smartsilent.util.IabResult;
import eltetor.smartsilent.util.Inventory;
import eltetor.smartsilent.util.Purchase;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements ParentCloseListener so a hosted fragment can close this activity through
 * onParentClose and read getParentName.
 */
public class SmartSilent extends Activity implements SmartSilentFragment.ParentCloseListener {
	/**
	 * onStart and onStop build their app-indexing Action from these two URIs and the same title,
	 * so the end call matches the start call.
	 */
	static final Uri APP_URI = Uri
			.parse("android-app://eltetor.smartsilent/http/quietapp.example/");
	static final Uri WEB_URL = Uri.parse("http://quietapp.example/");
	private boolean appFirstLaunch = false;
	private EasyTracker easyTracker = null;
	private int smsCount = 0;
	/**
	 * Holds the position of this class's simple name in R.array.title_list, or -1 when the name is
	 * not listed.
	 */
	private int f_page_index = 0;
	String parentName = null;
	private boolean paidUser = false;
	/**
	 * Stays empty until onCreate builds it; it is appended to most analytics labels and is not
	 * rebuilt when a new account is picked.
	 */
	private String userTrackInfo = "";

	// *The follwing varibles are used for Bed Time*****
	private CustomButton btn_smart_silent, btn_sleep_peacefully;
	private View smart_silent_line, sleep_peacefully_line;
	boolean sleep_flag = true;
	// ************************************************
	private GoogleApiClient mClient;
	// in_app purchase - billing
	String SKU;
	// The helper object
	private IabHelper mHelper;
	/* Smart Silent db helper */
	SleepInPeaceGlobal sleepInPeaceGlobal;
	Context context;
	View pendingView;
	View view;
	Menu menu;

	Constants constants;

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		// Left empty, so an inventory query changes nothing here.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		}
	};

	/**
	 * Three outcomes: a failure other than already-owned is logged and returns early, leaving SKU
	 * unchanged; already-owned is treated like a purchase and upgrades the user; success calls
	 * updatePaymentStatus. Only the last two reach the SKU assignment.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				if (!result.isAlreadyOwned()) {
					easyTracker.send("ui_action", "payment_failure FOR " + userTrackInfo, "" + result.getResponse(), null);
					return;
				} else {
					updatePaymentStatus();
					// Writes the expiry that updatePaymentStatus has just stored, so the saved
					// value ends up the same.
					preferences.strictPutLong("PAYMENT_EXPIRY_TIME", MyApplication.PAYMENT_EXPIRY_TIME);
					easyTracker.send("ui_action", "AlreadyOwned By " + userTrackInfo, "" + result.getResponse(), null);
				}
			}

			else {
				updatePaymentStatus();
				easyTracker.send("ui_action", "payment_successfully_paid FOR " + userTrackInfo, "" + result.getResponse(), null);
			}
			SKU = purchase.getSku();

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};
	private Menu activityMenu;

	/**
	 * Keeps the menu in activityMenu so updatePaymentStatus and the expiry check in onStart can
	 * hide the upgrade item later. The item starts hidden when the status is already 2.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shared_smart_silent, menu);
		activityMenu = menu;
		if (MyApplication.USER_PAYMENT_STATUS == 2) {
			activityMenu.findItem(R.id.upgrade).setVisible(false);
		}
		return true;
	}

	/**
	 * Each handled item first starts its own action and then still returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.feedback_inn:

			Intent l_intent = new Intent(MyApplication.getMyContext(), UserSurveyForm.class);
			startActivity(l_intent);
			return super.onOptionsItemSelected(item);

		case R.id.change_alarm:

			// Request code 5 is matched in onActivityResult, which makes the picked tone the
			// default alarm sound. The null existing URI means no tone is preselected.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alarm Tone");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
			startActivityForResult(intent, 5);
			return super.onOptionsItemSelected(item);

		case R.id.upgrade:

			// Passes the field view on as the pending view. subscriptionClick, which finally
			// receives it, does not read its View argument.
			removeAdView(view);
			return super.onOptionsItemSelected(item);
			
		case R.id.quote_alert_menu:

			Intent in = new Intent(this, DailyQuotesPopUpConfirm.class);
			startActivity(in);
			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Order matters: the permit-all thread policy is set before super.onCreate.
	 * StrictMode.enableDefaults further down replaces it with detect-and-log policies, so the
	 * permit-all covers only the steps in between.
	 */
	@SuppressLint({ "NewApi" })
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			super.onCreate(savedInstanceState);

			EasyTracker.getInstance(this);

			easyTracker = EasyTracker.getInstance(this);

			constants = new Constants(this);

			/* Smart Silent */
			sleepInPeaceGlobal = new SleepInPeaceGlobal(this);

			// GoogleAnalyticsException start
			mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
			// When the default crash handler is an analytics ExceptionReporter, its parser is
			// swapped so crash reports use AnalyticsExceptionParser; any other handler is left
			// alone.
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
					.getDefaultUncaughtExceptionHandler();

			if (uncaughtExceptionHandler instanceof ExceptionReporter) {
				ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
				exceptionReporter.toString();
				// using your own custom parser.
				exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.enableDefaults();
			}

			setContentView(R.layout.smartsilent_activity);
			String[] l_titarr = getResources().getStringArray(R.array.title_list);

			String l_class = this.getClass().getSimpleName();
			f_page_index = Arrays.asList(l_titarr).indexOf(l_class);

			// preferences must exist before the reads below. strictmodePreference then assigns a
			// fresh instance to the same static field on another thread.
			preferences = new AppSharedPreference(this);
			strictmodePreference(this);
			context = this;
			Calendar.getInstance();

			String user_name = preferences.getString("s_user_name");
			// Defaults apply when a key is missing. With every default, userTrackInfo reads
			// "<name> | premium_smart_annual_199 | Time = 1.3.5 11:12", because the stored month
			// gets +1 added.
			int sleep_hour = preferences.getInt("hourofday", 11);
			int sleep_min = preferences.getInt("minute", 12);

			int date = preferences.getInt("SMART_SILENT_DATE", 5);
			int year = preferences.getInt("SMART_SILENT_YEAR", 1);
			int month = preferences.getInt("SMART_SILENT_MONTH", 2);
			userTrackInfo = user_name + " | " + "premium_smart_annual_199" + " | Time = " + year + "." + (month + 1) + "." + date
					+ " " + sleep_hour + ":" + sleep_min;

			// *****************************************************************

			/*
			 * The following four line of code is for bed time
			 */
			btn_smart_silent = (CustomButton) findViewById(R.id.btn_smart_silent);
			btn_sleep_peacefully = (CustomButton) findViewById(R.id.btn_sleep_peacefully);
			smart_silent_line = findViewById(R.id.smart_silent_line);
			sleep_peacefully_line = findViewById(R.id.sleep_peacefully_line);

			smart_silent_line.setVisibility(View.VISIBLE);
			/*
			 * End of code for bedtime
			 */

			if (MyApplication.SELECTED_TAB != null && MyApplication.SELECTED_TAB.equalsIgnoreCase("BED_TIME")) {

				sleep_peacefully_line.setVisibility(View.VISIBLE);
				smart_silent_line.setVisibility(View.GONE);

				FragmentManager sleepFragmentManager = getFragmentManager();
				FragmentTransaction sleepFragmentTransaction = sleepFragmentManager.beginTransaction();
				SleepInPeaceFragment_Module m_sleep_in_peace_fragment_module = new SleepInPeaceFragment_Module();
				sleepFragmentTransaction.replace(R.id.fragment_container, m_sleep_in_peace_fragment_module, null);
				sleepFragmentTransaction.commit();

			} else {

				sleep_peacefully_line.setVisibility(View.GONE);
				smart_silent_line.setVisibility(View.VISIBLE);
				
				FragmentTransaction smartFragmentTransaction = getFragmentManager().beginTransaction();
				SmartSilentFragment smartfragment = new SmartSilentFragment();
				smartFragmentTransaction.replace(R.id.fragment_container, smartfragment, null);
				smartFragmentTransaction.commit();
			}

			/*
			 * The following code is executed when the user clicks on Smart
			 * silent(Smart Silent) button
			 */
			btn_smart_silent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					sleep_peacefully_line.setVisibility(View.GONE);
					smart_silent_line.setVisibility(View.VISIBLE);
					MyApplication.SELECTED_TAB = "SMART_SILENT";
					preferences.strictPutString("SELECTED_TAB", "SMART_SILENT");
					FragmentManager smartFragmentManager = getFragmentManager();
					FragmentTransaction smartFragmentTransaction = smartFragmentManager.beginTransaction();
					SmartSilentFragment smartfragment = new SmartSilentFragment();
					smartFragmentTransaction.replace(R.id.fragment_container, smartfragment, null);
					smartFragmentTransaction.commit();

				}
			});

			// ***********************************************************************
			/*
			 * End of Smart Silent button
			 */

			// get time in millisecond
			Calendar mycal = Calendar.getInstance();
			Date myDate = mycal.getTime();
			long time = mycal.getTimeInMillis();

			/*
			 * The following code is executed when the user clicks on Sleep In
			 * peace(Bed Time) button
			 */
			btn_sleep_peacefully.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					sleep_peacefully_line.setVisibility(View.VISIBLE);
					smart_silent_line.setVisibility(View.GONE);
					MyApplication.SELECTED_TAB = "BED_TIME";
					preferences.strictPutString("SELECTED_TAB", "BED_TIME");

					FragmentManager sleepFragmentManager = getFragmentManager();
					FragmentTransaction sleepFragmentTransaction = sleepFragmentManager.beginTransaction();
					SleepInPeaceFragment_Module m_sleep_in_peace_fragment_module = new SleepInPeaceFragment_Module();
					sleepFragmentTransaction.replace(R.id.fragment_container, m_sleep_in_peace_fragment_module, null);
					sleepFragmentTransaction.commit();

				}

			});

		} catch (Throwable t) {
			// Any failure during setup is only reported, so the screen keeps whatever was built
			// before the throw, and views or listeners after that point may be missing.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}



	/**
	 * Sets the expiry to now plus one year and ten days, so a payment on 1 March expires on 11
	 * March of the next year. It then saves status 2. If the menu has not been created yet,
	 * findItem throws and the catch silently skips the logging, the pending flag, sendRequest and
	 * consumeItem1.
	 */
	private void updatePaymentStatus() {

		try {
			// Update expiry date
			Calendar myCal = new GregorianCalendar();
			myCal.add(Calendar.YEAR, 1);
			myCal.add(Calendar.DAY_OF_MONTH, 10);
			MyApplication.PAYMENT_EXPIRY_TIME = myCal.getTimeInMillis();

			preferences.strictPutLong("PAYMENT_EXPIRY_TIME", MyApplication.PAYMENT_EXPIRY_TIME);
			MyApplication.USER_PAYMENT_STATUS = 2;
			preferences.strictPutInt("USER_PAYMENT_STATUS", 2);
			activityMenu.findItem(R.id.upgrade).setVisible(false);

			easyTracker.send("ui_action", "USER_PAYMENT_STATUS updated to " + 2 + " FOR " + userTrackInfo, "", null);
			// Saves "payment_update_pending" as true before constants.sendRequest runs.
			preferences.putBoolean("payment_update_pending", true);
			constants.sendRequest();
			consumeItem1();
		} catch (Throwable t) {
		}

	}

	/**
	 * Builds the token "inapp:<package name>:<sku>" for the test SKU and asks mHelper to consume
	 * it. An IabException is ignored.
	 */
	public void consumeItem1() {

		String sku = "android.test.purchased";
		String token = "inapp:" + getPackageName() + ":" + sku;
		try {
			mHelper.consumeToken(token, sku);
		} catch (IabException e) {

		}
	}

	static String mEmail;

	/**
	 * Opens the account chooser for "com.google" accounts with nothing preselected;
	 * onActivityResult handles the result under request code 1000.
	 */
	private void pickUserAccount() {
		String[] accountTypes = new String[] { "com.google" };
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);

		startActivityForResult(intent, 1000);

	}

	/**
	 * buyClick, subscriptionClick and buyTest all use request code 10001 and
	 * mPurchaseFinishedListener. They need mHelper from onStart, and any throw, including a null
	 * mHelper, is only reported.
	 */
	public void buyClick(View v) {
		try {
			mHelper.launchPurchaseFlow(this, "dev.smsreminder.purchase", 10001, mPurchaseFinishedListener, "mypurchasetoken");
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void subscriptionClick(View v) {
		try {
			mHelper.launchSubscriptionPurchaseFlow(this, "premium_smart_annual_199", 10001, mPurchaseFinishedListener,
					"mysubscriptiontoken");
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void buyTest(View v) {
		try {
			mHelper.launchPurchaseFlow(this, "android.test.purchased", 10001, mPurchaseFinishedListener, "mypurchasetoken");
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void feedbackClick(View v) {
		try {

			easyTracker.send("ui_action", "feedback_click", "feedback_click", null);
			Intent l_intent = new Intent(MyApplication.getMyContext(), UserSurveyForm.class);
			startActivity(l_intent);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Logs its own event and then calls upgradeLater, which logs a second one.
	 */
	public void closeAdView(View v) {

		try {
			easyTracker.send("ui_action", "button_click", "reminder_popup_adview_upgrade_later", null);
			upgradeLater(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * removeAdView and upgradeInterstitialAd differ only in their log label; both go on to
	 * upgradeNow.
	 */
	public void removeAdView(View v) {
		try {
			easyTracker.send("ui_action", "Payment attempt by clicking Remove Ads BY " + userTrackInfo, "", null);
			upgradeNow(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void showInterstitialAd(View v) {

		try {
			easyTracker.send("ui_action", "button_click", "reminder_popup_interstitial_upgrade_later", null);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}

	}

	public void upgradeInterstitialAd(View v) {
		try {
			easyTracker.send("ui_action", "Payment attempt by clicking Upgrade BY " + userTrackInfo, "", null);
			upgradeNow(v);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void upgradeLater(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "reminder_popup_upgrade_later", null);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * pendingView is saved here; the chooser result arrives later in onActivityResult, which
	 * passes it to subscriptionClick.
	 */
	public void upgradeNow(View v) {
		try {
			easyTracker.send("ui_action", "SmartSilent_upgrade_now", MyApplication.USER_ID + "", null);
			pickUserAccount();
			pendingView = v;
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Routes results by request code: 5 sets the alarm tone, 1000 continues the upgrade, and every
	 * code other than 1000, including 5 and the purchase code 10001, is offered to mHelper.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (resultCode == RESULT_OK && requestCode == 5) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
			}
		}
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				try {
					// Always overwrites MyApplication.USER_NAME and the saved "s_user_name" with
					// the chosen account. userTrackInfo still carries the old name until the next
					// onCreate.
					mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					MyApplication.USER_NAME = mEmail;
					// always override the previous user name with the new one
					preferences.strictPutString("s_user_name", MyApplication.USER_NAME);
					easyTracker.send("ui_action", "Pick account BY " + userTrackInfo, "Picked account " + MyApplication.USER_NAME,
							null);
					try {
						easyTracker.send("app_action", "SmartSilent_pay_attempt_click", MyApplication.USER_ID + "", null);
						// Continues the upgrade only after an account was chosen; a cancelled
						// chooser skips this step.
						subscriptionClick(pendingView);

					} catch (Throwable t) {
						EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
						_easyTracker.sendException(
								new StandardExceptionParser(MyApplication.getMyContext(), null).getDescription(Thread
										.currentThread().getName(), t), false);
					}
				} catch (Throwable t) {

				}
			}
		} else {
			try {
				// handleActivityResult returns false for results it does not own, and those go to
				// the superclass. A throw here, such as a null mHelper, is swallowed.
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Sets the screen name first, then sends the view under the same string.
			EasyTracker.getInstance(this).activityStart(this);
			// Send a screen view.
			easyTracker.screen_name = getResources()
					.getString(R.string.eltetor_smartsilent_helper_smartsilent_smartSilent).toString();
			easyTracker.sendView(getResources().getString(R.string.eltetor_smartsilent_helper_smartsilent_smartSilent).toString());

			mClient.connect();
			String title = getResources().getString(R.string.home_smart_silent);
			Action viewAction = Action.newAction(Action.TYPE_VIEW,
					title, WEB_URL, APP_URI);
			AppIndex.AppIndexApi.start(mClient, viewAction);

			// Create new IabHelper.

			try {
				String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiXoXv6nAnnZXohf1AbsUysPLoLcBa0NvT+t0sjFOK5KOa9X9hiNRw4CQ60ZDcoxrxw2JLNCFt2qUAgM3zZVePjCmuR8z+nk0jksSInJYss3V10P7eW3NuipZx22hliYJ04Yq2E/vdMa2qqjsEYx9SozZRTwErCm7D/upHIIvDnM3TRvm96MbUIH9mFyapxRtqaKpy0yJfXoz3trvhOJvOcsLa762Xl9k8gBzyilZEhOm8RriZdgZSKB7Nf9I1IIds8SOWOAkGy0LLxxnbWZtlGcEG1vQWShJ5B2U1sELbo/a+3XR7nzcpRLJ6ycxrj4F4qvhqj6gOPhgjTc6OUp++wIDAQAB";

				// A new helper is built and set up on every onStart, so the purchase methods can
				// rely on mHelper only after the activity has started once.
				mHelper = new IabHelper(this, base64EncodedPublicKey);

				// IAB setup
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result) {

						// The check runs only when paidUser is true and the current time is past
						// the stored expiry.
						if (paidUser) {
							Calendar curCal = new GregorianCalendar();
							Date curDate = new Date(curCal.getTimeInMillis());
							Date expDate = new Date(MyApplication.PAYMENT_EXPIRY_TIME);
							if (curDate.after(expDate)) {
								int statusExpiry = 0;
								easyTracker.send("app_action", "Expiry verification start FOR " + userTrackInfo, "", null);
								try {
									// statusExpiry stays 0 when queryExpiry throws.
									statusExpiry = mHelper.queryExpiry();
								} catch (Throwable t) {
								}

								// Result 2 renews the expiry to a year and ten days from now and
								// hides the upgrade item. Result -1 marks the user free. Any other
								// value changes nothing locally.
								if (statusExpiry == 2) { // not expired so
																// extend validity
																// and inform server

									Calendar myCal = new GregorianCalendar();
									int year = 1;
									myCal.add(Calendar.YEAR, year);
									myCal.add(Calendar.DAY_OF_MONTH, 10);
									MyApplication.PAYMENT_EXPIRY_TIME = myCal.getTimeInMillis();
									preferences.strictPutLong("PAYMENT_EXPIRY_TIME", MyApplication.PAYMENT_EXPIRY_TIME);
									MyApplication.USER_PAYMENT_STATUS = 2;
									preferences.strictPutInt("USER_PAYMENT_STATUS", 2);
									activityMenu.findItem(R.id.upgrade).setVisible(false);

								} else if (statusExpiry == -1) { // expired so mark
																	// as free app and
																	// inform server
																	// later
									MyApplication.USER_PAYMENT_STATUS = -1;
									preferences.strictPutInt("USER_PAYMENT_STATUS", -1);
								}
								easyTracker.send("app_action", "Expiry verification done FOR " + userTrackInfo, statusExpiry + "",
										null);
								// The server is told only for a non-zero status, so a failed or
								// zero query sends no request.
								if (statusExpiry != 0) {
									constants.sendRequest();
								}
							}
						}

					}

				});
			} catch (Throwable t) {

			}

			try {
				EasyTracker.getInstance(this).activityStart(this);
			} catch (Exception x) {

			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/*
	 * Shared preference store used by this screen and its listeners
	 */

	public static AppSharedPreference preferences;

	/**
	 * Mirrors onStart: stops activity tracking, ends the indexing action with the same title and
	 * URIs, then disconnects mClient.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {

			EasyTracker.getInstance(this).activityStop(this);
			AppIndex.AppIndexApi.end(mClient, Action.newAction(Action.TYPE_VIEW,
					getResources().getString(R.string.home_smart_silent), WEB_URL, APP_URI));
			mClient.disconnect();

		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * Stores the first-use flag on a background thread
	 */
	public void strictmodePreference(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				preferences = new AppSharedPreference(context);
				preferences.strictPutBoolean("SmartSilentFua", true);
			}
		}).start();
	}

	/**
	 * Lets the hosted fragment close this activity.
	 */
	@Override
	public void onParentClose() {
		finish();
	}

	@Override
	public String getParentName() {
		// Always returns "0".
		parentName = "0";
		return parentName;
	}
}
