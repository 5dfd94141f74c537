/*
 * Shows a rate-the-app screen from the popup_settingrateapp layout and reports each step to
 * EasyTracker. onCreate has to run first, because it sets the easyTracker and preferences fields
 * that the button handlers use. A failure in onCreate is sent to the tracker as an exception
 * instead of crashing the screen. triggerRateFive records the click, sets the rate_now_launch flag
 * and opens the store page picked by getGooglePlayStoreUrl. triggerNotNow records its click and
 * finishes the activity. onStart and onStop send the screen view and tell the tracker when the
 * activity starts and stops.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.PopupWindow;

public class RateMyApp extends Activity {
	/**
	 * Static, so every onCreate replaces the instance that any code reading RateMyApp.preferences
	 * will see.
	 */
	public static AppSharedPreference preferences;
	private PopupWindow l_popup1;
	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup_settingrateapp);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			easyTracker = EasyTracker.getInstance(RateMyApp.this);
			preferences = new AppSharedPreference(this);
			// Touching outside this dialog-style screen does not close it, so it ends only through
			// its own handlers.
			this.setFinishOnTouchOutside(false);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Any exception, such as having no activity that can open the URL, is dropped and the screen
	 * stays open.
	 */
	public void triggerRateFive(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "rate_five_star_click", null);
			closeMyPopup1(v);
			preferences.strictPutBoolean("rate_now_launch", true);
			String myUrl = getGooglePlayStoreUrl();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));
		} catch (Exception e) {
		}

	}

	public void closeMyPopup1(View v) {
		if (l_popup1 != null)
			l_popup1.dismiss();
	}

	public void triggerNotNow(View v) {
		try {
			easyTracker.send("ui_action", "button_click", "rate_not_now_click", null);

			finish();
		} catch (Exception e) {
		}
	}

	private String getGooglePlayStoreUrl() {
		String l_rurl = null;
		String packageName = getPackageName();

		PackageManager p = getPackageManager();
		// prefer the market app when one is installed
		if (new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName))
				.resolveActivity(p) != null) {
			l_rurl = "market://details?id=" + packageName;
		} else {
			l_rurl = "https://play.google.com/store/apps/details?id=" + packageName;// google
																					// play
		}

		return l_rurl;
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// One string resource serves as both the stored screen name and the reported view
			// name.
			easyTracker.screen_name = getResources().getString(R.string.rateMyApp).toString();
			easyTracker.sendView(getResources().getString(R.string.rateMyApp).toString());
			EasyTracker.getInstance(this).activityStart(this);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
