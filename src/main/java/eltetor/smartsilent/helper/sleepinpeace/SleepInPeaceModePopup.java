/*
 * Activity shown as a dialog where the user edits the SMS text that the call receiver sends to
 * missed callers. onCreate fills the text field from either the sleep_sms_text resource or the
 * saved SLEEP_DEFAULT_SMS_TEXT, depending on the SLEEP_SMS_EDITED_ON flag. OK rejects blank input,
 * keeps that flag in step with whether the text differs from the default, saves the text and
 * finishes. The remaining methods report lifecycle and clicks to analytics, close early when
 * SILENTMODE_POPUP is "no", and can open a separate full-screen PopupWindow.
 */
package eltetor.smartsilent.helper.sleepinpeace;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

public class SleepInPeaceModePopup extends Activity {
	/** The l_popup. */
	private PopupWindow l_popup;
	
	Context context;

	CustomButton  btnOk = null,btnCancel=null ;
	private EasyTracker easyTracker = null;

	EditText edtMessage;
	String defaultSms,edited;

	/**
	 * Static and assigned in onCreate; onResume and the OK handler read it, so they rely on
	 * onCreate having run first.
	 */
	public static AppSharedPreference preference;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			easyTracker = EasyTracker.getInstance(this);
			EasyTracker.getInstance(this);

			java.lang.Thread.UncaughtExceptionHandler defaultHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
			// When the default uncaught-exception handler is the Google Analytics
			// ExceptionReporter, its parser is swapped so crash reports are described by
			// AnalyticsExceptionParser.
			if (defaultHandler instanceof ExceptionReporter)
			{
				ExceptionReporter reporter = (ExceptionReporter) defaultHandler;
				reporter.toString();
				reporter.setExceptionParser(new AnalyticsExceptionParser());
			}


			// On API 9 and up this replaces the permit-all thread policy set above with the
			// platform's recommended StrictMode defaults.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				StrictMode.enableDefaults();
			
			// Touches outside the dialog-style window do not close it, so only OK, Cancel or the
			// lifecycle checks end it.
			setFinishOnTouchOutside(false);	

			setContentView(R.layout.sleepinpeace_mode_popup);

			preference = new AppSharedPreference(this);
			preference.strictPutBoolean("SmartSilentFua", true);

			context = this;

			btnOk = (CustomButton) findViewById(R.id.btn_ok);
			btnCancel = (CustomButton) findViewById(R.id.btn_cancel);
			edtMessage = (EditText)findViewById(R.id.edt_message);
			// An empty or missing flag means the user has not saved a custom text, so the default
			// is shown.
			edited = preference.getString("SLEEP_SMS_EDITED_ON","");

			if(edited==null||edited.equals(""))
			{
				int hr=preference.getInt("hourofday");
				int min=preference.getInt("minute");

				SmsManager smsManager = SmsManager.getDefault();

				String ampm="am";
				if(hr>=12){
					ampm="pm";
				}
				if(hr>12){
					hr=hr-12;
				}

				defaultSms=" "+hr+":"+min+ampm+" ";
				
				if(min<10){
					defaultSms=" "+hr+":0"+min+ampm+" ";
				}
				
				// Same resource the call receiver falls back on when no text is saved, so an
				// untouched popup and an absent preference send the same message.
				defaultSms=getResources().getString(R.string.sleep_sms_text);
				edtMessage.setText(defaultSms);
				
			} else{
				// saved sms text
				String currentMessage=preference.getString("SLEEP_DEFAULT_SMS_TEXT","");
				
				String currentMessageLower = currentMessage.toLowerCase();
						
			// A saved text without "urgent" (in any case) is replaced by the default, so the text
			// sent to callers keeps the word the SMS receiver looks for. The flag is cleared at
			// once (stored, and as OK reads it), but the replacement text is saved only if the
			// user presses OK.
			if(currentMessageLower!=null &&!currentMessageLower.contains("urgent")){
				// without the urgent keyword, fall back to the default text
				currentMessage=defaultSms=getResources().getString(R.string.sleep_sms_text);
				preference.strictPutString("SLEEP_SMS_EDITED_ON","");
				edited="";
			}
									
				edtMessage.setText(currentMessage);
			}

