/*
 * Reads incoming SMS while sleep mode is on and treats a message as urgent when it contains
 * "urgent" without a negating phrase before it. For an urgent message it sets the
 * URGENT_SMS_LIST_SHOW flag in preferences and in MyApplication. It then adds the sender to
 * AppGlobalProp.urgentContactNumbers unless the sender is already listed, saves that list as a
 * comma-joined preference, and starts AlarmAlertActivity. The popup is started for new and repeat
 * senders alike; only the tracking event differs.
 */
package eltetor.smartsilent.helper.sleepinpeace;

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

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Checks whether an incoming sms contains the urgent keyword;
 * if so, the sender is recorded and the alarm alert popup is opened.
 */
public class SleepInPeaceIncomingSmsReceiver extends BroadcastReceiver {

	SleepInPeaceGlobal sleepInPeaceGlobal;
	UrgentCallerItem urgentCallerItem;
	AppSharedPreference pref;
	private EasyTracker easyTracker = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			// The inner catch reports ordinary exceptions with an error event plus a description;
			// the outer catch takes any Throwable, including one thrown from the inner handler.
			try {

				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);

				sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
				sleepInPeaceGlobal.appFlagCheck();
				urgentCallerItem = new UrgentCallerItem();
				pref = new AppSharedPreference(context);

				String SLEEP_IN_PEACE_STARTED=MyApplication.SLEEP_IN_PEACE_STARTED;
				
				Calendar calendar=Calendar.getInstance();
				int cur_hour=calendar.get(Calendar.HOUR_OF_DAY);
				int cur_min=calendar.get(Calendar.MINUTE);
				int date=calendar.get(Calendar.DAY_OF_MONTH);
				int month=calendar.get(Calendar.MONTH);
				int year=calendar.get(Calendar.YEAR);
				String user_name=pref.getString("s_user_name");
				userTrackInfo=user_name+" | Time = "+year+"."+(month+1)+"."+date+" "+cur_hour+":"+cur_min;
				
