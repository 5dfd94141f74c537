/*
 * Examines incoming SMS broadcasts while smart silent is on and general mode is off, and raises an
 * alert for messages marked as urgent. The text of all PDUs is joined, trimmed and lowercased. The
 * part up to the first "urgent" is then checked against a list of negated phrasings. For an urgent
 * message, and only when AppGlobalProp.urgentContactNumbers exists, it sets URGENT_SMS_LIST_SHOW
 * in both preferences and MyApplication. It adds the sender to that list once, saves the full
 * list, and opens SmartSilentAlarmAlertActivity with the sender's number.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.UrgentCallerItem;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IncomingSmsReceiver extends BroadcastReceiver {
	UrgentCallerItem urgentCallerItem;
	private EasyTracker easyTracker = null;
	AppSharedPreference pref;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			urgentCallerItem = new UrgentCallerItem();
			pref = new AppSharedPreference(context);
			String strOn = MyApplication.IS_SMART_SILENT_ON;
			if (strOn != null && strOn.equalsIgnoreCase("yes")) {
				boolean isGeneralModeOn = Constants.isGeneral(context);
				if (isGeneralModeOn) {
				} else {
					easyTracker = EasyTracker.getInstance(context);
					Bundle myBundle = intent.getExtras();
					// The pdus extra holds one byte array per message segment; a missing bundle or
					// extra throws, and the outer catch reports it.
					Object[] pdus = (Object[]) myBundle.get("pdus");
					// The sender comes from the first PDU; the text joins every segment of a
					// multipart message.
					SmsMessage messages = SmsMessage.createFromPdu((byte[]) pdus[0]);
					String strMsg = "";
					for (int i = 0; i < pdus.length; i++)
						strMsg += SmsMessage.createFromPdu((byte[]) pdus[i]).getDisplayMessageBody();
					strMsg = strMsg.trim();
					String strNumber = messages.getOriginatingAddress();
					// Lowercasing makes the keyword match ignore case, so "URGENT" and "Urgent"
					// both count.
					strMsg = strMsg.toLowerCase();
					if (strMsg != null && strMsg.contains("urgent")) {
						// Only the first occurrence is checked, so "not urgent, now urgent" is
						// treated as not urgent.
						int urgent_index = strMsg.indexOf("urgent");
						boolean urgent_sms = true;
						// Negated phrasings before "urgent" mark the message as not urgent
						if (urgent_index > 1) {
							String[] strings = new String[] { "not urgent",
									"not very urgent", "not so urgent",
									"not at all urgent", "non urgent",
									"non-urgent", "no urgent",
									"not really urgent", "saying urgent" };
							// Keeps the text through the end of the first "urgent", which is six
							// letters long. For example, "this is not urgent" has the index 12, so
							// the prefix is the whole message and contains "not urgent". An index
							// of 0 or 1 skips this check, since no listed phrase fits before it.
							String pre_urgent = strMsg.substring(0,
									(urgent_index + 6));
							for (int i1 = 0; i1 < strings.length; i1++) {
								if (pre_urgent != null
										&& pre_urgent.contains(strings[i1])) {
									urgent_sms = false;
									break;
								}
							}
						}
						if (urgent_sms) {
							// A null global list skips the whole urgent path: no flag, no popup
							// and no analytics event.
							if (AppGlobalProp.urgentContactNumbers != null) {
								pref.strictPutString("URGENT_SMS_LIST_SHOW", "yes");
								MyApplication.URGENT_SMS_LIST_SHOW = "yes";

								List<String> templist = new ArrayList<String>();
								for (int i1 = 0; i1 < AppGlobalProp.urgentContactNumbers
										.size(); i1++) {
									String number = AppGlobalProp.urgentContactNumbers
											.get(i1).getPhoneNumber();
									templist.add(number);
								}
								// A sender already in the list is not added again, but the popup
								// still opens below.
								if (templist != null
										&& templist.contains(strNumber)) {
									easyTracker
											.send("app_action",
													"urgent_sms",
													"smart_silent_urgent_sms_received_repeat",
													null);
								} else {
									// urgentCallerItem is created fresh for each broadcast, so
									// each added sender is a separate object.
									urgentCallerItem.setPhoneNumber(strNumber);
									AppGlobalProp.urgentContactNumbers.add(urgentCallerItem);
									if (AppGlobalProp.urgentContactNumbers.size() > 0) {
										String allSmsPhoneNumbers = "";
										for (int i1 = 0; i1 < AppGlobalProp.urgentContactNumbers
												.size(); i1++) {
											UrgentCallerItem item = AppGlobalProp.urgentContactNumbers
													.get(i1);
											String number = item
													.getPhoneNumber();
											// The saved string has a trailing comma, so senders A
											// and B become "A,B,".
											allSmsPhoneNumbers += number
													+ ",";
										}
										pref.strictPutString(
														"s_all_sms_phone_numbers",
														allSmsPhoneNumbers);
									}
									easyTracker
											.send("app_action",
													"urgent_sms",
													"smart_silent_urgent_sms_received_new",
													null);
								}
								Intent in = new Intent(context,
										SmartSilentAlarmAlertActivity.class);
								in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ActivityManager am = (ActivityManager) context
										.getSystemService(Context.ACTIVITY_SERVICE);
								// Gets the class name of the top activity in the most recent task,
								// or an empty string when no task is returned; if that name
								// contains SmartSilentPopup, CLEAR_TOP is added to the launch.
								List<ActivityManager.RunningTaskInfo> taskInfo = am
										.getRunningTasks(1);
								String TOP_ACTIVITY = taskInfo.isEmpty() ? "" : taskInfo.get(0).topActivity
										.getClassName();
								if (TOP_ACTIVITY
										.contains("SmartSilentPopup")) {

									in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Log.v("dsdsdsdsdsadd",
											"******Clear top*******");
								}
								// The popup receives the sender's number, not the message text,
								// under the msg key.
								in.putExtra("msg", strNumber);
								context.startActivity(in);
								easyTracker.send("app_action",
										"Urgent sms popup opened", pref
												.getString("user_email"),
										null);
							}
						} else {
							// A message whose first "urgent" is negated only sends this event; a
							// message without "urgent" sends nothing.
							easyTracker.send("app_action", "urgent_sms",
									"smart_silent_not_urgent_sms_received",
									null);
						}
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
}
