/*
 * Hosts the smartsilent_fragment_view layout and serves as the
 * SmartSilentFragmentTimer.ParentCloseListener for it. onParentClose and the layout-bound
 * callFinish both finish the activity, and getParentName identifies this host as "1". onStart and
 * onStop report the screen view and activity start/stop to EasyTracker. Caught Throwables are sent
 * as non-fatal exceptions through the application context's tracker.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;

public class SmartSilentModePopupConfirm extends Activity implements SmartSilentFragmentTimer.ParentCloseListener{
	/**
	 * Null until getParentName is first called; after that it is "1".
	 */
	String parentName = null;
	private EasyTracker easyTracker = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.smartsilent_fragment_view);
			
			// permitAll stops StrictMode from flagging disk or network work on this thread from
			// here on.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			easyTracker = EasyTracker.getInstance(this);
			
			// If Google Analytics' ExceptionReporter is the default handler, it is given
			// AnalyticsExceptionParser for crash descriptions.
			Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (myHandler instanceof ExceptionReporter) {
			    ExceptionReporter reporter = (ExceptionReporter)myHandler;
			    reporter.toString();
			    reporter.setExceptionParser(new AnalyticsExceptionParser());    
			}
		}
		catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}
	
	/**
	 * Invoked through the listener interface; it closes this host activity.
	 */
	@Override
	public void onParentClose() {
		finish();
	}

	/**
	 * Returns "1" on every call and stores it in parentName as well.
	 */
	@Override
	public String getParentName() {
		parentName = "1"; 
		return parentName;
	}
	
	/**
	 * The View parameter lets the layout bind this as an onClick handler.
	 */
	public void callFinish(View view)
	{
		try{ 
			finish();
			
		}catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}	

	/**
	 * Uses easyTracker from onCreate; if that setup failed, easyTracker is null, and the resulting
	 * exception is caught and reported.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try
		{
			easyTracker.screen_name = getResources().getString(R.string.eltetor_smartsilent_helper_smartsilent_smartSilentModePopupConfirm).toString();
			easyTracker.sendView(getResources().getString(R.string.eltetor_smartsilent_helper_smartsilent_smartSilentModePopupConfirm).toString());
			EasyTracker.getInstance(this).activityStart(this);
		}
		catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}
	}

	/**
	 * Pairs with activityStart in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try
		{
			EasyTracker.getInstance(this).activityStop(this);
		}
		catch (Throwable t) {
			EasyTracker tracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser;
			parser = new AnalyticsExceptionParser();
			String myException = parser.getDescription(t);
			tracker.sendException(myException, false);
		}		
	}	
}