				if (SLEEP_IN_PEACE_STARTED != null && SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes")	
						&& !Constants.isGeneral(context))
				{

					easyTracker = EasyTracker.getInstance(context);

					Bundle bundle = intent.getExtras();
					
					// Only the first PDU in the "pdus" extra is parsed, so the body checked is
					// that PDU's text.
					SmsMessage latestSms = SmsMessage.createFromPdu((byte[])((Object[])bundle.get("pdus"))[0]);
					String strMsg = latestSms.getDisplayMessageBody();
					// Trimming and lowercasing first make the keyword and exclusion checks
					// case-insensitive and ignore surrounding spaces.
					strMsg=strMsg.trim();
					String strNumber = latestSms.getOriginatingAddress();
					strMsg=strMsg.toLowerCase();
					if ((strMsg != null) && (strMsg.contains("urgent")))
					{
						
						boolean urgent_sms = true;
						// Only the first occurrence of "urgent" is examined; an index of 0 or 1
						// skips the exclusion check because no phrase in the list fits before it.
						int urgent_index = strMsg.indexOf("urgent");
				        if(urgent_index > 1)
				        {     
				        	String[] exclude_words = {"not urgent","not very urgent","not so urgent","not at all urgent",
				        			"non urgent","non-urgent","no urgent","not really urgent","saying urgent"};
				        	
				        	// The prefix ends just after the first "urgent" (6 is its length). For
				        	// "this is not urgent" the index is 12, the prefix is the whole text
				        	// and contains "not urgent", so the message is not urgent. "not
				        	// urgent, actually urgent" is excluded the same way, because only the
				        	// first match is used.
				        	String pre_urgent = strMsg.substring(0, urgent_index+6);
				        	
				        	for(int i=0;i < exclude_words.length;i++)
				        	{            
				        		if((pre_urgent != null) && (pre_urgent.contains(exclude_words[i])))
				        		{   
				        			urgent_sms = false;
				        			break;
				        		}
				        	}
				        }
						
				        
						if(urgent_sms)
						{
							// If the global list is null, none of the urgent handling runs, not
							// even the popup.
							if(AppGlobalProp.urgentContactNumbers!=null){
								pref.strictPutString("URGENT_SMS_LIST_SHOW", "yes");
								
								MyApplication.URGENT_SMS_LIST_SHOW="yes";
								
								List<String> templist=new ArrayList<String>();
								for(int i=0;i<AppGlobalProp.urgentContactNumbers.size();i++)
								{
									String number=AppGlobalProp.urgentContactNumbers.get(i).getPhoneNumber();
									templist.add(number);
								}

								// A sender already in the list is not added again; only the
								// tracking event changes.
								if(templist!=null && templist.contains(strNumber)){
									easyTracker.send("app_action", "urgent_sms_received BY " + userTrackInfo , ""+ "sleep_peacefully_urgent_sms_received_repeat", null);

								}
								else{
									urgentCallerItem.setPhoneNumber(strNumber);
									AppGlobalProp.urgentContactNumbers.add(urgentCallerItem);

									if(AppGlobalProp.urgentContactNumbers.size()>0)
									{
										// Rebuilt from the whole list each time, e.g. senders 111
										// and 222 give "111,222,".
										String allSmsPhoneNumbers = "";
										for(int i=0;i<AppGlobalProp.urgentContactNumbers.size();i++)
										{
											String number=AppGlobalProp.urgentContactNumbers.get(i).getPhoneNumber();
											allSmsPhoneNumbers = allSmsPhoneNumbers+number+",";
										}
										pref.strictPutString("s_all_sms_phone_numbers", allSmsPhoneNumbers);
									}


									easyTracker.send("app_action", "urgent_sms_received BY "+ userTrackInfo , ""+ "sleep_peacefully_urgent_sms_received_new", null);

								}

								try
								{
									/**
									 * Get current activity.
									 */
									Intent alarmAlertActivityIntent = new Intent(context, AlarmAlertActivity.class);
									// Starting an activity from a receiver's context requires
									// FLAG_ACTIVITY_NEW_TASK.
									alarmAlertActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ActivityManager actManr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
									List<ActivityManager.RunningTaskInfo> taskInfoList = actManr.getRunningTasks(1);
									// Since Lollipop the list holds only this app's own tasks, and is
									// empty when it has none.
									String TOP_ACTIVITY = "";
									if (taskInfoList != null && taskInfoList.size() > 0)
										TOP_ACTIVITY = taskInfoList.get(0).topActivity.getClassName();
									// When AlarmAlertActivity is already on top, CLEAR_TOP is
									// added, so the launch goes to the existing instance instead
									// of stacking a new one above it.
									if(TOP_ACTIVITY.contains("AlarmAlertActivity"))
									{
										alarmAlertActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										Log.v("dsdsdsdsdsadd", "******Clear top*******");
									}


									context.startActivity(alarmAlertActivityIntent);
									easyTracker.send("app_action", "Urgent sms popup opened FOR " +userTrackInfo , pref.getString("user_email"), null);
								}
								catch(Exception ex)
								{
									// A failure to open the popup is logged as its own event and
									// does not reach the outer catches.
									easyTracker.send("app_action", "Urgent sms popup not opened FOR " +userTrackInfo , ex.getMessage(), null);
									ex.printStackTrace();
								}
							}

						}
						else
						{
							easyTracker.send("app_action", "not_urgent_sms_received BY " + userTrackInfo , ""+ "sleep_peacefully_not_urgent_sms_received", null);
						}
					}

				}

			}
			catch (Exception e)
			{
				easyTracker.send("app_action", "urgent_sms_received error BY "+ userTrackInfo , e.getMessage(), null);
				EasyTracker _easyTracker = EasyTracker.getInstance(context);
				_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(
						Thread.currentThread().getName(), e) , false);
			}

		}

		catch(Throwable t)
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t) , false);
		}
	}

	/** The user track info. */
	private String userTrackInfo = "";

}
