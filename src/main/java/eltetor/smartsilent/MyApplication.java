/*
 * Sets up process-wide state when the app starts. onCreate fills public static fields from
 * AppSharedPreference, writing a default back for each key that is missing or empty, then relies
 * on MyAppAsync for the heavier work off the main thread. That task picks the app language and
 * records identity data on first install or reloads it on later launches. It also tags the
 * analytics tracker with custom dimensions, rebuilds the AppGlobalProp contact lists, schedules
 * sleep and wake-up through SleepInPeaceGlobal and may start ServerUpdateService. Fields set by
 * the task can still hold their initial values while other code reads them early in startup.
 */
package eltetor.smartsilent;

import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.quotes.DefaultAlert;
import eltetor.smartsilent.helper.quotes.InspirationalQuoteStore;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.helper.smartsilent.SmartSilentGlobal;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.IncomingCallerItem;
import eltetor.smartsilent.utility.SmsNotSendCallerItem;
import eltetor.smartsilent.utility.UrgentCallerItem;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.analytics.ExceptionReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class MyApplication extends Application {
	/**
	 * Assigned only inside MyAppAsync.doInBackground, so it stays null until the task reaches that
	 * step.
	 */
	private EasyTracker easyTracker = null;
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned first, because getMyContext() returns this field and the background
		// task and DefaultAlert depend on it.
		appContext = getApplicationContext();
		smartSilentGlobal = new SmartSilentGlobal(appContext);
		sleepInPeaceGlobal = new SleepInPeaceGlobal(appContext);
		// Started before the synchronous reads below, so the task and the rest of onCreate run at
		// the same time, each through its own AppSharedPreference instance.
		MyAppAsync l_mytask = new MyAppAsync () ;
		l_mytask.execute("start");
		
		AppSharedPreference preferences = new AppSharedPreference(appContext);
		// Loaded once from assets and shared through EN_FONT instead of being created per view.
		EN_FONT = Typeface.createFromAsset(appContext.getAssets(), "fonts/roboto_bold_condensed.ttf");
		
		IS_SMART_SILENT_ON = preferences.getString("isSmartSilentOn");
		// Null and empty both count as unset; the default "no" is written back with
		// strictPutString so later launches find a stored value.
		if(IS_SMART_SILENT_ON==null || IS_SMART_SILENT_ON.equalsIgnoreCase("")){
			IS_SMART_SILENT_ON = "no";
			preferences.strictPutString("isSmartSilentOn", "no");
		}
		
		SELECTED_TAB = preferences.getString("SELECTED_TAB", "");
		// An empty default is requested and then replaced with "BED_TIME", which is persisted the
		// same way.
		if(SELECTED_TAB==null || SELECTED_TAB.equalsIgnoreCase("")){
			SELECTED_TAB = "BED_TIME";
			preferences.strictPutString("SELECTED_TAB", "BED_TIME");
		}
		
		// These text defaults come from string resources and are not written back, so users who
		// never saved a value always see the current resource text.
		SMART_SILENT_TEXT = preferences.getString("SMART_SILENT_TEXT",
				appContext.getResources().getString(R.string.home_ar_des));
		SLEEP_SILENT_TEXT = preferences.getString("SLEEP_SILENT_TEXT",
				appContext.getResources().getString(R.string.sleep_first_notify));
		TODAY_QUOTES = preferences.getString("TODAY_QUOTES", "");
		SMART_SILENT_SWITCH_STATUS = preferences.getBoolean("SMART_SILENT_SWITCH_STATUS", false);
		SLEEP_SILENT_SWITCH_STATUS = preferences.getBoolean("SLEEP_SILENT_SWITCH_STATUS", false);
		
		SLEEP_IN_PEACE_STARTED = preferences.getString("SLEEP_IN_PEACE_STARTED");
		if(SLEEP_IN_PEACE_STARTED==null || SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("")){
			SLEEP_IN_PEACE_STARTED = "no";
			preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
		}
		
		OUR_APP_STARTED_SILENT_SMART = "no";
		// Derived, not stored: "yes" in any letter case gives "yes", and any other value leaves
		// "no".
		if(SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")){
			OUR_APP_STARTED_SILENT_SMART = "yes";
		}
		
		SLEEP_SILENT_ON_ID = preferences.getInt("sleep_silent_on_id", -1);
		// -1 marks an absent key; it is replaced by 0 and saved, so the stored value is present
		// from then on.
		if(SLEEP_SILENT_ON_ID==-1){
			SLEEP_SILENT_ON_ID = 0;
			preferences.strictPutInt("sleep_silent_on_id", 0);
		}
		
		// Reset on every process start rather than read from preferences.
		OUR_APP_STARTED_SILENT = "no";
		PAYMENT_EXPIRY_TIME = preferences.getLong("PAYMENT_EXPIRY_TIME", 0);
		USER_PAYMENT_STATUS = preferences.getInt("USER_PAYMENT_STATUS", 0);
		PAID_USER_NAME = preferences.getString("PAID_USER_NAME", "");
		popupDisplayCount = preferences.getInt("s_popup_display_count", 0);
		privious_mode = preferences.getInt("privious_mode", -1);
		// A stored "s_android_id" wins; the Settings.Secure value is only the fallback and is not
		// saved here.
		ANDROID_ID = preferences.getString("s_android_id",
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		APP_READY = preferences.getString("APP_READY", "0");
	}
	
	/**
	 * All work happens in doInBackground; onPostExecute adds nothing beyond the superclass call
	 * and the result is always null.
	 */
	private class MyAppAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			appContext = getApplicationContext();
			

					EasyTracker.getInstance(appContext);
			// Get the data struct of the Default UncaughtExceptionHandler
			    Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
			    // myHandler can be an ExceptionReporter 
			    //due to the wrapping nature, but it might be nice to check
			    if (myHandler instanceof ExceptionReporter) {
			      ExceptionReporter myReporter = (ExceptionReporter)myHandler;
			      // Don't like the default exception parser?
			      // Build your own and set it!
			      myReporter.toString();
			      // Reached only when the default handler is an ExceptionReporter; any other
			      // handler is left unchanged.
			      myReporter.setExceptionParser(new AnalyticsExceptionParser());
			    } 			
			    
			    l_res = appContext.getResources(); 
		        // A copy of the configuration is taken, and both it and l_res are kept in fields
		        // so setMyLocale can later apply APP_LANG to them.
		        l_con = new Configuration(l_res.getConfiguration());
		        String l_devicelang = l_con.locale.getLanguage();
		        // Only Hindi maps to "hi_IN"; for example " HI" trims and matches ignoring case.
		        // Every other language, and a null one, gives "en_IN", whose underscore form
		        // setMyLocale splits.
		        if(l_devicelang!=null && l_devicelang.trim().equalsIgnoreCase("hi")){
		        	APP_LANG = "hi_IN"; 
		        }else{
		        	APP_LANG = "en_IN"; 
		        }	       
			    
		        AppSharedPreference preferences = new AppSharedPreference(appContext);
		        String l_curinsid = preferences.getString("installation_id", "");
		        // An empty installation_id means a first run: identity data is generated and
		        // stored. Otherwise it is reloaded, and a null id also takes the reload branch.
		        if(l_curinsid!=null && l_curinsid.equals("")){
		        	// A fixed US English locale keeps the yyyy-MM-dd text in ASCII digits whatever
		        	// the device locale is.
		        	SimpleDateFormat l_sdf1 = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
		    	 	Date l_codate = new GregorianCalendar().getTime();
		    	 	String l_ins_date = l_sdf1.format(l_codate);
		        	preferences.strictPutString("installation_date", l_ins_date);
		        	PHONE_INSTALLATION_DATE = l_ins_date;
		        	
		        	// The installation id is the current epoch time in milliseconds, written as a
		        	// decimal string.
		        	String l_insid = System.currentTimeMillis()+"";	        	
		        	preferences.strictPutString("installation_id", l_insid);
		        	PHONE_INSTALLATION_ID = l_insid;
		        	
		        	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE); 
		        	Account[] list = manager.getAccounts();
		        	String l_gmail = "";
		        	int l_count = 0;
		        	for(Account account: list) 
		        	{ 
		        	    if(account.type.equalsIgnoreCase("com.google")) 
		        	    { 
		        	    	// The separator goes before every account after the first. Two
		        	    	// "com.google" accounts named first and second give "first, second",
		        	    	// and none gives "No google account".
		        	    	if(l_count>0){
		        	    		l_gmail = l_gmail +", ";
		        	    	}	        	    	
		        	        l_gmail = l_gmail + account.name;
		        	        l_count++;
		        	    } 
		        	}
		        	if(l_count==0){
		        		l_gmail = "No google account";
		        	}
		        	preferences.strictPutString("user_email", l_gmail);
		        	PHONE_EMAIL = l_gmail;
		        
		        	TelephonyManager l_tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		        	String l_number = l_tm.getLine1Number();
		        	// A null number or one of four characters or fewer is replaced by a
		        	// placeholder text.
		        	if(l_number==null || l_number.length()<=4){
		        		l_number = "Number not available";
		        	}
		        	preferences.strictPutString("user_phone", l_number);
		        	PHONE_MOBILE = l_number;
		      
		        	String l_imeino = l_tm.getDeviceId();
		        	// A null device id or one of four characters or fewer is replaced by the
		        	// literal "android_id".
		        	if(l_imeino==null || l_imeino.length()<=4){
		        		l_imeino = "android_id";
		        	}	
		        	if(l_imeino==null || l_imeino.length()<=4){
		        		l_imeino = UUID.randomUUID().toString();
		        	}	
		        	preferences.strictPutString("imei_no", l_imeino);
		        	PHONE_IMEI_NO = l_imeino;
		        
		        	String l_uname = l_gmail+"";
		        	String l_email = l_gmail+"";
		        	String l_mobile = l_number+"";
		        	
		        	// The placeholders become "-" only in the USER_ copies; PHONE_EMAIL and
		        	// PHONE_MOBILE keep the placeholder text, and USER_NAME keeps the full account
		        	// string.
		        	if(l_email==null || l_email.equals("No google account")){
		        		l_email = "-";
		        	}
		        	if(l_mobile==null || l_mobile.equals("Number not available")){
		        		l_mobile = "-";
		        	}
		        	
		        	USER_ID = 0;
		        	USER_NAME = l_uname;
		        	USER_EMAIL = l_email;
		        	USER_MOBILE = l_mobile;
		        	
		        	preferences.strictPutLong("s_user_id", USER_ID);
		        	preferences.strictPutString("s_user_name", USER_NAME);
		        	preferences.strictPutString("s_user_email", USER_EMAIL);
		        	preferences.strictPutString("s_user_mobile", USER_MOBILE);
		        	
		            // Runs only on first install, so the default alerts are enabled once, not on
		            // every launch.
		            new DefaultAlert(MyApplication.getMyContext()).enableAllAutoAlert();
		        }else{
		        	PHONE_INSTALLATION_ID = l_curinsid;
		        	PHONE_INSTALLATION_DATE = preferences.getString("installation_date");
		        	PHONE_IMEI_NO = preferences.getString("imei_no", "");
		        	PHONE_EMAIL = preferences.getString("user_email", "");
		        	PHONE_MOBILE = preferences.getString("user_phone", "");
		        	
		        	USER_ID = preferences.getLong("s_user_id", 0);
		        	USER_NAME = preferences.getString("s_user_name", "");
		        	USER_EMAIL = preferences.getString("s_user_email", "");
		        	USER_MOBILE = preferences.getString("s_user_mobile", "");
		        	// Read only in this branch, so on a first run USER_DEACTIVATED keeps its
		        	// initial false.
		        	USER_DEACTIVATED = preferences.getBoolean("app_deactived", false);
		        }
			    
			    easyTracker = EasyTracker.getInstance(appContext);  
			    try{		
			    	// Dimension 1 is set even when the id is empty; dimensions 2 to 4 only when
			    	// their value is non-empty. Any Throwable is swallowed so an analytics failure
			    	// does not stop the setup below.
			    	easyTracker.customDimension(1, PHONE_INSTALLATION_ID);    
				    if(PHONE_INSTALLATION_ID!=null && !(PHONE_INSTALLATION_ID.equals(""))){
				    	easyTracker.customDimension(2, PHONE_INSTALLATION_DATE);
				    }
				    if(PHONE_IMEI_NO!=null && !(PHONE_IMEI_NO.equals(""))){
				    	easyTracker.customDimension(3, PHONE_IMEI_NO);
				    }
				    if(PHONE_EMAIL!=null && !(PHONE_EMAIL.equals(""))){
				    		byte[] byteArr;
						// Only the text before the first comma is sent. For "first, second" that
						// is "first", which is then UTF-8 encoded and Base64 encoded with DEFAULT
						// flags, which add a trailing newline. The "No google account" placeholder
						// is encoded too.
						byteArr = PHONE_EMAIL.split(",")[0].getBytes("UTF8");				
				    		String strEncodedEmail = Base64.encodeToString(byteArr, Base64.DEFAULT);
						easyTracker.customDimension(4, strEncodedEmail);
				    }				    				   
			    }catch (Throwable l_th){}
			    
				URGENT_SMS_LIST_SHOW = preferences.getString("URGENT_SMS_LIST_SHOW");
				
		        if(URGENT_SMS_LIST_SHOW==null || URGENT_SMS_LIST_SHOW.equalsIgnoreCase("")){
		        	URGENT_SMS_LIST_SHOW = "no";
		        	preferences.strictPutString("URGENT_SMS_LIST_SHOW", "no");
		        } 
		        
		        String allCallPhoneNumbers = preferences.getString("s_all_call_phone_numbers");
		        // Lists are rebuilt only when the stored text is longer than one character.
		        // Splitting on "," does not trim, so "123, 456" yields "123" and " 456". Items are
		        // appended to the AppGlobalProp lists.
		        if(allCallPhoneNumbers!=null && allCallPhoneNumbers.length()>1){
		        	String allCallNos[] = allCallPhoneNumbers.split(",");
		        	for(int i=0;i<allCallNos.length;i++){
		        		String number = allCallNos[i];
		        		IncomingCallerItem incomingCallerItem = new IncomingCallerItem() ;
		        		incomingCallerItem.setPhoneNumber(number);
		        		AppGlobalProp.incomingContactNumbers.add(incomingCallerItem);
		        	}
		        }
		        
		        String allSmsPhoneNumbers = preferences.getString("s_all_sms_phone_numbers");
		        // Same format as above, feeding the urgent SMS list.
		        if(allSmsPhoneNumbers!=null && allSmsPhoneNumbers.length()>1){
		        	String allSmsNos[] = allSmsPhoneNumbers.split(",");
		        	for(int i=0;i<allSmsNos.length;i++){
		        		String number = allSmsNos[i];
		        		UrgentCallerItem urgentCallerItem = new UrgentCallerItem() ;
		        		urgentCallerItem.setPhoneNumber(number);
		        		AppGlobalProp.urgentContactNumbers.add(urgentCallerItem);
		        	}
		        }
		        String sms_not_sent_phone_numbers = preferences.getString("s_sms_not_sent_phone_numbers");
		        // Same format again, feeding the list of numbers that were not sent an SMS.
		        if(sms_not_sent_phone_numbers!=null && sms_not_sent_phone_numbers.length()>1){
		        	String allSmsNos[] = sms_not_sent_phone_numbers.split(",");
		        	for(int i=0;i<allSmsNos.length;i++){
		        		String number = allSmsNos[i];
		        		SmsNotSendCallerItem smsNotSendCallerItem = new SmsNotSendCallerItem() ;
		        		smsNotSendCallerItem.setPhoneNumber(number);
		        		AppGlobalProp.smsNotSentContactNumbers.add(smsNotSendCallerItem);
		        	}
		        }
		        
		        BEFORE_OK_CLICK = preferences.getString("BEFORE_OK_CLICK");
		        if(BEFORE_OK_CLICK==null || BEFORE_OK_CLICK.equalsIgnoreCase("")){
		        	BEFORE_OK_CLICK = "no";
		        	preferences.strictPutString("BEFORE_OK_CLICK", "no");
		        }
		        
		        SELECTED_WEEK_DAYS = preferences.getString("weeklyDays");
		        if(SELECTED_WEEK_DAYS==null || SELECTED_WEEK_DAYS.equalsIgnoreCase("")){
		        	// defDays is the fallback text, and it is also saved under "weeklyDays".
		        	SELECTED_WEEK_DAYS = defDays;
		        	preferences.strictPutString("weeklyDays", defDays);
		        }
		        
				WAKEUP_RECEIVER_COMPLETED_PROCESS = preferences.getInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", -1);
				
		        // The three process counters use -1 as the unset marker and are normalised to a
		        // stored 0.
		        if(WAKEUP_RECEIVER_COMPLETED_PROCESS==-1){
		        	WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
		        	preferences.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", 0);
		        } 
		        
				SLEEP_RECEIVER_COMPLETED_PROCESS = preferences.getInt("SLEEP_RECEIVER_COMPLETED_PROCESS", -1);
				
		        if(SLEEP_RECEIVER_COMPLETED_PROCESS==-1){
		        	SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
		        	preferences.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", 0);
		        }

				SMS_SENT_COMPLETED_PROCESS = preferences.getInt("SMS_SENT_COMPLETED_PROCESS", -1);
				
		        if(SMS_SENT_COMPLETED_PROCESS==-1){
		        	SMS_SENT_COMPLETED_PROCESS = 0;
		        	preferences.strictPutInt("SMS_SENT_COMPLETED_PROCESS", 0);
		        }

				SLEEP_ALARM_NOT_CREATED = preferences.getString("SLEEP_ALARM_NOT_CREATED");
				
		        if(SLEEP_ALARM_NOT_CREATED==null || SLEEP_ALARM_NOT_CREATED.equalsIgnoreCase("")){
		        	SLEEP_ALARM_NOT_CREATED = "no";
		        	preferences.strictPutString("SLEEP_ALARM_NOT_CREATED", "no");
		        }

				WAKEUP_ALARM_NOT_CREATED = preferences.getString("WAKEUP_ALARM_NOT_CREATED");
				
		        if(WAKEUP_ALARM_NOT_CREATED==null || WAKEUP_ALARM_NOT_CREATED.equalsIgnoreCase("")){
		        	WAKEUP_ALARM_NOT_CREATED = "no";
		        	preferences.strictPutString("WAKEUP_ALARM_NOT_CREATED", "no");
		        }
		        // Reset on every start; it is not persisted.
		        QUOTE_SHARE_CLICKED ="no";
				try {
					// The quote count is cached under "max_quotes". A positive fresh count is
					// saved, while zero triggers loadFile and a recount that is not saved, so the
					// next launch counts again. Exceptions are ignored.
					if (preferences.checkContains("max_quotes")) {
						int max_quotes = preferences.getCustomInt("max_quotes");
					} else {
						int max_quotes = InspirationalQuoteStore.countQuotes(appContext);
						if (max_quotes > 0) {
							preferences.putInt("max_quotes", max_quotes);
						} else {
							InspirationalQuoteStore.loadFile(appContext);
							max_quotes = InspirationalQuoteStore.countQuotes(appContext);
						}
					}
				}catch (Exception e){}
				// Defaults to "yes", so scheduling runs unless the key holds another value. Sleep
				// is scheduled before wake-up, and failures are swallowed.
				String SLEEP_IN_PEACE_ON = preferences.getString("SLEEP_IN_PEACE_ON", "yes");
				if(SLEEP_IN_PEACE_ON!=null && SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes")) {
					try {
						sleepInPeaceGlobal.scheduleNextSleep(appContext);
						sleepInPeaceGlobal.scheduleNextWakeup(appContext);
					} catch (Exception e){
					}
				}
			String our_app_checked = preferences.getString("our_app_checked", "");
			// ServerUpdateService is started on each launch until "our_app_checked" holds "yes" in
			// any letter case.
			if(our_app_checked==null || (!our_app_checked.equalsIgnoreCase("yes"))){
				Intent l_int = new Intent(appContext, ServerUpdateService.class);
				appContext.startService(l_int);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
		}
		
	};
	
	/**
	 * Loaded, and normalised from -1 to 0, by the background task.
	 */
	public static int WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
	public static int SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
	public static int SMS_SENT_COMPLETED_PROCESS = 0;
	public static String SLEEP_ALARM_NOT_CREATED;
	public static String WAKEUP_ALARM_NOT_CREATED;
	public static String QUOTE_SHARE_CLICKED;
	public static String APP_READY;

	/**
	 * Returns null if called before onCreate has assigned appContext.
	 */
	public static Context getMyContext(){		
		return appContext;
	}	
	/**
	 * Holds -1 when no "privious_mode" value has been stored.
	 */
	public static int privious_mode;	
	public static String ANDROID_ID = "";	
	public static boolean SLEEP_SILENT_SWITCH_STATUS = false;
	public static boolean SMART_SILENT_SWITCH_STATUS = false;
	public static Typeface EN_FONT = null;
	public static long PAYMENT_EXPIRY_TIME = 0; 
	public static int USER_PAYMENT_STATUS = 0;
	public static String PAID_USER_NAME;
	public static long USER_ID = 0;
	public static String USER_NAME = "";
	public static String APP_LANG = "en_IN";
	/**
	 * The PHONE_ and USER_ fields below are filled by the background task from first-install
	 * values or from preferences.
	 */
	public static String PHONE_INSTALLATION_ID = "";
	public static String PHONE_INSTALLATION_DATE = "";
	public static String PHONE_IMEI_NO = "";
	public static String PHONE_EMAIL = "";
	public static String PHONE_MOBILE = "";
	public static String USER_EMAIL = "";
	public static String USER_MOBILE = "";
	public static boolean USER_DEACTIVATED = false;
	public static String SWITCHED_OFF_EARLY = "";
	public static String MANUAL = "no";
	public static String IS_SMART_SILENT_ON;
	public static int popupDisplayCount = 0;
	public static boolean end_popup_shown = false;
 	public static int quotes_i = -1;
 	public static String quotesTimer = "daily";
 	public static String SELECTED_WEEK_DAYS;
 	public static String CURRENT_LOCATION = "--";
 	public static String R_DEVICE_NAME = "";
 	public static String GCM_token = "";
	public static String SELECTED_TAB;
	
	public static String SLEEP_IN_PEACE_STARTED;
	public static String OUR_APP_STARTED_SILENT;
	public static String OUR_APP_STARTED_SILENT_SMART;
	public static String URGENT_SMS_LIST_SHOW;
	public static String BEFORE_OK_CLICK;
	public static int SLEEP_SILENT_ON_ID;
	public static String TODAY_QUOTES;
	public static String SMART_SILENT_TEXT;
	public static String SLEEP_SILENT_TEXT;
	public static Context appContext;
	
	SmartSilentGlobal smartSilentGlobal;
	SleepInPeaceGlobal sleepInPeaceGlobal;
    /**
     * Null until the background task sets them, so setMyLocale does nothing before that.
     */
    Resources l_res;
    Configuration l_con;

    /**
     * Default for SELECTED_WEEK_DAYS when "weeklyDays" is unset.
     */
    String defDays = "_1_2_3_4_5_";

	/**
	 * Splits APP_LANG into language and country, so "hi_IN" becomes new Locale("hi", "IN"), and
	 * pushes it into the resources. Any exception, such as a value without an underscore, is
	 * swallowed.
	 */
	private void setMyLocale() {
    	try{
    		if (l_con != null) {
            	l_con.locale = new Locale(APP_LANG.split("_")[0], APP_LANG.split("_")[1]);
            	if(l_res!= null){
            		l_res.updateConfiguration(l_con, l_res.getDisplayMetrics());
                }
    		}
    	}catch(Exception e){
    		
    	}
       }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
              super.onConfigurationChanged(newConfig);
              // Runs after super so the app's locale is reapplied over the configuration the
              // system just delivered.
              setMyLocale();
    }
}