			// Clicking the field clears the error set by the OK validation.
			edtMessage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {

					edtMessage.setError(null);
				}
			});

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					easyTracker.send("ui_action", "button_click", "SleepInPeaceModePopup_on_click", null);

					String currentMessage=edtMessage.getText().toString();

					// Whitespace-only input counts as empty and leaves the activity open with an
					// error on the field.
					if(currentMessage.trim()==null ||currentMessage.trim().equals("")){
						edtMessage.setError(getResources().getString(R.string.to_ask_secret));
					} else{
						// The flag is decided only when the text started as the default: an
						// unchanged default stores "", any edit stores "yes", so the next opening
						// shows the saved text. When the flag was already "yes", it is left as
						// stored.
						if((edited==null||edited.equals(""))){
							if(defaultSms!=null&&!defaultSms.equals(currentMessage)){
								// if not equal as well then set SLEEP_SMS_EDITED_ON
								preference.strictPutString("SLEEP_SMS_EDITED_ON","yes");
							} else{
								preference.strictPutString("SLEEP_SMS_EDITED_ON","");	
							}
						}
							
					// Saved untrimmed under the key the call receiver reads when it sends the
					// sleep SMS.
					preference.strictPutString("SLEEP_DEFAULT_SMS_TEXT", currentMessage);


					finish();
					}
				}
			});


			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					easyTracker.send("ui_action", "button_click", "SleepInPeaceModePopup_cancel_click", null);

					finish();
				}
			});




		} 
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}
	}  




	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		// Inflates the shared menu and hides its settings item on API 11 and up.
		getMenuInflater().inflate(R.menu.shared_sleep_silent, menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{ 
			MenuItem mnu1 = menu.findItem(R.id.action_settings); 
			mnu1.setVisible(false); 
		} 
		return true;
	}

	/**
	 * Open my popup.
	 * 
	 * @param lid1 the lid1
	 */
	private void openMyPopup(int lid1) {

		/** Create a View for the popup window. */
		View l_layout = getLayoutInflater().inflate(lid1, null);

		/** Create a new PopupWindow object. */
		l_popup = new PopupWindow(l_layout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);

		/** Set the popup animation style */
		l_popup.setAnimationStyle(android.R.style.Animation_Dialog);

		/** Show at center of screen */
		l_popup.showAtLocation(l_layout, Gravity.CENTER, 0, 0);
	}

	/**
	 * Close my popup.
	 * 
	 * @param v the v
	 */
	public void closeMyPopup(View v) {

		/** onClick for close button. */
		if (l_popup != null)
			l_popup.dismiss();

	}

	/**
	 * Focus my popup.
	 * 
	 * @param v the v
	 */
	public void focusMyPopup(View v) {
	}

	/**
	 * Open ssm popup.
	 * 
	 * @param v the v
	 */
	public void openSsmPopup(View v) {

		try
		{

			openMyPopup(R.layout.sleepinpeace_popup);
		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try
		{

			// Names the screen before sending the view hit; a failure in activityStart is ignored,
			// while other errors are reported.
			easyTracker.screen_name=getResources().getString(R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceModePopup).toString();
			easyTracker.sendView(getResources().getString(
					R.string.com_sleeppeacefully_helper_sleepinpeace_sleepInPeaceModePopup));

			try
			{
				EasyTracker.getInstance(this).activityStart(this);
			}
			catch (Exception e)
			{
			}
		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try
		{
			// Pairs with activityStart in onStart.
			EasyTracker.getInstance(this).activityStop(this);
		}
		catch (Exception e)
		{
		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}
	}


	


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			// A stored "no" closes the activity as soon as it resumes; any other value or a
			// missing key keeps it open.
			String str_SILENTMODE_POPUP = preference.getString("SILENTMODE_POPUP");
			if((str_SILENTMODE_POPUP!=null) &&(str_SILENTMODE_POPUP.equalsIgnoreCase("no")))
				finish();


			//Activate facebook app tracking
			try
			{
				// Pairs with deactivateApp in onPause; a failure here is ignored.
				AppEventsLogger.activateApp(this, AppGlobalProp.App_Id);
			}
			catch (Exception e)
			{

			}

		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		super.onPause();
		try
		{
			/**facebook app tracking*/
			AppEventsLogger.deactivateApp(this);
		}
		catch (Exception e)
		{

		}

	}




	/**
	 * Click cancel Popup
	 * 
	 * @param v the v
	 */
	public void cancelThis(View v)
	{
		try
		{
			// Logs the cancel click, then finishes the whole activity through closeMyPopup1, not
			// only the PopupWindow.
			easyTracker.send("ui_action", "button_click", "SmartSilentModePopupConfirm_cancel_click", null);
			closeMyPopup1(null);
		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}

	}

	/**
	 * Close my popup.
	 * 
	 * @param v the v
	 */
	public void closeMyPopup1(View v) 
	{
		try
		{

			// Ends the activity itself; a PopupWindow opened by openMyPopup is closed separately
			// by closeMyPopup.
			finish(); 
		}	
		catch (Exception e)
		{
		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			_easyTracker.sendException(parser.getDescription(t) , false);
		}
	}
}
