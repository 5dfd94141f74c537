/*
 * Shows the quotes_popup_smssent_alert layout, whose three button handlers each log their own
 * click event through EasyTracker and then finish the activity via closeMyPopup. onStart and
 * onStop bracket the visible period with activityStart and activityStop. Most methods catch
 * Throwable and report the error description through a tracker built from the application context.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.MyStrictMode;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;

public class QuotesSentPopUp extends Activity{

	/**
	 * Set near the end of onCreate; the click handlers send through it, so they rely on onCreate
	 * having reached that point.
	 */
	private EasyTracker easyTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try{
		MyStrictMode l_strict = new MyStrictMode();
		l_strict.enableStrictMode();
		super.onCreate(savedInstanceState);
		
		EasyTracker.getInstance(this);
		
		// setup and report an uncaught exception parser
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Only a default handler that is an ExceptionReporter gets the custom parser; any other
		// handler is left as it is.
		if (uncaughtExceptionHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
			
			exceptionReporter.toString();
			
			// From here on, uncaught crashes are described by AnalyticsExceptionParser, the same
			// parser the catch blocks use.
			exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
		}		
		
		setContentView(R.layout.quotes_popup_smssent_alert);
		
		try{
			easyTracker =  EasyTracker.getInstance(this);
		}catch(Exception Ex){}

		}catch(Throwable ex){
			// Builds a fresh tracker from the application context instead of using the field,
			// which is still null if the failure came before its assignment.
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}

	/**
	 * Public void with one View argument, the form an XML onClick handler needs; closeThisPopup,
	 * cancelThis and submitThis differ only in the event label they send.
	 */
	public void closeThisPopup(View v){
		try{
			easyTracker.send("ui_action", "button_click", "secrets_dont_want_close_image", null);

			// call method to close popup
			closeMyPopup(null);

		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}


	public void cancelThis(View v){
		try{
			easyTracker.send("ui_action", "button_click", "secrets_dont_want_cancel", null);

			// call method to close popup
			closeMyPopup(null);

		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}

	public void submitThis(View v){
		try{
			easyTracker.send("ui_action", "button_click", "smssent_ok", null);

			// call method to close popup
			closeMyPopup(null);
		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		try{
			EasyTracker.getInstance(this).activityStart(this);
		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}

	}

	@Override
	protected void onStop() {

		super.onStop();

		try{
			EasyTracker.getInstance(this).activityStop(this);
		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}

	/**
	 * The View argument is never read, which is why the handlers above can pass null.
	 */
	public void closeMyPopup(View v){
		try{
			finish();
		}catch(Throwable ex){
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex), false);
		}
	}

	/**
	 * Body left empty, so a click routed here does nothing.
	 */
	public void focusMyPopup(View v){
		// Nothing is here
	}
}
