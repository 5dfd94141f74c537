/*
 * Shows an alert either by opening its activity at once or by posting a notification and
 * remembering the notification id. setAlertNotification can post a notification first. It then
 * opens the Intent only when checkRunningTasks finds this app or a launcher in front; otherwise it
 * appends the id to the "alert_notification_list" preference, a "sep"-delimited string.
 * cancelAlertNotification takes the id back out of that string and cancels the posted
 * notification. Each public step swallows exceptions, so a failure leaves state as far as it got.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.R;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class AlertMngr 
{
	/**
	 * Set by setNotification; when false, setAlertNotification skips the notification and only
	 * opens or records the alert.
	 */
	private boolean f_notification = false;
	private boolean f_forceopen    = false;

	public void setNotification(boolean l_flag) 
	{
		f_notification = l_flag;
	}

	public void setAlertNotification(Context context, String contentTitle, String contentText, Intent l_int, int l_id) 
	{
		try
		{
			//1. Create Notification
			if(f_notification) 
				createNotification(context, contentTitle, contentText, l_int, l_id);

			//2. Start Activity (if task running relevant then immediately start)
			boolean l_showalert = false;
			// With f_forceopen false the choice rests on which task is in front, and
			// checkRunningTasks returns false on any error, so the id is then stored.
			if(f_forceopen)
				l_showalert = true;
			else
				l_showalert = checkRunningTasks(context);
			
			if(l_showalert)
				context.startActivity(l_int);
			else 
			{
				//3. store notification id in pref
				AppSharedPreference f_pref = new AppSharedPreference(context);
				String l_anlist = f_pref.getString("alert_notification_list");
				// A missing or empty list is seeded as "sep" so every id is wrapped by separators
				// on both sides; adding 3 then 7 gives "sep3sep" then "sep3sep7sep".
				if(l_anlist == null || l_anlist.equals("")) 
					l_anlist = "sep";
				// Searching for the separator-wrapped id keeps duplicates out and stops id 3 from
				// matching inside 13.
				if(l_anlist.indexOf("sep" + l_id + "sep") == -1) 
					l_anlist = l_anlist + l_id + "sep";
				f_pref.strictPutString("alert_notification_list", l_anlist);
			}
		}
		catch (Exception e) {}
	}
	
	public void cancelAlertNotification(Context context, int l_id)
	{
		try 
		{
			AppSharedPreference f_pref = new AppSharedPreference(context);
			String l_anlist = f_pref.getString("alert_notification_list");
			if(l_anlist == null || l_anlist.equals("")) 
				l_anlist = "sep";
			// Replacing "sepNsep" by a single "sep" keeps the separators of the neighbours:
			// removing 3 from "sep3sep7sep" leaves "sep7sep". The pattern is a regex, but an int
			// id only adds digits and perhaps a minus sign.
			l_anlist = l_anlist.replaceAll("sep"+l_id+"sep","sep");
			f_pref.strictPutString("alert_notification_list", l_anlist);
		} 
		catch(Exception e) 
		{
			// If reading or editing fails, the whole list is reset to its empty form; the
			// notification is still cancelled below.
			new AppSharedPreference(context).strictPutString("alert_notification_list", "sep");
		}
		destroyNotification(context, l_id);
	}
	
	@SuppressWarnings("deprecation")
	private void createNotification(Context context, String contentTitle, String contentText, Intent l_int, int l_id) 
	{
		try 
		{
			NotificationManager l_nmngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Broadcast fired when the user dismisses the notification, carrying the id as a
			// string extra.
			Intent l_cint = new Intent(context, eltetor.smartsilent.utility.NotificationDeleteReceiver.class);
			l_cint.putExtra("alert_notify_id", "" + l_id);
			// Using the id as request code gives each alert its own PendingIntent, and
			// FLAG_CANCEL_CURRENT replaces an earlier one with the same id so the newest extras
			// apply.
			PendingIntent l_pi = PendingIntent.getActivity(context, l_id, l_int, PendingIntent.FLAG_CANCEL_CURRENT);

		    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.customnotification);
		    
			int iconImage;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) iconImage = R.drawable.ic_launcher_notif1;
			else                             iconImage = R.drawable.ic_launcher;
			
			NotificationCompat.Builder l_notify = new NotificationCompat.Builder(context)
					.setSmallIcon(iconImage)
					.setContentTitle(contentTitle)
					.setContent(remoteViews)
					.setContentIntent(l_pi)
					.setDeleteIntent( PendingIntent.getBroadcast(context, l_id, l_cint, PendingIntent.FLAG_CANCEL_CURRENT) )
					.setAutoCancel(true);

		    remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
		    remoteViews.setTextViewText(R.id.title, contentTitle);
		    remoteViews.setTextViewText(R.id.text, contentText);
		
		    // From Lollipop on, both texts of the custom layout are set to opaque black.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    {
		    	remoteViews.setTextColor(R.id.title, 0xFF000000);
		    	remoteViews.setTextColor(R.id.text, 0xFF000000);
		    }
		    
			// Posting under the same id as the stored list entry lets cancelAlertNotification
			// remove it by that id.
			l_nmngr.notify(l_id, l_notify.build());
		} 
		catch (Exception e) {}
	}

	private void destroyNotification(Context context, int l_id) 
	{
		try 
		{
			NotificationManager l_nmngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			l_nmngr.cancel(l_id);
		} 
		catch (Exception e) {}
	}

	private boolean checkRunningTasks(Context context)
	{
		boolean l_showalert = false;
		try 
		{
			// getRunningTasks(1) yields the front task, and the string form of its top activity
			// includes the package, so a substring test decides. An empty list or refused access
			// throws, and the method returns false.
			ComponentName componentInfo = ((ActivityManager)
					context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
			String l_comp_pack_name = componentInfo + "";
			if( l_comp_pack_name.indexOf("eltetor.smartsilent") != -1 ||
				l_comp_pack_name.indexOf("android.launcher") != -1)
				 l_showalert = true;

		} 
		catch (Exception e) {}
		return l_showalert;
	}
	
}
