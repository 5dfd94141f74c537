/*
 * An Activity that collects a feedback form (name, email or phone, feedback text, and a hidden
 * mobile field) and posts it to the app server. submitUserData reads and trims the visible fields
 * and stops with a toast on the first empty one. Otherwise it starts MySurvey, which shows a
 * progress popup and posts the feedback with common device parameters on a background thread.
 * MySurvey then shows either a no-network popup, from which retrySubmission or connectWireless can
 * be used, or the success layer. The fd_* and l_version fields are written by submitUserData on
 * the UI thread before the task starts and read by doInBackground. Lifecycle hooks report the
 * screen and activity start/stop to EasyTracker and app activation to the events logger.
 */
package eltetor.smartsilent;

import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.StandardExceptionParser;

import java.net.URLEncoder;
import java.util.UUID;

public class UserSurveyForm extends Activity {
	CustomEditText custom_text_obj1;
	CustomEditText custom_text_obj2;
	CustomEditText custom_text_obj3;
	CustomEditText custom_text_obj4;

	@SuppressLint({ "NewApi", "ServiceCast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MyStrictMode is enabled before super.onCreate; on API 10 and above permitStrictMode is
		// called afterwards, and the same object records the page trail at the end.
		MyStrictMode l_strict = new MyStrictMode();
		l_strict.enableStrictMode();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_survey_form_activity);
		easyTracker = EasyTracker.getInstance(this);
		// A Throwable anywhere in this block is swallowed, so a failed view lookup leaves the
		// later fields without listeners.
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
				l_strict.permitStrictMode();
			}

