/*
 * Shows, as a popup, the callers captured while silent mode was on. A global flag picks the list:
 * urgent callers, with a repeating notification timer, or incoming callers. For unpaid users it
 * also shows a banner or interstitial ad and offers an upgrade. onCreate builds a tracking string
 * and bumps a shared display counter. onStart chooses between the success layout and ads, then
 * creates the billing helper and rechecks expiry for paid users. onResume fills the list. Upgrade
 * buttons go upgradeNow → account picker (request 1000) → onActivityResult → subscriptionClick →
 * purchase listener → updatePaymentStatus. Every close path cancels the shared timer before
 * finishing.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.ServerUpdateService;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.util.IabException;
import eltetor.smartsilent.util.IabHelper;
import eltetor.smartsilent.util.IabResult;
import eltetor.smartsilent.util.Inventory;
import eltetor.smartsilent.util.Purchase;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.IncomingCallerCustomAdapter;
import eltetor.smartsilent.utility.IncomingCallerItem;
import eltetor.smartsilent.utility.NetworkAvailability;
import eltetor.smartsilent.utility.UrgentCallerCustomAdapter;
import eltetor.smartsilent.utility.UrgentCallerItem;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SmartSilentPopup extends Activity {
	private IabHelper mHelper;
	/**
	 * Static, so the picked account name outlives this activity instance; it is assigned only in
	 * onActivityResult.
	 */
	static String mEmail;
	/**
	 * Shared by timerTask, closeMyPopup, onBackPressed and onDestroy; each of them cancels and
	 * nulls it so at most one timer runs.
	 */
	Timer timer;
	List<UrgentCallerItem> urgentList;
	List<IncomingCallerItem> incomingList;
	ListView listView;
	UrgentCallerItem urgentCallerItem;
	IncomingCallerItem incomingCallerItem;
	SmartSilentGlobal smartSilentGlobal;
	CustomTextView txtExpireTime;
	private LinearLayout layoutSuccess;
	Constants constants;
	String urgentSmsListShow;

	private LinearLayout layoutAdView;
	private LinearLayout layoutInterstitialAd;
	CustomTextView txtUrgentCallerTitle;
	/**
	 * Assigned only at the end of the purchase listener, from the returned purchase.
	 */
	String SKU;
	/**
	 * Saved by upgradeNow so that onActivityResult can hand the same view to subscriptionClick
	 * once the account picker returns.
	 */
	View v1;

	private PublisherAdView mAdView;
	private PublisherInterstitialAd mPublisherInterstitialAd;

	private EasyTracker easyTracker = null;
	/**
	 * Analytics label sent by closeMyPopup; onResume overwrites it depending on which caller list
	 * is shown.
	 */
	String popup_ok_click = "Auto_sms/urgent popup_ok_click";
	/**
	 * Static and reassigned on every onCreate; the billing callbacks and onStart read it.
	 */
	public static AppSharedPreference preference;

	/**
	 * Private and set to true only in onStart when the payment status is 2; nothing in this class
	 * sets it back to false.
	 */
	private boolean paidUser = false;
	/**
	 * Appended to most analytics events so each event can be tied to the user and the popup's
	 * time; it is built once in onCreate.
	 */
	private String userTrackInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole setup is guarded; a failure is only reported to analytics, and the activity
		// keeps whatever fields were set before the throw.
		try {
			// Disable all limitations of strict mode
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			preference = new AppSharedPreference(this);

			easyTracker = EasyTracker.getInstance(this);

			setContentView(R.layout.smartsilent_urgent_caller_list_view);

			txtUrgentCallerTitle = (CustomTextView) findViewById(R.id.urgent_callers_title);
			layoutSuccess = (LinearLayout) findViewById(R.id.success_layout);
			layoutAdView = (LinearLayout) findViewById(R.id.AdView_layout);
			layoutInterstitialAd = (LinearLayout) findViewById(R.id.InterstitialAd_layout);
			smartSilentGlobal = new SmartSilentGlobal(this);
			constants = new Constants(this);
			setFinishOnTouchOutside(false);

			String user_name = preference.getString("s_user_name");
			int sleep_hour = preference.getInt("hourofday");
			int sleep_min = preference.getInt("minute");
			int date = preference.getInt("SMART_SILENT_DATE");
			int year = preference.getInt("SMART_SILENT_YEAR");
			int month = preference.getInt("SMART_SILENT_MONTH");

			// Month is zero-based, hence the +1, and hour and minute are not zero-padded, so month
			// 0, hour 22 and minute 7 appear as ".1." and "22:7".
			userTrackInfo = user_name + " | " + "premium_smart_annual_199"
					+ " | Time = " + year + "." + (month + 1) + "." + date
					+ " " + sleep_hour + ":" + sleep_min;
			// The count is shared across instances and drives the every-fourth-display choice in
			// onStart and cancelThis, so displays 4, 8 and 12 are interstitial candidates.
			MyApplication.popupDisplayCount = MyApplication.popupDisplayCount + 1;
			// Started here for both list modes; onResume restarts it for the urgent list, and
			// timerTask cancels any earlier timer first.
			timerTask();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	// detect the orientation
	private boolean isLandscape() {
		Display dsp = getWindowManager().getDefaultDisplay();
		Point pnt = new Point();
		dsp.getSize(pnt);
		// A square display counts as portrait, because width must be strictly larger than height.
		return pnt.x > pnt.y;
	}

	/**
	 * Chain closeAdView → upgradeLater → closeMyPopup, so one click sends three analytics events
	 * before the popup finishes.
	 */
	public void closeAdView(View v) {
		try {
			easyTracker.send("ui_action", "button_click",
					"reminder_popup_adview_upgrade_later", null);
			upgradeLater(v);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Logs the payment attempt with the tracking string, then enters the same account-pick flow as
	 * the upgrade buttons.
	 */
	public void removeAdView(View v) {
		try {
			easyTracker.send("ui_action",
					"Payment attempt by clicking Remove Ads BY "
							+ userTrackInfo, "", null);
			upgradeNow(v);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Despite the "upgrade later" label, this tries to show the interstitial;
	 * displayInterstitialAd closes the popup when no ad is ready.
	 */
	public void showInterstitialAd(View v) {
		try {
			easyTracker.send("ui_action", "button_click",
					"reminder_popup_interstitial_upgrade_later", null);
			displayInterstitialAd(v);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void upgradeInterstitialAd(View v) {
		try {
			easyTracker.send("ui_action",
					"Payment attempt by clicking Upgrade BY " + userTrackInfo,
					"", null);
			upgradeNow(v);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void upgradeLater(View v) {
		try {
			easyTracker.send("ui_action", "button_click",
					"reminder_popup_upgrade_later", null);
			closeMyPopup(v);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * The picker starts asynchronously, so v1 is assigned before its result can reach
	 * onActivityResult on the main thread.
	 */
	public void upgradeNow(View v) {
		try {
			easyTracker.send("ui_action", "alert_upgrade_now", ""
					+ MyApplication.USER_ID, null);
			pickUserAccount();
			v1 = v;
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// 1000 is the picker request from pickUserAccount; every other code, including purchase
		// request 10001, goes to the billing helper.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				try {
					// The picked name is stored in the global, in memory and in preferences, so
					// later popups build their tracking string from it.
					mEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					MyApplication.USER_NAME = mEmail;

					preference.strictPutString("s_user_name",
							MyApplication.USER_NAME);
					easyTracker.send("ui_action", "Pick account BY "
							+ userTrackInfo, "Picked account "
							+ MyApplication.USER_NAME, null);
					try {
						easyTracker.send("app_action",
								"alert_pay_attempt_click", ""
										+ MyApplication.USER_ID, null);
						// The purchase flow starts only after an account was picked with
						// RESULT_OK; a cancelled picker ends the upgrade silently.
						subscriptionClick(v1);
					} catch (Throwable e) {
						final EasyTracker _easyTracker = EasyTracker
								.getInstance(MyApplication.getMyContext());
						_easyTracker
								.sendException(new StandardExceptionParser(
										MyApplication.getMyContext(), null)
										.getDescription(Thread
												.currentThread().getName(), e),
										false);
					}
				} catch (Throwable e) {
					
				}
			}
		} else {
			// Pass on the activity result to the helper for handling
			try {
				// If onStart has not created the helper yet, the resulting exception is swallowed
				// and the result is dropped.
				if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
					// not handled, so handle it ourselves
					super.onActivityResult(requestCode, resultCode, intent);
				}
			} catch (Throwable e){
				//intentionally keep it empty
			}

		}
	}

	private void pickUserAccount() {
		
		  // Only Google accounts are offered, and the boolean false means no prompt is forced.
		  String[] accountTypes = new String[] { "com.google" };
		  Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
		  startActivityForResult(intent, 1000);
	}

	public void buyClick(View v) {
		try {
			// arbitrary but unique string used to check the owned item
			String payload = "mypurchasetoken";
			// Uses the same request code and listener as the subscription flow, so both purchase
			// types end in mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(this, "dev.smsreminder.purchase",
					10001, mPurchaseFinishedListener, payload);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void subscriptionClick(View v) {
		try {
			String payload = "mysubscriptiontoken";
			// The SKU matches the one written into userTrackInfo, so analytics and billing name
			// the same product.
			mHelper.launchSubscriptionPurchaseFlow(this, "premium_smart_annual_199", 10001,
					mPurchaseFinishedListener, payload);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	// Only for testing.
	public void buyTest(View v) {
		try {
			String payload = "mypurchasetoken";
			mHelper.launchPurchaseFlow(this, "android.test.purchased", 10001,
					mPurchaseFinishedListener, payload);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		// Its body is empty, so any inventory result is ignored.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// An "already owned" failure counts as a successful purchase; every other failure is
			// logged and returns before the purchase is read.
			if (result.isFailure()) {
				if (result.isAlreadyOwned()) {
					updatePaymentStatus();
					easyTracker
							.send("ui_action", "AlreadyOwned By "
									+ userTrackInfo, "" + result.getResponse(),
									null);
				} else {
					easyTracker.send("ui_action",
							"payment_failure FOR " + userTrackInfo, ""
									+ result.getResponse(), null);
					return;
				}
			} else {
				updatePaymentStatus();
				easyTracker.send("ui_action",
						"payment_successfully_paid FOR " + userTrackInfo, ""
								+ result.getResponse(), null);
			}

			// Reached only on success or already-owned, after updatePaymentStatus has called
			// finish; finish does not stop this method, so the SKU is still stored.
			SKU = purchase.getSku();
		}
	};
	
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		// Its body is empty, so any consumption result is ignored.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};

	private void updatePaymentStatus() {
		// Time is set as 1 year + 10 days for purchase
		try {
			// Adds one year, then ten days, from now; a purchase on day 25 of a 30-day month
			// therefore expires on day 5 of that month's successor a year later.
			Calendar myCal = new GregorianCalendar();
			myCal.add(Calendar.YEAR, 1);
			myCal.add(Calendar.DAY_OF_MONTH, 10);
			MyApplication.PAYMENT_EXPIRY_TIME = myCal.getTimeInMillis();

			preference.strictPutLong("PAYMENT_EXPIRY_TIME",
					MyApplication.PAYMENT_EXPIRY_TIME);
			// Status 2 is the value onStart treats as paid, so the next popup sets paidUser and
			// skips ads.
			MyApplication.USER_PAYMENT_STATUS = 2;
			preference.strictPutInt("USER_PAYMENT_STATUS",
					MyApplication.USER_PAYMENT_STATUS);
			easyTracker.send("ui_action",
					"USER_PAYMENT_STATUS updated to 2 FOR " + userTrackInfo,
					"", null);
			// Marks that the server still has to learn of the new status; constants.sendRequest is
			// called right after to push it.
			preference.putBoolean("payment_update_pending", true);
			constants.sendRequest();
			consumeItem1();
			// Finishing here closes the popup directly, without the rate-my-app step that
			// closeMyPopup runs.
			finishThisAlert();
		} catch (Throwable e) {

		}
	}

	private void finishThisAlert() {
		finish();
	}

	public void consumeItem1() {
		String ITEM_SKU = "android.test.purchased";
		// The token has the form "inapp:<package name>:android.test.purchased", the same ID as
		// ITEM_SKU.
		String token = "inapp:" + getPackageName() + ":"
				+ "android.test.purchased";
		try {
			mHelper.consumeToken(token, ITEM_SKU);
		} catch (IabException e) {
			// A failed consumption also closes the popup; updatePaymentStatus then calls finish a
			// second time.
			finishThisAlert();
		}
	}

	public void cancelThis(View v) {
		try {
			easyTracker.send("ui_action", "button_click",
					"sleepinpeace_popup_close_click", null);
			// Paid users always just close; for unpaid users a display count of 8 tries the
			// interstitial and a count of 9 closes directly.
			if (paidUser) {
				closeMyPopup(null);
			} else if (MyApplication.popupDisplayCount % 4 == 0) {
				displayInterstitialAd(null);
			} else {
				closeMyPopup(null);
			}
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void displayInterstitialAd(View v) {
		try {
			// When the ad is shown, the popup stays open until the ad's onAdClosed listener calls
			// closeMyPopup.
			if(mPublisherInterstitialAd!=null && mPublisherInterstitialAd.isLoaded()) {
				mPublisherInterstitialAd.show();
			} else {
				closeMyPopup(null);
			}
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public void timerTask() {

		// Cancelling first means repeated calls, from onCreate and then onResume, never leave two
		// timers running.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// Every minute, notify while this popup is on top; otherwise stop the task
		timer.schedule(new TimerTask() {
			public void run() {
				// Runs on the timer's background thread and checks only the topmost task's top
				// activity.
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;

				// The match is a substring test on the class name, so any top activity whose name
				// contains this text keeps the notifications going.
				if (cn != null && cn.getClassName().contains("SmartSilentPopup")) {
					Constants.notify(SmartSilentPopup.this);
					Log.v("dsdsdsdsdsadd", "******SmartSilentPopup*******");
				} else {
					// Only this task is cancelled: the timer field belongs to the main thread.
					cancel();
					Log.v("dsdsdsdsdsadd", "******Timer killed*******");
				}

			}

		}, 0L, 60 * 1000L);
	}

	public void closeMyPopup(View v) {
		try {
			// The timer is stopped before finishing so no notification fires after the popup is
			// gone.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			easyTracker.send("ui_action", "button_click", popup_ok_click, null);
			// Uses the decision that onStart made through calculateRateMyAppOrPromotionApp, so
			// onStart must have run first.
			constants.displayRateMyAppOrPromotionApp();
			finish();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Its body is empty, so any view wired to it does nothing.
	 */
	public void focusMyPopup(View v) {

	}

	// End-time text for txt_expire_time; SleepInPeacePopup overrides it for Bed Time.
	protected String getBuildTime() {
		return smartSilentGlobal.getBuildTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// ---------- List View --------------
			listView = (ListView) findViewById(R.id.urgent_caller_list_view);

			// Read once here; it later decides whether the end-time label is shown.
			String strOn = MyApplication.IS_SMART_SILENT_ON;
			urgentSmsListShow = MyApplication.URGENT_SMS_LIST_SHOW;
			// Case-insensitive "yes" selects the urgent list; null or any other value falls back
			// to the incoming list.
			if (urgentSmsListShow != null
					&& urgentSmsListShow.equalsIgnoreCase("yes")) {
				popup_ok_click = "urgent_popup_ok_click";
				// Only the urgent mode restarts the timer on every resume; the incoming mode
				// relies on the one started in onCreate.
				timerTask();
				int callerListSize = AppGlobalProp.urgentContactNumbers.size();
				// The title is plural only for two or more callers; zero or one caller gets the
				// singular text.
				if (callerListSize > 1)
					txtUrgentCallerTitle.setText(getResources().getString(
							R.string.urgent_call1));
				else
					txtUrgentCallerTitle.setText(getResources().getString(
							R.string.urgent_call));

				List<UrgentCallerItem> templist = new ArrayList<UrgentCallerItem>();
				urgentList = new ArrayList<UrgentCallerItem>();

				for (int i_count = 0; i_count < callerListSize; i_count++) {
					UrgentCallerItem newitem = AppGlobalProp.urgentContactNumbers
							.get(i_count);

					String tempNumber = newitem.getPhoneNumber();

					// Get contact name on the number
					String name = "";
					name = Constants.getContactName(getApplicationContext(),
							tempNumber);

					String names = "";
					// A null or empty contact lookup falls back to the raw number, so each row
					// always has a display name.
					if (name != null && name.length() > 0) {
						names = name;
					} else {
						names = tempNumber;
					}
					urgentCallerItem = new UrgentCallerItem();
					urgentCallerItem.setUserName(names);
					urgentCallerItem.setPhoneNumber(tempNumber);
					templist.add(urgentCallerItem);

					// templist grows in step with the loop, so get(i_count) returns the item just
					// added and both lists hold the same objects.
					urgentList.add(templist.get(i_count));
				}

				// The label carries the count, so three callers send
				// "smart_silent_callers_displayed_3" with value 3.
				easyTracker.send("app_action", "display_callers",
						"smart_silent_callers_displayed_" + callerListSize,
						callerListSize);

				UrgentCallerCustomAdapter adapter = new UrgentCallerCustomAdapter(SmartSilentPopup.this,
						R.layout.smartsilent_urgent_caller_list_item, urgentList);

				listView.setAdapter(adapter);
			} else {
				popup_ok_click = "Auto_sms_popup_ok_click";
				int callerListSize = AppGlobalProp.incomingContactNumbers
						.size();

				txtUrgentCallerTitle.setText(getResources().getString(
						R.string.incoming_call));

				List<IncomingCallerItem> incomingTemplist = new ArrayList<IncomingCallerItem>();
				incomingList = new ArrayList<IncomingCallerItem>();

				for (int i_count = 0; i_count < callerListSize; i_count++) {
					IncomingCallerItem newitem = AppGlobalProp.incomingContactNumbers
							.get(i_count);

					String tempNumber = newitem.getPhoneNumber();

					// Get contact name on the number
					String name = "";
					name = Constants.getContactName(getApplicationContext(),
							tempNumber);

					String names = "";
					if (name != null && name.length() > 0) {
						names = name;
					} else {
						names = tempNumber;
					}
					incomingCallerItem = new IncomingCallerItem();
					incomingCallerItem.setUserName(names);
					incomingCallerItem.setPhoneNumber(tempNumber);
					incomingTemplist.add(incomingCallerItem);
					// Same in-step indexing as the urgent branch; the list is rebuilt from the
					// global on every resume, so it shows the latest callers.
					incomingList.add(incomingTemplist.get(i_count));
				}
				easyTracker.send("app_action", "display_callers",
						"smart_silent_callers_displayed_" + callerListSize,
						callerListSize);
				IncomingCallerCustomAdapter adapter = new IncomingCallerCustomAdapter(
						SmartSilentPopup.this,
						R.layout.smartsilent_incoming_caller_list_item,
						incomingList);
				listView.setAdapter(adapter);
			}

			// The end time from getBuildTime is shown only when the smart-silent flag is not
			// "yes".
			if (strOn == null || !strOn.equalsIgnoreCase("yes")) {
				txtExpireTime = (CustomTextView) findViewById(R.id.txt_expire_time);
				String buildTime = getBuildTime();
				txtExpireTime.setText(buildTime);
				txtExpireTime.setVisibility(View.VISIBLE);
			}

			// mAdView exists only after onStart chose the banner path, hence the null check.
			if (mAdView != null)
				mAdView.resume();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	public void onBackPressed() {
		// super already finishes the activity; the timer still has to be cancelled because it is
		// not tied to the activity lifecycle.
		super.onBackPressed();
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			finish();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			easyTracker.screen_name = getResources()
							.getString(
									R.string.eltetor_smartsilent_helper_smartsilent_smartSilentPopup)
							.toString();
			easyTracker
					.sendView(getResources()
							.getString(
									R.string.eltetor_smartsilent_helper_smartsilent_smartSilentPopup)
							.toString());
			int visitCount = preference.getInt("s_visit_count");
			String is_smart_silent_on = MyApplication.IS_SMART_SILENT_ON;

			// Must run before any close path, because closeMyPopup shows the result computed here.
			constants.calculateRateMyAppOrPromotionApp();
			// Without a network, and likewise when smart silent is on, only the success layout
			// appears and no ad is requested.
			if (!NetworkAvailability.checkStatus(this)) {
				layoutSuccess.setVisibility(View.VISIBLE);
			} else if (is_smart_silent_on != null
					&& is_smart_silent_on.equalsIgnoreCase("yes")) {
				layoutSuccess.setVisibility(View.VISIBLE);
			} else {
				String app_promotion_ready = preference.getString(
						"app_promotion_ready", "");
				// Ads appear only after the eighth visit, so a visit count of 8 qualifies and 7
				// does not, and only while no promotion is ready.
				if (visitCount > 7 && !app_promotion_ready.equalsIgnoreCase("yes")) {
					
					layoutSuccess.setVisibility(View.GONE);
					int l_user_paid = MyApplication.USER_PAYMENT_STATUS;

					if (l_user_paid == 2) {
						paidUser = true;
					}

					// The returned value is not used.
					preference.getLong("payment_expiry_time", 0L);

					if (paidUser) {
						layoutSuccess.setVisibility(View.VISIBLE);
					} else {
						// Status 0 means the payment state is unknown, so ServerUpdateService is
						// started to fetch it; a status of -1 skips this.
						if (l_user_paid == 0) {
							try {
								Intent l_int = new Intent(this,
										ServerUpdateService.class);
								startService(l_int);
								easyTracker.send("app_action",
										"Payment status not available  FOR "
												+ userTrackInfo, "", null);
							} catch (Exception e) {

							}
						}

						try {
							preference.putInt("s_popup_display_count",
									MyApplication.popupDisplayCount);

							// The interstitial is used on every fourth display in portrait only;
							// landscape always takes the banner path.
							if (MyApplication.popupDisplayCount % 4 == 0
									&& !isLandscape()) {
								layoutInterstitialAd
										.setVisibility(View.VISIBLE);
								mPublisherInterstitialAd = new PublisherInterstitialAd(this);
								mPublisherInterstitialAd
										.setAdUnitId(getString(R.string.smart_interstitial_ad_unit_id)+"");
								mPublisherInterstitialAd.setAdListener(new AdListener() {
									@Override
									public void onAdLoaded() {
										easyTracker.send(
												"app_action",
												"Interstitial_Ad is Loaded FOR "
														+ userTrackInfo,
												"Interstitial_Ad_loaded", null);
									}

									@Override
									public void onAdClosed() {
										easyTracker
												.send("app_action",
														"Interstitial_Ad is Closed FOR "
																+ userTrackInfo,
														"Interstitial_Ad_close_click",
														null);
										// Closing the interstitial also closes the popup, which
										// completes the cancelThis and displayInterstitialAd path.
										closeMyPopup(null);
									}

									@Override
									public void onAdFailedToLoad(int errorcode) {
										easyTracker
												.send("app_action",
														"Interstitial_Ad is Not Loaded FOR "
																+ userTrackInfo,
														"Interstitial_Ad_not_loaded",
														null);
									}
								});

								PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
										.build();

								// Start loading the interstitial ad in the
								// background.
								mPublisherInterstitialAd.loadAd(adRequest);
							} else {
								layoutAdView.setVisibility(View.VISIBLE);
								mAdView = (PublisherAdView) findViewById(R.id.ad_view);

								// Landscape gets the fixed BANNER size, portrait the SMART_BANNER
								// that fits the screen width.
								if (isLandscape())
									mAdView.setAdSizes(AdSize.BANNER);
								else
									mAdView.setAdSizes(AdSize.SMART_BANNER);

								mAdView.setAdListener(new AdListener() {
									@Override
									public void onAdLoaded() {
										easyTracker.send("app_action",
												"Banner_Ad is Loaded FOR "
														+ userTrackInfo,
												"Banner_Ad_loaded", null);
									}

									@Override
									public void onAdClosed() {
										easyTracker
												.send("app_action",
														"Banner_Ad is Closed FOR "
																+ userTrackInfo,
														"Banner_Ad_close_click",
														null);
										closeMyPopup(null);
									}

									@Override
									public void onAdFailedToLoad(int errorcode) {
										// A failed banner load gets one retry through
										// reTryBannerAdOnFailed; a failed interstitial is only
										// logged.
										reTryBannerAdOnFailed();
									}
								});

								PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
										.build();
								mAdView.loadAd(adRequest);
							}
						} catch (Exception e) {

						}
					}

				} else {
					layoutSuccess.setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable e) {
			final EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(e), false);
			// Returning here also skips the billing setup and the analytics activityStart below.
			return;
		}
		
		try {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			// A new helper is created on every onStart; onDestroy disposes of it.
			mHelper = new IabHelper(this, base64EncodedPublicKey);
			
			mHelper.startSetup(new
					IabHelper.OnIabSetupFinishedListener() {
						
						public void onIabSetupFinished(
								IabResult result) {
							// Expiry is rechecked only for users that onStart marked as paid.
							if (paidUser) {
								Calendar curCal = new GregorianCalendar();
								Date curDate = new Date(curCal.getTimeInMillis());										
								Date expDate = new Date(MyApplication.PAYMENT_EXPIRY_TIME);
								
								// A stored expiry one minute in the past makes curDate after
								// expDate and starts the query; a future expiry skips all of this.
								if (curDate.after(expDate)) {
									int statusExpiry = 0;
									easyTracker.send("app_action", "Expiry verification start FOR "+userTrackInfo, "", null);										
									try {
										// A throw leaves statusExpiry at 0, which changes nothing
										// and skips the server update.
										statusExpiry = mHelper.queryExpiry();
									} catch (Throwable e) {
										
									}
									
									// 2 renews the stored expiry by one year plus ten days, the
									// same rule as updatePaymentStatus; -1 marks the user expired.
									if (statusExpiry == 2) {
										Calendar myCal = new GregorianCalendar();
										myCal.add(Calendar.YEAR, 1);
										myCal.add(Calendar.DAY_OF_MONTH, 10);            		
										MyApplication.PAYMENT_EXPIRY_TIME = myCal.getTimeInMillis();
										preference.strictPutLong("PAYMENT_EXPIRY_TIME", MyApplication.PAYMENT_EXPIRY_TIME);
										MyApplication.USER_PAYMENT_STATUS = 2;
										preference.strictPutInt("USER_PAYMENT_STATUS",MyApplication.USER_PAYMENT_STATUS);
									} else if (statusExpiry == -1) {
										MyApplication.USER_PAYMENT_STATUS = -1;
										preference.strictPutInt("USER_PAYMENT_STATUS",MyApplication.USER_PAYMENT_STATUS);
									}
										
									// Updating the status to the server- Start
									easyTracker.send("app_action",
											"Expiry verification done FOR "
													+ userTrackInfo, ""
													+ statusExpiry, null);
									// Only a changed status, 2 or -1, is sent to the server.
									if (statusExpiry != 0) {
										constants.sendRequest();
										// Updating the status to the server- End
									}
								} 
							}
							
						}
					});
						
		} catch(Throwable t) {
			
		}

		try {
			try {
				// Paired with activityStop in onStop; the inner catch drops a failed start without
				// reporting it.
				EasyTracker.getInstance(this).activityStart(this);
			} catch (Exception e) {

			}
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	private void reTryBannerAdOnFailed() {
		// The flag allows one retry per activity instance, and the retry always uses the fixed
		// BANNER size whatever the orientation.
		if(reTryAdRequest) {
			reTryAdRequest = false;
			mAdView = null;
			mAdView = (PublisherAdView) findViewById(R.id.ad_view);
			mAdView.setAdSizes(AdSize.BANNER);
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}
	
	/**
	 * Starts true and is cleared by the first retry, so a second load failure leaves the banner
	 * empty.
	 */
	private boolean reTryAdRequest = true;
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Stop Google analytics
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
	
	
	@Override
	protected void onPause() {
		try {
			// Pausing the banner first matches the mAdView.resume() call in onResume.
			if (mAdView != null)
				mAdView.pause();
			super.onPause();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onDestroy() {
		// Release the billing helper
		try {
			// The helper is released and nulled first, in its own guard, so a failure here cannot
			// stop the ad and timer cleanup below.
			if(mHelper!=null) mHelper.dispose();
			mHelper = null;
		} catch(Throwable e) {
			
		}
		
		try {
			if (mAdView != null)
				mAdView.destroy();
			super.onDestroy();
			// The timer is cancelled here too, because it would otherwise outlive the destroyed
			// activity.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			finish();
		} catch (Throwable t) {
			final EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
