/*
 * Watches phone-state broadcasts while sleep mode is on and texts each caller whose call rang out
 * without being answered. RINGING records the caller number, OFFHOOK marks the call as answered,
 * and IDLE decides what to do. A rung, unanswered call from a number not yet in
 * AppGlobalProp.incomingContactNumbers is added to that list, the whole list is saved as a
 * comma-joined preference, and the stored sleep text is sent through Constants.sentSms. The call
 * state lives in static fields because one call spans several broadcasts, and IDLE clears it for
 * the next call.
 */
package eltetor.smartsilent.helper.sleepinpeace;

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

/** Sends the sleep SMS to callers whose calls were missed while sleep mode is on. */
public class SleepInPeaceIncomingCallReceiver extends BroadcastReceiver {

	SleepInPeaceGlobal sleepInPeaceGlobal;
	Constants constants = null;
	IncomingCallerItem incomingCallerItem = null;
	AppSharedPreference preference;
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// onReceive runs on the main thread, so a permit-all thread policy lets the preference
			// and sending work below do disk or network access without StrictMode complaints.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			constants = new Constants(context);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			sleepInPeaceGlobal.appFlagCheck();

			incomingCallerItem = new IncomingCallerItem();
			easyTracker = EasyTracker.getInstance(context);
			preference = new AppSharedPreference(context);

			String SLEEP_IN_PEACE_STARTED=MyApplication.SLEEP_IN_PEACE_STARTED;
			
			Calendar calendar=Calendar.getInstance();
			int cur_hour=calendar.get(Calendar.HOUR_OF_DAY);
			int cur_min=calendar.get(Calendar.MINUTE);
			int date=calendar.get(Calendar.DAY_OF_MONTH);
			int month=calendar.get(Calendar.MONTH);
			int year=calendar.get(Calendar.YEAR);
			String user_name=preference.getString("s_user_name");
			// Tag attached to every tracking event; Calendar.MONTH counts from zero, hence
			// month+1, and hour and minute are not zero-padded, so five past seven shows as "7:5".
			userTrackInfo=user_name+" | Time = "+year+"."+(month+1)+"."+date+" "+cur_hour+":"+cur_min;

			// Nothing happens unless the sleep-mode flag reads "yes" in any case and
			// Constants.isGeneral(context) is false.
			if (SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")	
					&& !Constants.isGeneral(context))
			{

				// The default of "yes" means a missing preference counts as auto SMS switched on.
				String smsOn =preference.getString("switch_auto_sms", "yes");

				if (smsOn != null && !smsOn.equals("") && smsOn.equalsIgnoreCase("yes"))
				{
						       
							try
							{
								TelephonyManager telephony = (TelephonyManager) context
										.getSystemService(Context.TELEPHONY_SERVICE);
								String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
								
								if (state != null) {

									if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
										// ring, callReceived and incomingNumber are static, so
										// this value is still there when the later OFFHOOK or IDLE
										// broadcast arrives.
										ring = true;

										// the caller number may be missing: the phone can send the
										// ringing broadcast twice, once with it and once without, in
										// either order, so a copy without it keeps the number known.
										String number = intent.getStringExtra("incoming_number");
										if(number!=null&&!number.equalsIgnoreCase(""))
											incomingNumber = number;

										// With no number known at all, ring is cleared, so the
										// following IDLE sends nothing for this call.
										if(incomingNumber==null||incomingNumber.equalsIgnoreCase(""))
										{
											ring=false;
										}
									}
									// An answered call sets this flag, which stops IDLE from
									// treating the call as missed.
									if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
										callReceived = true;
									}
									String action = intent.getAction();
									if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

										// Only a call that rang and was never picked up counts; an
										// answered call or an IDLE with no preceding ring falls
										// through to the reset.
										if (ring && !callReceived) {
											// If the global list is null, nothing is recorded or
											// sent, but the state is still reset below.
											if(AppGlobalProp.incomingContactNumbers!=null){
												List<String> templist=new ArrayList<String>();
												for(int i=0;i<AppGlobalProp.incomingContactNumbers.size();i++)
												{
													IncomingCallerItem item = AppGlobalProp.incomingContactNumbers.get(i);
													String number=item.getPhoneNumber();
													templist.add(number);
												}

												
												// A number already in the list gets no second SMS,
												// only a repeat-call tracking event.
												if(templist!=null && templist.contains(incomingNumber)){
													Log.v("SleepInPeaceIncomingCallReceiver","already exist");

													easyTracker.send("app_action", "sleep_peacefully_repeat_call_received BY " +userTrackInfo , ""+ incomingNumber, null);


												} else{

													// incomingCallerItem is created fresh in each
													// onReceive, so every added entry is a separate
													// object.
													incomingCallerItem.setPhoneNumber(incomingNumber);
													AppGlobalProp.incomingContactNumbers.add(incomingCallerItem);

													if(AppGlobalProp.incomingContactNumbers.size()>0)
													{
														// Rebuilds the string from the whole list each time,
														// e.g. two callers 111 and 222 give "111,222," with
														// a trailing comma.
														String allCallPhoneNumbers = "";
														for(int i=0;i<AppGlobalProp.incomingContactNumbers.size();i++)
														{
															IncomingCallerItem item = AppGlobalProp.incomingContactNumbers.get(i);
															String number=item.getPhoneNumber();
															allCallPhoneNumbers = allCallPhoneNumbers+number+",";
														}
														preference.strictPutString("s_all_call_phone_numbers", allCallPhoneNumbers);
													}

													// Uses the text saved by SleepInPeaceModePopup, or
													// the sleep_sms_text resource when none is stored.
													String message=preference.getString("SLEEP_DEFAULT_SMS_TEXT", context.getResources().getString(R.string.sleep_sms_text));


													easyTracker.send("app_action", "sleep_peacefully_new_call_received BY " + userTrackInfo, ""+ incomingNumber, null);
													Log.v("#######################", "send sms"+message);

													/**send sms*/
													if(message!=null&&!message.equals(""))
													{

														String title = context.getResources().getString(R.string.sleep_notification);
														constants.sentSms(userTrackInfo,incomingNumber,message,title);

													}

												}
											}
										}
										// Runs on every IDLE, sent or not, so the next call starts
										// with no ring, no answer and no number.
										ring = false;
										callReceived = false;
										incomingNumber = "";
									}
								}
							}
							catch(Exception e){
								// Errors in the phone-state handling are reported to analytics
								// instead of being thrown; the outer catch reports anything else
								// through the application context.
								easyTracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
							}
				}
				else
				{
					// When auto SMS is switched off, only a tracking event carrying the stored
					// user email is sent.
					easyTracker.send("app_action", "Auto sms switch OFF BY " + userTrackInfo , preference.getString("user_email"), null);
				}
			}

		}
		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t) , false);
		}
	}

	/** The ring. */
	private static boolean ring = false;

	/** The call received. */
	private static boolean callReceived = false;

	/** The incoming number. */
	private static String incomingNumber = "";
	/** The user track info. */
	private String userTrackInfo = "";
}
