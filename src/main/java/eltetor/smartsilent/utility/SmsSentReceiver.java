/*
 * Handles the sent-status broadcast for an automatic reply SMS and chooses between retrying,
 * giving up and showing a success popup. It acts only while the share_sent_status preference is
 * start_sms, and then overwrites it with ok or notok, so further broadcasts are ignored until
 * start_sms is set again. On failure, the shared counter MyApplication.SMS_SENT_COMPLETED_PROCESS
 * allows up to three retries, each one minute later through SmsRetryReceiver. After that, the
 * number goes into the shared not-sent list and SmsNotSendPopup opens. On success, the counter
 * resets and a popup chosen by the title extra opens.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeacePopup;
import eltetor.smartsilent.helper.sleepinpeace.SmsNotSendPopup;
import eltetor.smartsilent.helper.smartsilent.SmartSilentPopup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class SmsSentReceiver extends BroadcastReceiver {
	String incomingNumber;
	String message;
	/**
	 * A fresh item is made for each broadcast. addNumbersToList fills it in and adds it to the
	 * shared list.
	 */
	SmsNotSendCallerItem smsNotSentCallerItem;
	private EasyTracker easyTracker = null;
	private AppSharedPreference f_pref = null;
	private int errorCode = 0;
	String reminder_type = "";
	String userTrackInfo;
	String title;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			smsNotSentCallerItem = new SmsNotSendCallerItem();
			easyTracker = EasyTracker.getInstance(context);
			f_pref = new AppSharedPreference(context);
			String shareSentStatus = f_pref.getString("share_sent_status");
			if (shareSentStatus != null && shareSentStatus.equals("start_sms")) {

				// Every result other than RESULT_OK counts as a failure. Codes without their own
				// case keep the default logError, which is other_error_ followed by the numeric
				// code.
				errorCode = 4; // unknown
				String smsStatus = "notok";
				String logError = "other_error_" + getResultCode();
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					errorCode = 0;
					smsStatus = "ok";
					logError = "no_error";
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					logError = "generic_failure";
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					logError = "radio_off";
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					logError = "null_pdu";
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					logError = "no_service";
					break;
				}
				// Written before the extras are read, so this send status is used up even if a
				// later step throws.
				f_pref.putString("share_sent_status", smsStatus);

				userTrackInfo = intent.getStringExtra("userTrackInfo");
				incomingNumber = intent.getStringExtra("incomingNumber");
				message = intent.getStringExtra("message");
				title = intent.getStringExtra("title");

				if (errorCode > 0) { // if sms is not sent
					easyTracker.send("app_action", "reply_sms_error For " + userTrackInfo, incomingNumber + ":"
							+ logError, null);
					// The counter is a static field, mirrored into the preferences. Trace:
					// failures 1, 2 and 3 give 1, 2 and 3, and each one schedules a retry. Failure
					// 4 gives 4, which resets the counter to 0 and shows the not-sent popup.
					MyApplication.SMS_SENT_COMPLETED_PROCESS = MyApplication.SMS_SENT_COMPLETED_PROCESS + 1;
					if (MyApplication.SMS_SENT_COMPLETED_PROCESS <= 3) {
						f_pref.strictPutInt("SMS_SENT_COMPLETED_PROCESS", MyApplication.SMS_SENT_COMPLETED_PROCESS);
						Calendar mycal = Calendar.getInstance();
						mycal.add(Calendar.MINUTE, 1);
						Intent in = new Intent(context, SmsRetryReceiver.class);
						in.putExtra("userTrackInfo", userTrackInfo);
						in.putExtra("incomingNumber", incomingNumber);
						in.putExtra("message", message);
						in.putExtra("title", title);
						// The fixed request code 222 with FLAG_UPDATE_CURRENT means a newer
						// failure replaces the pending retry and its extras instead of adding a
						// second alarm.
						PendingIntent pis = PendingIntent.getBroadcast(context, 222, in,
								PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						// From KitKat on, set may be deferred by the system, so setExact is used
						// to keep the one-minute delay.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							alarmManager.setExact(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
						} else {
							alarmManager.set(AlarmManager.RTC_WAKEUP, mycal.getTimeInMillis(), pis);
						}

					} else {
						MyApplication.SMS_SENT_COMPLETED_PROCESS = 0;
						f_pref.strictPutInt("SMS_SENT_COMPLETED_PROCESS", MyApplication.SMS_SENT_COMPLETED_PROCESS);
						easyTracker.send("app_action", "reply_sms_error Final for " + userTrackInfo, incomingNumber
								+ ":" + logError, null);

						addNumbersToList(incomingNumber);
						callSmsNotSentPopup(context, title);
					}

				} else {
					// make it to 0 again.
					MyApplication.SMS_SENT_COMPLETED_PROCESS = 0;
					f_pref.strictPutInt("SMS_SENT_COMPLETED_PROCESS", MyApplication.SMS_SENT_COMPLETED_PROCESS);
					easyTracker.send("app_action", "reply_sms_success For " + userTrackInfo, "" + incomingNumber,
							null);
					// Only a title equal to Smart Silent, ignoring case, picks that popup. Any
					// other title, or null, leads to the Sleep in Peace popup.
					if (title != null && title.equalsIgnoreCase("Smart Silent")) {
						startSmartSilentPopup(context);
					} else {
						startSleepInpeacePopup(context);
					}
				}
			}
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t), false);
		}
	}

	/**
	 * Adds the failed number to the shared not-sent list. Then it stores every not-sent number
	 * comma-joined, e.g. "111,222,".
	 */
	public void addNumbersToList(String incomingNumber) {
		// Reuses the item made in onReceive, so each failed broadcast adds exactly one object.
		smsNotSentCallerItem.setPhoneNumber(incomingNumber);
		AppGlobalProp.smsNotSentContactNumbers.add(smsNotSentCallerItem);
		if (AppGlobalProp.smsNotSentContactNumbers.size() > 0) {
			String allCallPhoneNumbers = "";
			// The whole string is rebuilt from the list on each call, so the stored value follows
			// the in-memory list, including a repeated number if it failed twice.
			for (int i = 0; i < AppGlobalProp.smsNotSentContactNumbers.size(); i++) {
				SmsNotSendCallerItem item = AppGlobalProp.smsNotSentContactNumbers.get(i);
				String number = item.getPhoneNumber();
				allCallPhoneNumbers += number + ",";
			}
			f_pref.strictPutString("s_sms_not_sent_phone_numbers", allCallPhoneNumbers);

		}
	}

	/**
	 * Does nothing while the shared not-sent list is empty.
	 */
	public void callSmsNotSentPopup(Context context, String title) {
		if (AppGlobalProp.smsNotSentContactNumbers.size() > 0) {
			Intent in = new Intent(context, SmsNotSendPopup.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most one running task. If its top activity is already SmsNotSendPopup,
			// CLEAR_TOP is added so a second copy is not stacked on top.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
			if (componentInfo != null && componentInfo.getClassName().contains("SmsNotSendPopup")) {
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.v("dsdsdsdsdsadd", "******Clear top*******");
			}

			in.putExtra("title", title);
			context.startActivity(in);
			easyTracker.send("app_action", "Auto sms sent popup opened FOR " + userTrackInfo,
					f_pref.getString("user_email"), null);
		}

	}

	/**
	 * Skipped while MyApplication.URGENT_SMS_LIST_SHOW is yes, after a null value has first been
	 * set to empty. Also skipped while the shared incoming-call list is empty.
	 */
	public void startSleepInpeacePopup(Context context) {
		if (MyApplication.URGENT_SMS_LIST_SHOW == null) {
			MyApplication.URGENT_SMS_LIST_SHOW = "";
		}
		String TOP_ACTIVITY = "";

		if (!MyApplication.URGENT_SMS_LIST_SHOW.equalsIgnoreCase("yes")) {
			if (AppGlobalProp.incomingContactNumbers.size() > 0) {
				Intent in = new Intent(context, SleepInPeacePopup.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				// If no task is returned, TOP_ACTIVITY stays empty and CLEAR_TOP is not added.
				if (taskInfo != null && taskInfo.size() > 0)
					TOP_ACTIVITY = taskInfo.get(0).topActivity.getClassName();
				if (TOP_ACTIVITY.contains("SleepInPeacePopup")) {
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Log.v("dsdsdsdsdsadd", "******Clear top*******");
				}
				// msg carries the incomingNumber field set in onReceive, and activity carries a
				// fixed label.
				in.putExtra("msg", incomingNumber);
				in.putExtra("activity", "SleepInPeaceIncomingCallReceiver");
				context.startActivity(in);
				easyTracker.send("app_action", "Auto sms sent popup opened FOR " + userTrackInfo,
						f_pref.getString("user_email"), null);
			}
		}
	}

	/**
	 * Same steps as startSleepInpeacePopup, except that it opens SmartSilentPopup and labels the
	 * activity extra IncomingCallReceiver.
	 */
	public void startSmartSilentPopup(Context context) {
		if (MyApplication.URGENT_SMS_LIST_SHOW == null) {
			MyApplication.URGENT_SMS_LIST_SHOW = "";
		}
		String TOP_ACTIVITY = "";

		if (!MyApplication.URGENT_SMS_LIST_SHOW.equalsIgnoreCase("yes")) {
			if (AppGlobalProp.incomingContactNumbers.size() > 0) {
				Intent in = new Intent(context, SmartSilentPopup.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				if (taskInfo != null && taskInfo.size() > 0)
					TOP_ACTIVITY = taskInfo.get(0).topActivity.getClassName();
				if (TOP_ACTIVITY.contains("SmartSilentPopup")) {
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Log.v("dsdsdsdsdsadd", "******Clear top*******");
				}
				in.putExtra("msg", incomingNumber);
				in.putExtra("activity", "IncomingCallReceiver");
				context.startActivity(in);
				easyTracker.send("app_action", "Auto sms sent popup opened FOR " + userTrackInfo,
						f_pref.getString("user_email"), null);
			}
		}
	}

}
