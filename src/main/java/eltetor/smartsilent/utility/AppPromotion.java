/*
 * Popup activity that promotes another app whose package id and text come from preferences. setID
 * loads the promoted id and shows the text. Once the display count has reached its maximum, it
 * also retires the app into "completed_apps", clears the current app and starts
 * ServerUpdateService. The OK button opens the app's store page and the other button just closes;
 * both log an analytics event. Lifecycle errors are reported as analytics exceptions instead of
 * crashing the activity.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.ServerUpdateService;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AppPromotion extends Activity {

	CustomTextView txtAppsText;
	/**
	 * Package id of the promoted app; empty means nothing has been loaded yet, which onResume
	 * checks before retrying.
	 */
	String id = "";

	public static AppSharedPreference preferences;

	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup_app_promotion);
			easyTracker = EasyTracker.getInstance(this);
			preferences = new AppSharedPreference(this);
			this.setFinishOnTouchOutside(false);
			txtAppsText = (CustomTextView) findViewById(R.id.txt_apps_text);
			setID();
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	private void setID() {
		id = preferences.getString("current_promoted_app", "");
		// With no promoted app stored there is nothing to show, so the activity finishes.
		if (!id.equalsIgnoreCase("")) {
			String apps_text = preferences.getString("current_promoted_app_text", "");
			id = preferences.getString("current_promoted_app");
			txtAppsText.setText(apps_text);

			// A missing maximum reads as -1, which is below any count from 0 up, so such an app is
			// retired on its first load.
			int maxDisplayCount = preferences.getInt("max_display_count", -1);
			int currentDisplayCount = preferences.getInt("current_display_count", 0);
			
			// Example: a maximum of 3 and a count of 3 retire the app, and completed "a~b" becomes
			// "a~b~" plus the id. The id field keeps its value, so this popup can still open the
			// store page. These writes run on background threads and may land after later reads.
			if(maxDisplayCount<=currentDisplayCount)
			{
				// if current_display_count = max_display_count move promoted app into completed apps and reset counters and ids
				String completed_apps = preferences.getString("completed_apps", "");
				String current_promoted_app = preferences.getString("current_promoted_app", "");
				completed_apps = completed_apps +"~"+ current_promoted_app;
				preferences.strictPutString("completed_apps", completed_apps);
				preferences.strictPutInt("current_display_count", 0);
				preferences.strictPutString("current_promoted_app", "");
				// Start the server update service.
				
				Intent l_int = new Intent(AppPromotion.this, ServerUpdateService.class);
				startService(l_int);
				
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Reloads only when no id was set, so the retire step in setID doesn't run again on
			// every resume.
			if (id.equalsIgnoreCase("")) 
			{
				setID();
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	public void triggerRateFive(View v) {
		try {
			String current_promoted_app = preferences.getString("current_promoted_app","");
			int current_display_count = preferences.getInt("current_display_count",0);
			
			easyTracker.send("ui_action",
					"app_promotion_ok_click",
					current_display_count+" "+"current_promoted_app "+current_promoted_app,
					null);

			String myUrl = getGooglePlayStoreUrl();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));

			finish();
		} catch (Exception e) {
		}
	}

	public void closeMyPopup1(View v) {
	}

	public void triggerNotNow(View v) {
		try {
			easyTracker.send(
					"ui_action",
					"button_click",
					"promotion_not_now_click",
					null);
			
			finish();
		} catch (Exception e) {
		}
	}

	private String getGooglePlayStoreUrl() {
		PackageManager packageManager = getPackageManager();
		// Prefers the market: scheme when some installed activity can handle it, else falls back
		// to the play.google.com web page; both forms end in the same id.
		Uri marketUri = Uri.parse("market://details?id=" + id);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		String l_rurl;
		if (marketIntent.resolveActivity(packageManager) != null) {
			l_rurl = "market://details?id=" + id;
		} else {
			l_rurl = "https://play.google.com/store/apps/details?id=" + id;
		}
		return l_rurl;
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Uses the tracker set in onCreate; if onCreate failed before that, the null tracker
			// throws here and the catch reports it.
			easyTracker.screen_name = getResources()
					.getString(R.string.appPromotion).toString();
			easyTracker.sendView(getResources()
					.getString(R.string.appPromotion).toString());
			EasyTracker.getInstance(this).activityStart(this);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
	}
}
