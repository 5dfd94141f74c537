/*
 * Handles a broadcast by reading the current ringer mode and moving the sleep-mode state between
 * started and finished. It saves the ringer mode it finds, then branches. On normal mode it ends
 * sleep mode. It tells a scheduled finish (the wakeup counter is above zero) from an early one,
 * removes the ongoing notification, and opens either an early-finish popup or the finish popup. On
 * vibrate or silent mode it acts only when the app's own flag says the app set that mode. It then
 * marks sleep mode started, posts the running notification and logs the start. State is shared
 * with the other sleep receivers through static fields on MyApplication mirrored into
 * AppSharedPreference.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.StrictMode;

import java.util.Calendar;

public class SleepInPeaceModeReceiver extends BroadcastReceiver
{
	private static AudioManager audio = null;
	private EasyTracker easyTracker= null;
	private AppSharedPreference preferences;
	SleepInPeaceGlobal sleepInPeaceGlobal;
	boolean check_early_popup = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Lifts StrictMode limits for this thread, so the disk and tracker calls below that run on
		// the receiver's main thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		try
		{
			preferences = new AppSharedPreference(context);
			
			// If the camera cannot be opened or released, no early-finish popup is shown.
			boolean noAction = false;
			try
			{
				Camera camera_demo = Camera.open();
				if(camera_demo !=null)
				{
					camera_demo.release();
				}
			}
			catch (Exception exc)
			{
				noAction = true;
			}
			
			
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			preferences = new AppSharedPreference(context);
			sleepInPeaceGlobal = new SleepInPeaceGlobal(context);
			easyTracker = EasyTracker.getInstance(context);
			sleepInPeaceGlobal.appFlagCheck();
			audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audio.getMode();
			// The flag is read once here and reset below, so only the first vibrate or silent
			// broadcast after the app set it is treated as app-started.
			String OUR_APP_STARTED_SILENT = MyApplication.OUR_APP_STARTED_SILENT;
			// The ringer mode is recorded before either branch runs, so it is kept even when a
			// later step throws into the outer catch.
			MyApplication.privious_mode = audio.getRingerMode();
			preferences.strictPutInt("privious_mode", audio.getRingerMode());
			
			if(audio.getRingerMode()==AudioManager.RINGER_MODE_NORMAL)
			{
				// A counter above zero means the wakeup receiver reached the wakeup time first, so
				// this is a scheduled finish. The counter is zeroed in memory and in preferences,
				// so a later broadcast is not counted again.
				if(MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS>0)
				{
					int attempt = MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS;
					MyApplication.WAKEUP_RECEIVER_COMPLETED_PROCESS = 0;
					preferences.strictPutInt("WAKEUP_RECEIVER_COMPLETED_PROCESS", 0);
					int wakeup_hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
					int wakeup_min = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
					int date = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE");
					int year = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR");
					int month = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH");
					String attempt_no = "";
					// The counter doubles as an attempt count: for example 3 logs "3 attempt",
					// while 1 adds no label.
					if(attempt>1)
					{
						attempt_no = attempt+" attempt";
					}
					// The stored month is printed plus one, so a stored 0 appears as 1.
					easyTracker.send("app_action", "SleepModeFinish", "Sleep Mode finished "+attempt_no+" FOR "+preferences.getString("user_email")+" | Time = "+year+"."+(month+1)+"."+date+" "+wakeup_hour+":"+wakeup_min,null);
				}
				else
				{
					// Normal mode returned without the wakeup receiver finishing, so this is an
					// early finish and a popup may be shown below.
					check_early_popup = true;
				}
				
				String s = MyApplication.SLEEP_IN_PEACE_STARTED;
				
				try
				{
					NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes the sleep-mode notification by its fixed id. On failure it is logged
					// and tried once more; if the retry throws, control goes to the outer catch
					// and the flag resets below are skipped.
					mgr.cancel(666);		
				}
				catch (Exception sleep_exc)
				{
					easyTracker.send("app_action", "SleepModeFinish", "Remove notification retry FOR "+preferences.getString("user_email")+" | Time = "+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR")+"."+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH")+"."+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE")+" "+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR")+":"+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN"),null);
					NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mgr.cancel(666);
					easyTracker.send("app_action", "SleepModeFinish", "Remove notification success while retry FOR "+preferences.getString("user_email")+" | Time = "+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_YEAR")+"."+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MONTH")+"."+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_DATE")+" "+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR")+":"+preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN"),null);
				}
				
				// The early popup needs all of these: an early finish, sleep mode marked started,
				// and the camera check above passing.
				if ( check_early_popup && MyApplication.SLEEP_IN_PEACE_STARTED != null &&
						MyApplication.SLEEP_IN_PEACE_STARTED.equalsIgnoreCase("yes") && !noAction)
				{
					KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					// A locked screen gets its own popup activity; both paths set
					// SWITCHED_OFF_EARLY before launching.
					if (km.isKeyguardLocked()) 
					{
						MyApplication.SWITCHED_OFF_EARLY = "yes";
						Intent smartfinish = new Intent(context, SleepInPeaceSilentModeOffLockedPopup.class);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// NEW_TASK is required to start an activity from a receiver's context;
						// NO_HISTORY keeps the popup out of the back stack once left.
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smartfinish);
						easyTracker.send("app_action", "SWITCHED_OFF_EARLY Locked Popup opened from receiver", "SWITCHED_OFF_EARLY_Locked_popup for "+preferences.getString("user_email"), null);
					}
					else
					{
						MyApplication.SWITCHED_OFF_EARLY = "yes";
						Intent smartfinish = new Intent(context, SleepInPeaceSilentModeOffPopup.class);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						smartfinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smartfinish);
						easyTracker.send("app_action", "SWITCHED_OFF_EARLY Unlocked Popup opened from receiver", "SWITCHED_OFF_EARLY_Unlocked_popup for "+preferences.getString("user_email"), null);
					}
				}
				// Sleep mode and its switch are marked off only after the popup decision, because
				// that decision reads SLEEP_IN_PEACE_STARTED.
				MyApplication.SLEEP_IN_PEACE_STARTED = "no";
				preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "no");
				
				MyApplication.SLEEP_SILENT_SWITCH_STATUS = false;
				preferences.strictPutBoolean("SLEEP_SILENT_SWITCH_STATUS", false);
				
				// On a scheduled finish the finish popup is shown instead, and end_popup_shown is
				// set first.
				if (!check_early_popup)
				{
					MyApplication.end_popup_shown = true;
					sleepInPeaceGlobal.callUrgentOrFinishPopup();
				}

			}
			else if(audio.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE || audio.getRingerMode()==AudioManager.RINGER_MODE_SILENT)
			{
				if(OUR_APP_STARTED_SILENT!=null && OUR_APP_STARTED_SILENT.equalsIgnoreCase("yes"))
				{
					MyApplication.OUR_APP_STARTED_SILENT = "no";
					
					// A counter above zero means the sleep receiver has just run, so the silence
					// is sleep mode starting; otherwise the app flag was set without it.
					if(MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS>0)
					{
						MyApplication.SLEEP_IN_PEACE_STARTED = "yes";
						preferences.strictPutString("SLEEP_IN_PEACE_STARTED", "yes");
						
						try
						{
							int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
							int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
							Calendar cal = sleepInPeaceGlobal.getCalendar();
							sleepInPeaceGlobal.sleepSilentRunNotify(cal, hour, minute);
							MyApplication.SLEEP_SILENT_SWITCH_STATUS = true;
							preferences.strictPutBoolean("SLEEP_SILENT_SWITCH_STATUS", true);
						}
						catch(Exception ex)
						{
							// The retry repeats the notification call but leaves the switch status
							// untouched; a second failure is only printed, and the start is still
							// logged.
							try
							{
								int hour = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_HOUR");
								int minute = preferences.getInt("SLEEP_IN_PEACE_WAKEUP_MIN");
								Calendar cal = sleepInPeaceGlobal.getCalendar();
								sleepInPeaceGlobal.sleepSilentRunNotify(cal, hour, minute);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						int attempt = MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS;
						MyApplication.SLEEP_RECEIVER_COMPLETED_PROCESS = 0;
						preferences.strictPutInt("SLEEP_RECEIVER_COMPLETED_PROCESS", 0);
						int sleep_hour = preferences.getInt("SLEEP_SILENT_HOUR");
						int sleep_min = preferences.getInt("SLEEP_SILENT_MIN");
						int date = preferences.getInt("SLEEP_SILENT_DATE");
						int year = preferences.getInt("SLEEP_SILENT_YEAR");
						int month = preferences.getInt("SLEEP_SILENT_MONTH");
						String attempt_no = "";
						if(attempt>1)
						{
							attempt_no = attempt+" attempt";
						}
						easyTracker.send("app_action", "SleepModeStart", "Sleep Mode started "+attempt_no+" FOR "+preferences.getString("user_email")+" | Time = "+year+"."+(month+1)+"."+date+" "+sleep_hour+":"+sleep_min,null);
					}
					else
					{
						easyTracker.send("app_action", "SleepModeStart", "Sleep Mode started by other APP",null);
					}
				}
			}
		}
		catch (Exception exce)
		{
			exce.printStackTrace();
		}
			
	}

}