			custom_text_obj1 = (CustomEditText)findViewById(R.id.fd_name);
		    // Makes the field focusable on touch and performs a click for accessibility; returning
		    // false lets the normal touch handling still run.
		    custom_text_obj1.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            v.setFocusable(true);
		            v.setFocusableInTouchMode(true);
		            v.performClick();
		            return false;
		        }
		    });

		    // The hint is cleared while the field has focus and restored from its string resource
		    // when focus leaves; the other three fields follow the same pattern.
		    custom_text_obj1.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	custom_text_obj1.setHint("");
		        }  else {
		        	custom_text_obj1.setHint(getString(R.string.fd_name));
		        }
		    }
		    });

			custom_text_obj2 = (CustomEditText)findViewById(R.id.fd_email);
		    custom_text_obj2.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            v.setFocusable(true);
		            v.setFocusableInTouchMode(true);
		            v.performClick();
		            return false;
		        }
		    });

		    custom_text_obj2.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	custom_text_obj2.setHint("");
		        }  else {
		        	custom_text_obj2.setHint(getString(R.string.email_phone));
		        }
		    }
		    });

			custom_text_obj3 = (CustomEditText)findViewById(R.id.fd_like);
		    custom_text_obj3.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            v.setFocusable(true);
		            v.setFocusableInTouchMode(true);
		            v.performClick();
		            return false;
		        }
		    });

		    custom_text_obj3.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	custom_text_obj3.setHint("");
		        }  else {
		        	custom_text_obj3.setHint(getString(R.string.fd_quest));
		        }
		    }
		    });
		    
		    custom_text_obj4 = (CustomEditText)findViewById(R.id.fd_mobile);
		    custom_text_obj4.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            v.setFocusable(true);
		            v.setFocusableInTouchMode(true);
		            v.performClick();
		            return false;
		        }
		    });
		    
		    custom_text_obj4.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	custom_text_obj4.setHint("");
		        }  else {
		        	custom_text_obj4.setHint(getString(R.string.fd_mobile));
		        }
		    }
		    });

			// PHONE_EMAIL is read without effect on the form.
			if(MyApplication.PHONE_EMAIL != null){
				if(MyApplication.PHONE_EMAIL.equals("No google account")){
				}
			} 
			
			if(MyApplication.PHONE_MOBILE != null && !MyApplication.PHONE_MOBILE.equals("Number not available")){
				custom_text_obj4.setText(MyApplication.PHONE_MOBILE);
			}

			// The mobile field may be prefilled from MyApplication but is hidden, and
			// submitUserData does not read its text.
			custom_text_obj4.setVisibility(View.GONE);
			
		} catch (Throwable e) {

		}
		// Runs outside the try, so the page is tracked even if view setup failed; l_vpages keeps
		// the whole trail for trimming on submit.
		l_strict.trackVisitedPages(getClass().getSimpleName());
		l_vpages = l_strict.getAllVisitedPages();

	}
	
	/**
	 * Returns to SmartSilent with CLEAR_TOP so it reuses an existing instance, then finishes this
	 * form.
	 */
	@Override
	public void onBackPressed() {
		Intent l_int = new Intent(this,SmartSilent.class);
		l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(l_int);
		finish();
	}
	
	/**
	 * Holds only the latest popup; opening another replaces the reference, so closeMyPopup
	 * dismisses just the newest one.
	 */
	private PopupWindow l_popup;
	private void openMyPopup(int lid1) {
		LayoutInflater inflater = getLayoutInflater();
        View l_layout = inflater.inflate(lid1, null);
        // Full-screen and focusable, so the popup takes input until dismissed.
        l_popup = new PopupWindow(l_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        l_popup.setAnimationStyle(android.R.style.Animation_Dialog);
        l_popup.showAtLocation(l_layout, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Takes a View so it can serve as a click handler, and is null-safe so onPostExecute can call
	 * it with null.
	 */
	public void closeMyPopup(View v) {
		if(l_popup != null){
			l_popup.dismiss();
		}
	}
	
	public void focusMyPopup(View v) {
	}
	
	private String l_vpages = "";
	private EasyTracker easyTracker = null;
	
	/**
	 * Written by submitUserData and read by MySurvey.doInBackground on the worker thread.
	 */
	private String l_version = "";
	private String fd_name  = "";
	private String fd_email  = "";
	private String fd_your  = "";
	
	public void submitUserData(View v){
		try {
			// If the package lookup fails, l_version keeps its previous value, "" on the first
			// submit.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			l_version = pInfo.versionName;
		} catch (Throwable e) {
		}
		TextView l_tv = (TextView) findViewById(R.id.fd_name);
		fd_name = (l_tv.getText().toString()).trim();
		
		l_tv = (TextView) findViewById(R.id.fd_email);
		fd_email = (l_tv.getText().toString()).trim();
		l_tv = (TextView) findViewById(R.id.fd_like);
		fd_your = (l_tv.getText().toString()).trim();
		l_tv = (TextView) findViewById(R.id.fd_mobile);
		
		// Checks run in order of name, email, then feedback, and stop at the first empty one; only
		// the name and email fields get focus back.
		if(fd_name != null && !fd_name.equals("")){
		} else {
			l_tv = (TextView) findViewById(R.id.fd_name);
			l_tv.requestFocus();
			Toast.makeText(this,R.string.wc_alert_name,Toast.LENGTH_LONG).show();
			return;
		}
		if((fd_email != null && !fd_email.equals(""))){
			
		} else {
			l_tv = (TextView) findViewById(R.id.fd_email);
			l_tv.requestFocus();
			Toast.makeText(this,R.string.wc_alert_email,Toast.LENGTH_LONG).show();
			return;
		}
		if(fd_your != null && !fd_your.equals("")){
			
		} else {
			Toast.makeText(this,R.string.fd_quest_error,Toast.LENGTH_LONG).show();
			return;
		}
		
		String l_insid = MyApplication.PHONE_INSTALLATION_ID;
		String l_imeino = MyApplication.PHONE_IMEI_NO;
		String l_emailid = MyApplication.PHONE_EMAIL;
		if(MyApplication.PHONE_EMAIL != null){
			if(MyApplication.PHONE_EMAIL.equals("No google account")){
				l_emailid = "";
			}
		} 
		
		// Keep only the most recent part of the visited pages trail
		if(l_vpages.length()>3500){
			// Example: a 4000-character trail becomes substring(500, 4000), leaving its last 3500
			// characters.
			l_vpages = l_vpages.substring(l_vpages.length() - 3500, l_vpages.length());
		}
		
		// If either id is missing or four characters or shorter, the installation id becomes the
		// current millis and the device id is taken from TelephonyManager. A SecurityException
		// there is ignored, and the code then falls back to Settings.Secure.ANDROID_ID and finally
		// to a random UUID.
		if(l_insid == null || l_insid.length() <= 4 || l_imeino == null || l_imeino.length() <= 4){
			l_insid = System.currentTimeMillis()+"";
			TelephonyManager l_tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			try{
				l_imeino = l_tm.getDeviceId();
			}catch(SecurityException e){
			}
			if(l_imeino == null  || l_imeino.length() <= 4){
				l_imeino = Settings.Secure.ANDROID_ID;
			}
			if(l_imeino == null  || l_imeino.length() <= 4){
				l_imeino = UUID.randomUUID().toString();
			}
		}
		
		// A new task is created on each submit because an AsyncTask instance can execute only
		// once.
		MySurvey l_mytask = new MySurvey();
		l_mytask.execute();
		
	}
	
	public void clickCall(View v){
		try{
			// ACTION_CALL needs the call permission; a SecurityException is caught below and the
			// tap does nothing.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+getString(R.string.customer_care_no)));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
			return;
		} catch (Exception e) {
		}
	}
	
	public void clickEmail(View v){
		try{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.setting_support_mail)});
			emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, "");
			
			// A chooser lists the mail apps; if none can handle the intent,
			// ActivityNotFoundException leads to a short toast.
			startActivity(Intent.createChooser(emailIntent, "Sending Email"));
			return;
		} catch(ActivityNotFoundException ex) {
			try{
				Toast.makeText(this,"There are no email clients installed.",Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes the no-network popup and runs the whole validation and submission again.
	 */
	public void retrySubmission(View v){
		closeMyPopup(v);
		submitUserData(v);
	}
	
	public void connectWireless(View v){
		closeMyPopup(v);
		try {
	        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));      
	    } catch (Throwable th) {

	    }
	}
	
	public void goToHomePage(View v){
		Intent l_int = new Intent(this,SmartSilent.class);
		l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(l_int);
		finish();
	}
	
	/**
	 * Writes "ad_enabled" as the user's payment status preference.
	 */
	public void executeTempAction(View v){
		AppSharedPreference preference = new AppSharedPreference(this);
		preference.strictPutString("user_payment_status", "ad_enabled");
	}
	
	private class MySurvey extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the POST, so the progress popup is up while the request
			// runs.
			openMyPopup(R.layout.popup_surveyprogress);
		}

		protected String doInBackground(String... l_params) {
			// Stays "completed" unless a Throwable occurs; the server reply is not inspected, so
			// any reply counts as success.
			String l_status = "completed"; 
			try {
				String actionUrl = "https://appserver.example/smarthelp";
				// Builds a combined parameter string from global user and device values and the
				// form email, then sends it URL-encoded as the single UN_ID value.
				String UN_ID = Constants.buildCommonParams(MyApplication.R_DEVICE_NAME, MyApplication.USER_EMAIL, 
						MyApplication.USER_MOBILE, fd_email, MyApplication.PHONE_IMEI_NO, MyApplication.USER_NAME,
						MyApplication.PHONE_IMEI_NO, MyApplication.ANDROID_ID, "", "", "", "", "", "");
				String paramList = "&full_name=" + URLEncoder.encode(fd_name,"UTF-8") +
					   		   "&feed_back=" + URLEncoder.encode(fd_your,"UTF-8") +
					   		   "&version_name=" + URLEncoder.encode(l_version,"UTF-8") +
					   		   "&location=" + URLEncoder.encode(MyApplication.CURRENT_LOCATION,"UTF-8") +
					   		   "&UN_ID=" + URLEncoder.encode(UN_ID,"UTF-8") ;
				Constants.executeHttpPost(actionUrl, paramList);
				
			} catch (Throwable e) {
				EasyTracker _easyTracker = EasyTracker.getInstance(UserSurveyForm.this);
				_easyTracker.sendException((new StandardExceptionParser(UserSurveyForm.this, null)).getDescription(Thread.currentThread().getName(), e), false);
				l_status = "error";
			}
			return l_status;
		}

		@SuppressWarnings("unused")
		protected void onProgressUpdate(String... l_text) {
		}

		@Override
		protected void onPostExecute(String l_result) {
			try {
				closeMyPopup(null);
				// The progress popup is dismissed first; if the activity is finishing, its views
				// are not touched.
				if (isFinishing()) {
					return;
				}
				if (l_result.equals("error")) {
					openMyPopup(R.layout.popup_surveynonet);
					return;
				}
				
				((LinearLayout) findViewById(R.id.survey_layer)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.support_layer)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.success_layer)).setVisibility(View.VISIBLE);
				// After a successful send the visited-page trail kept by MyStrictMode is cleared.
				MyStrictMode l_strict = new MyStrictMode();
				l_strict.clearVisitedPages();
				
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The screen name is set on the tracker before the view is sent under the same string.
			easyTracker.screen_name = getResources().getString(R.string.userSurveyForm).toString();
			easyTracker.sendView(getResources().getString(R.string.userSurveyForm));
			
			EasyTracker.getInstance(this).activityStart(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Logs app activation under AppGlobalProp.App_Id, paired with deactivateApp in
			// onPause.
			AppEventsLogger.activateApp(this, AppGlobalProp.App_Id);
		} catch (Exception e) {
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
}
