/*
 * Reacts to phone-state broadcasts and detects missed calls, then texts the caller. This happens
 * only while smart silent is on, general mode is off and SEND_SMS_ON is "yes". A RINGING broadcast
 * with a non-empty number sets ring, and OFFHOOK sets callReceived. An IDLE broadcast treats ring
 * without callReceived as a missed call, then clears all three values. A missed number not yet in
 * AppGlobalProp.incomingContactNumbers is appended, the full list is saved to preferences, and
 * DEFAULT_SMS_TEXT is sent through Constants.sentSms when it is non-empty. Call state lives in
 * static fields, which carry it from one broadcast to the next.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.IncomingCallerItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Created fresh in every onReceive, so each number added to the global list is a separate
	 * object.
	 */
	IncomingCallerItem incomingCallerItem;
	private EasyTracker easyTracker = null;
	Constants constants;
	AppSharedPreference preference;
	private String userTrackInfo = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			constants = new Constants(context);
			incomingCallerItem = new IncomingCallerItem();
			easyTracker = EasyTracker.getInstance(context);
			preference = new AppSharedPreference(context);
			String strOn = MyApplication.IS_SMART_SILENT_ON;

			Calendar calendar = Calendar.getInstance();
			int cur_hour = calendar.get(Calendar.HOUR_OF_DAY);
			int cur_min = calendar.get(Calendar.MINUTE);
			int date = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String user_name = preference
					.getString("s_user_name");
			// Analytics tag made of the stored user name and the local time. Calendar months are
			// 0-based, hence the +1. Minutes are not padded, so 9:05 appears as 9:5.
			userTrackInfo = user_name + " | Time = " + year + "." + (month + 1)
					+ "." + date + " " + cur_hour + ":" + cur_min;
			// Only the value "yes", ignoring case, enables the feature; null or any other value
			// skips everything.
			if (strOn != null && strOn.equalsIgnoreCase("yes")) {

				// General mode turns off missed-call handling entirely; the empty branch does
				// nothing.
				boolean isGeneralModeOn = Constants.isGeneral(context);
				if (isGeneralModeOn) {
				} else {
					// A missing setting counts as "yes", so auto SMS stays on until it is set to
					// something else.
					String smsOn = preference.getString("SEND_SMS_ON", "yes");
					if (smsOn != null && !smsOn.equals("")
							&& smsOn.equalsIgnoreCase("yes")) {

						// An exception in this block is reported and resets the call state, as
						// IDLE does.
						try {
							TelephonyManager telephony = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							String state = intent
									.getStringExtra(TelephonyManager.EXTRA_STATE);
							if (state != null) {
								if (state
										.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
									ring = true;
									incomingNumber = intent
											.getStringExtra("incoming_number");
									// A ringing call with no number cannot be texted, so ring is
									// cleared and the call will not count as missed.
									if (incomingNumber == null
											|| incomingNumber
													.equalsIgnoreCase("")) 
										ring = false;
								}

								if (state
										.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
									// Answering marks the call as received, so the next IDLE does
									// not treat it as missed.
									callReceived = true;
								}

								String action = intent.getAction();
								if (state
										.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
									// A call that rang and was never answered counts as missed
									if (ring && !callReceived) {

										// If the global list is null, the missed call is dropped
										// with no message, though the state is still reset below.
										if (AppGlobalProp.incomingContactNumbers != null) {
											List<String> templist = new ArrayList<String>();
											for (int i = 0; i < AppGlobalProp.incomingContactNumbers
													.size(); i++) {
												IncomingCallerItem item = AppGlobalProp.incomingContactNumbers
														.get(i);
												String number = item
														.getPhoneNumber();
												templist.add(number);
											}
											// Each number is texted at most once while it stays in
											// the global list; a repeat only logs and sends an
											// analytics event.
											if (templist != null
													&& templist
															.contains(incomingNumber)) {
												Log.v("Smartsilent",
														"already exist");
												easyTracker
														.send("app_action",
																"smartsilent_repeat_call_received"+" BY "+userTrackInfo,
																"" + incomingNumber,
																null);
											} else {

												incomingCallerItem
														.setPhoneNumber(incomingNumber);
												AppGlobalProp.incomingContactNumbers
														.add(incomingCallerItem);
												// The saved string has a comma after every number,
												// so numbers A and B are stored as "A,B,".
												if (AppGlobalProp.incomingContactNumbers
														.size() > 0) {
													String allCallPhoneNumbers = "";
													for (int i = 0; i < AppGlobalProp.incomingContactNumbers
															.size(); i++) {
														IncomingCallerItem item = AppGlobalProp.incomingContactNumbers
																.get(i);
														String number = item
																.getPhoneNumber();
														allCallPhoneNumbers += number
																+ ",";
													}
													preference
															.strictPutString(
																	"s_all_call_phone_numbers",
																	allCallPhoneNumbers);
												}
												// An empty or missing DEFAULT_SMS_TEXT means the
												// caller is recorded but no SMS is sent.
												String message = preference
														.getString(
																"DEFAULT_SMS_TEXT",
																"");
												easyTracker
														.send("app_action",
																"smartsilent_new_call_received"+" BY "+userTrackInfo,
																"" + incomingNumber,
																null);
												Log.v("#######################",
														"send sms"
																+ message);
												if (message != null
														&& !message.equals("")) {
													String title = context
															.getResources()
															.getString(
																	R.string.title_smart_silent);
													constants.sentSms(userTrackInfo,incomingNumber,
															message, title);
												}
											}
										}
									}
									// Every IDLE clears the state, whether or not a missed call
									// was handled, so the next call starts fresh.
									ring = false;
									callReceived = false;
									incomingNumber = "";
								}
							}
						} catch (Exception e) {
							ring = false;
							callReceived = false;
							incomingNumber = "";
							EasyTracker.getInstance(MyApplication.getMyContext()).sendException(
									new AnalyticsExceptionParser().getDescription(e), false);
						}
					} else {
						// With auto SMS off, each qualifying phone-state broadcast only sends an
						// analytics event carrying the stored email.
						easyTracker
								.send("app_action",
										"Auto sms switch OFF"+" BY "+userTrackInfo,
										preference
												.getString("user_email"),
										null);
					}
				}
			}
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	/**
	 * Shared across broadcasts: RINGING sets ring and OFFHOOK sets callReceived, and IDLE or an
	 * exception in the state block clears both together with incomingNumber.
	 */
	private static boolean ring = false;
	private static boolean callReceived = false;

	private static String incomingNumber = "";
}
