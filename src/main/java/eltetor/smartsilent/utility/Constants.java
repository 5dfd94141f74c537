/*
 * Groups the app's shared helpers: ringer and contact lookups, a form-encoded HTTP POST that puts
 * device and user fields in front of the caller's parameters, the rate-or-promotion popup
 * decision, a paid-status check against a server, multipart SMS replies, and encryption of a
 * tilde-joined parameter string. Instance methods rely on the context and tracker set by the
 * constructor. The constructor also replaces the static preferences field, so static users of it
 * see whichever instance was built last. callRateMyAppOrPromotionApp runs calculate before display
 * because display only reads the status code that calculate leaves behind.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.util.Base64;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
	Context context;
	/**
	 * Static, yet reassigned on every construction; calculateRateMyAppOrPromotionApp, sendRequest
	 * and sentSms all read and write through it.
	 */
	public static AppSharedPreference preferences;
	/**
	 * Stays null if getInstance throws in the constructor.
	 */
	private EasyTracker easyTracker = null;
	static BasicTextEncryptor basicTextEncryptor;
	/**
	 * 0 shows nothing, 1 the rate screen and 2 the promotion screen; written by
	 * calculateRateMyAppOrPromotionApp and read by displayRateMyAppOrPromotionApp.
	 */
	public int statusRateMyAppOrPromotionApp=0;
	public Constants(Context mContext) {
		this.context = mContext;
		preferences=new AppSharedPreference(mContext);
		try {
		easyTracker = EasyTracker.getInstance(mContext);
		}catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Posts an otherwise empty notification that only carries the default sound, then vibrates for
	 * 500 ms; any failure, such as a missing service, is swallowed.
	 */
	public static void notify(Context context) {
	try {
		Log.v("Asdsdsdsdsadd","******SmartSilentNotify*******");
		NotificationManager l_mgr = (NotificationManager)
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification l_note = new Notification();
		l_note.defaults |= Notification.DEFAULT_SOUND;
		// The current time truncated to int gives a new id on almost every call, so each call
		// posts a separate notification instead of replacing an earlier one.
		int l_id = (int) System.currentTimeMillis();
		l_mgr.notify(l_id, l_note);

		Vibrator l_vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		l_vibe.vibrate(500);
		Log.v("dsdsdsdsdsadd","******SmartSilentNotify*******");
	}catch (Exception e) {
	}
	}
	// method to check normal mode 
	public static boolean isGeneral(Context context){	
		// Returns true only for the normal ringer mode; silent, vibrate or any exception give
		// false.
		try{
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
				return true;
			}
		}catch(Exception e){
			
		}
		return false;
	}
	
	//Check this number is in my phone book
	public static String getContactName(Context mContext, String number) {
		// The number itself is returned when the lookup finds no match or throws.
		String name = number;
		Cursor contactLookup=null;
		try{
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver cr = mContext.getContentResolver();
			contactLookup = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (contactLookup != null && contactLookup.getCount() > 0) {
				// When several contacts match, only the first row's display name is used.
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		return name;
	}
	
	
	// Send User Information to server 
	// Send data on network
	public static String executeHttpPost(String p_target, String p_params) {
		// Stays empty if anything below throws, so callers get "" rather than null on failure.
		String l_return = "";
		HttpURLConnection l_conn = null;
		try {
			int a_dih = MyApplication.getMyContext().getPackageManager().getPackageInfo(MyApplication.getMyContext().getPackageName(), 0).versionCode;
			String app_version = "";
			try {
				PackageInfo pInfo = MyApplication.getMyContext().getPackageManager().getPackageInfo(MyApplication.getMyContext().getPackageName(), 0);
				app_version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}
			String a_dih2 = "a_dih_" + a_dih;
			// The device fields go in front of the caller's string, which callers start with '&'.
			// The body therefore holds an empty pair, e.g.
			// "...&app_name=1.0+Name&&subscription_id=...".
			p_params = "&im_no=" + URLEncoder.encode(new String(Base64.encodeWebSafe(MyApplication.PHONE_IMEI_NO.getBytes(),true)), "UTF-8")+"&user_id="+MyApplication.USER_ID+ "&app_name=" + URLEncoder.encode(app_version + " " + MyApplication.getMyContext().getResources().getString(R.string.app_name), "UTF-8")+"&"+ p_params;
			l_conn = (HttpURLConnection) new URL(p_target).openConnection();
			l_conn.setRequestMethod("POST");
			l_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is taken after the prefix is added, so it covers the whole body written
			// below.
			l_conn.setRequestProperty("Content-Length", "" + Integer.toString(p_params.getBytes().length));
			l_conn.setRequestProperty("Content-Language", "en-US");
			l_conn.setUseCaches(false);
			l_conn.setDoInput(true);
			l_conn.setDoOutput(true);
			// Send request
			DataOutputStream l_dos = new DataOutputStream(l_conn.getOutputStream());
			l_dos.writeBytes(p_params);
			l_dos.flush();
			l_dos.close();
			// Get Response
			InputStream l_is = l_conn.getInputStream();
			BufferedReader l_br = new BufferedReader(new InputStreamReader(l_is));
			StringBuffer l_response = new StringBuffer();
			String l_line;
			// Each line is followed by '\r' in place of its original terminator, so even a
			// one-line reply ends with '\r'.
			while ((l_line = l_br.readLine()) != null) {
				l_response.append(l_line);
				l_response.append('\r');
			}
			l_br.close();

			try {
				String l_data ="target=" + p_target + ", params=" + p_params + ", response=" + l_response.toString() ;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			l_return += l_response.toString();
		} catch ( Exception e) {
			try{
				// Failures, including HTTP error statuses that make getInputStream throw, are sent
				// to the tracker with the target, the full parameters and the message, and then
				// the empty string is returned.
				String l_data ="target=" + p_target + ", params=" + p_params + ", exception=" + e.getMessage() ;
				EasyTracker easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
				easyTracker.send("app_exception", "executehttppost_exception", l_data, null);
			}catch(Exception e1){
				e1.printStackTrace();
			}     
		} finally {
			// Disconnect runs after success and failure alike.
			if (l_conn != null) l_conn.disconnect();
		}
		return l_return;
	}
	public void calculateRateMyAppOrPromotionApp()
	{
		// Reset first, so an offline, cancelled or failed pass leaves display with nothing to
		// start.
		statusRateMyAppOrPromotionApp=0;
		try {
			boolean rateNow=false;
			int  visitCount= preferences.getInt("s_visit_count");
			int currentDisplayCount=preferences.getInt("current_display_count",0);
			// The rate screen is offered only on visits 5, 6 and 7, and only until visit 7 sets
			// rate_now_launch; after that, rate prompts are never considered again.
			if(!preferences.getBoolean("rate_now_launch")){
				if(visitCount==5||visitCount==6||visitCount==7)
				{
					rateNow=true;
				}
				if(visitCount==7)
				{
					preferences.strictPutBoolean("rate_now_launch", true);
				}
			}
			boolean networkAvailability=NetworkAvailability.checkStatus(context);
			if(rateNow)
			{
				if(!networkAvailability)
				{
					// Offline, the stored count drops by one, e.g. 6 is saved back as 5. At visit
					// 7 rate_now_launch is already set before this point, so an offline seventh
					// visit still ends rate prompts even though the count falls to 6.
					int s_visit_count=visitCount - 1;
					preferences.strictPutInt("s_visit_count", s_visit_count);
					easyTracker.send("app_action", "app_rating_popup_cancel", "No networkAvailability" , null);
				}
				else
				{
					statusRateMyAppOrPromotionApp=1;
					easyTracker.send("app_action", "app_rating_popup_start", "visit_count= " + visitCount, null);
				}
			}
			else{
				if(!networkAvailability)
				{
					int s_visit_count=visitCount - 1;
					preferences.strictPutInt("s_visit_count", s_visit_count);
					easyTracker.send("app_promotion", "app_promotion_popup_cancel", "No networkAvailability" , null);
				}
				else 
				{
					String app_promotion_ready=preferences.getString("app_promotion_ready","");
					String completed_apps=preferences.getString("completed_apps","");
					if(app_promotion_ready!=null&&app_promotion_ready.equalsIgnoreCase("yes"))
					{
						// next_show defaults to 8, and raising it to visitCount makes the check
						// below pass exactly when the visit has reached the stored value. With 8
						// stored, visit 7 is cancelled while visits 8 and 12 go on. The raised
						// value is not saved.
						int next_show=preferences.getInt("next_show",8);
						if(next_show<visitCount){
							next_show=visitCount;
						}
						if(visitCount>=next_show)
						{
							String current_promoted_app=preferences.getString("current_promoted_app", "");
							// An empty promoted app or empty promotion text both set
							// app_promotion_ready to "no", which stops promotions until something
							// else sets it back to "yes".
							if(!current_promoted_app.equals("")&&current_promoted_app!=null)
							{
								
								// The display count is incremented and saved before the text is
								// checked, so a cancelled attempt still counts.
								currentDisplayCount+=1;
								preferences.strictPutInt("current_display_count", currentDisplayCount);
								String apps_text=preferences.getString("current_promoted_app_text", "");
								if(!apps_text.equals(""))
								{
									statusRateMyAppOrPromotionApp=2;
									easyTracker.send("app_promotion", "app_promotion_popup_start "+currentDisplayCount,  "Promoted_app="+apps_text, null);								}
								else
								{
									preferences.strictPutString("app_promotion_ready","no");
									easyTracker.send("app_promotion", "app_promotion_popup_cancel", "apps_text is empty " , null);
								}
							}
							else 
							{
								preferences.strictPutString("app_promotion_ready","no");
								easyTracker.send("app_promotion", "app_promotion_popup_cancel", "current_promoted_app is empty completed_apps"+completed_apps , null);
							}
						}
						else
						{
							easyTracker.send("app_promotion", "app_promotion_popup_cancel", visitCount+"!="+next_show, null);
						}
					}
					else
					{
						easyTracker.send("app_promotion", "app_promotion_popup_cancel", "app_promotion_not_ready completed_apps"+completed_apps, null);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void displayRateMyAppOrPromotionApp()
	{
		// NEW_TASK lets a non-activity context start the screen, and NO_HISTORY keeps it off the
		// back stack; status 0 starts nothing.
		if(statusRateMyAppOrPromotionApp==1)
		{
			Intent reteMyApp = new Intent(context, RateMyApp.class);
			reteMyApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reteMyApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(reteMyApp);			
		}
		else if(statusRateMyAppOrPromotionApp==2)
		{
			Intent appPromotion = new Intent(context, AppPromotion.class);
			appPromotion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appPromotion.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(appPromotion);
		}
	}
     public void callRateMyAppOrPromotionApp()
     {
    	 calculateRateMyAppOrPromotionApp();
    	 displayRateMyAppOrPromotionApp();
     }
	// Check the payment status of the user
	public void sendRequest(){
		// Posts the subscription id, the encoded IMEI and user name, the expiry time, the payment
		// status and the app name through executeHttpPost, which adds its own device fields in
		// front.
		String action_Url="http://paid-users.example/SmartPaidUser";
		String param_List="";
		// If encoding fails, param_List stays empty and only executeHttpPost's own fields are
		// sent.
		try {
			param_List="&subscription_id="+URLEncoder.encode("premium_smart_annual_199","UTF-8")
					+"&im_no=" + URLEncoder.encode(new String(Base64.encodeWebSafe(MyApplication.PHONE_IMEI_NO.getBytes(),true)), "UTF-8")
					+"&us_nm=" + URLEncoder.encode(new String(Base64.encodeWebSafe(MyApplication.USER_NAME.getBytes(),true)), "UTF-8")
					+"&expiry_date=" +URLEncoder.encode(MyApplication.PAYMENT_EXPIRY_TIME+"","UTF-8")
					+"&payment_status=" +URLEncoder.encode(MyApplication.USER_PAYMENT_STATUS+"","UTF-8")
					+"&app_name=" +URLEncoder.encode(context.getResources().getString(R.string.app_name).toString(),"UTF-8");

		} catch (UnsupportedEncodingException e) {

		}
		String request_l_out=executeHttpPost(action_Url, param_List);
		try	{
			// An empty reply from a failed post, or any missing key, throws JSONException, which
			// is swallowed. payment_update_pending then stays set, and it is one of the flags
			// NetworkChangeReceiver checks before starting the update service.
			JSONObject jsonObj=new JSONObject(request_l_out);
			// All seven keys must be present, even though only user_name is kept.
			String user_name=jsonObj.getString("user_name");
			String status_code=jsonObj.getString("status_code");
			String user_id=jsonObj.getString("user_id");
			String subscription_id=jsonObj.getString("subscription_id");
			String imei_no=jsonObj.getString("imei_no");
			String log_datetime=jsonObj.getString("log_datetime");
			String payment_status=jsonObj.getString("payment_status");
			MyApplication.PAID_USER_NAME=user_name; 
			preferences.strictPutString("PAID_USER_NAME",user_name);
			preferences.putBoolean("payment_update_pending",false);
		}catch(JSONException e){
		}
	}


	public void sentSms(String userTrackInfo,String incomingNumber,String message,String title){
		try	{
			// Set before anything is sent, so it is set even when the number is skipped or sending
			// throws.
			preferences.putString("share_sent_status", "start_sms");
			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> mSMSMessage;

			// Status 2 sends the message as given; every other status appends the phone_in_silent3
			// text before splitting.
			if(MyApplication.USER_PAYMENT_STATUS==2)
			{
				mSMSMessage = sms.divideMessage(message);
			}
			else
			{
				mSMSMessage = sms.divideMessage(message + " "+ context.getResources().getText(R.string.phone_in_silent3));  
			}

			// The sent and delivered intents carry identical extras so each receiver can tell
			// which reply it reports on.
			Intent l_isent = new Intent(context, SmsSentReceiver.class);
			l_isent.putExtra("userTrackInfo", userTrackInfo);
			l_isent.putExtra("incomingNumber", incomingNumber);
			l_isent.putExtra("message", message);
			l_isent.putExtra("title", title);

			Intent l_dsent = new Intent(context, SmsDeliveredReceiver.class);
			l_dsent.putExtra("userTrackInfo", userTrackInfo);
			l_dsent.putExtra("incomingNumber", incomingNumber);
			l_dsent.putExtra("message", message);
			l_dsent.putExtra("title", title);

			ArrayList<PendingIntent> sentPendingIntents=new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveredPendingIntents=new ArrayList<PendingIntent>();
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per receiver across
			// calls and replaces its extras with the latest values.
			PendingIntent sentPI=PendingIntent.getBroadcast(context, 0, l_isent, PendingIntent.FLAG_UPDATE_CURRENT); 
			PendingIntent deliveredPI=PendingIntent.getBroadcast(context, 0, l_dsent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Every part gets the same PendingIntent, so each receiver fires once per part, e.g.
			// three times for a three-part reply.
			for(int j=0;j<mSMSMessage.size();j++) 
			{
				sentPendingIntents.add(j, sentPI);
				deliveredPendingIntents.add(j, deliveredPI);
			}
			// Null numbers, or numbers of four characters or fewer, are skipped silently, yet the
			// sent event below is still tracked.
			if(incomingNumber!=null && incomingNumber.length()>4)
				sms.sendMultipartTextMessage(incomingNumber, null, mSMSMessage, sentPendingIntents, deliveredPendingIntents);
			easyTracker.send("app_action", "reply_sms BY " + userTrackInfo, "sleep_peacefully_reply_sms_sent", null);
		}catch (Exception e) {
			easyTracker.send("app_action", "reply_sms_error BY " + userTrackInfo , ""+e.getMessage(), null);
		}

	}

	/**
	 * Joins the fourteen values with '~', then adds six more '~' (five empty fields) and a fixed
	 * final token, and returns the encrypted text. Null arguments become the text "null".
	 */
	public static String buildCommonParams(String device_name, String user_email,String phone_no, String email_phone,String imei_no, String user_name,String dev_no,String device_ID,String spending_user_id,String user_id,String previous_user_id,String member_id,String sender_id,String group_id){
		String common_params =  device_name +"~"+ user_email +"~"+phone_no +"~"+ email_phone +"~"+imei_no +"~"+user_name +"~"+dev_no +"~"+device_ID +"~"+
		spending_user_id +"~"+user_id +"~"+previous_user_id +"~"+
		member_id +"~"+sender_id+"~"+group_id +"~"+"~"+"~"+"~"+"~"+"~"+"vendor_dummy_params";

		// A new encryptor is built on each call and stored in the static field. BasicTextEncryptor
		// uses a random salt, so equal inputs usually encrypt to different text.
		basicTextEncryptor = new BasicTextEncryptor();
		basicTextEncryptor.setPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");
		common_params=basicTextEncryptor.encrypt(common_params);
		return common_params;
	}
}
