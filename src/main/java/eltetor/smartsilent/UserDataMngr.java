/*
 * Sends reminder deletions, additions and edits to the app server as URL-encoded POST bodies, then
 * records the outcome locally. removeReminders clears the pending-deletion preferences once the
 * server confirms the delete. storeReminders writes the row's sync status to the local database
 * and sets the pending-sync preference flag according to the reply. Both methods report any
 * Throwable to EasyTracker and return the server reply, which stays "" if the failure came before
 * the POST returned.
 */
package eltetor.smartsilent;

import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.net.URLEncoder;

public class UserDataMngr {
	public static String MY_IMEI_NO = "";
	Context context;
	AppSharedPreference preference;
	EasyTracker easy_tracker;
	/**
	 * Any exception during setup is swallowed, so fields assigned after the failing step stay
	 * null.
	 */
	public UserDataMngr(Context con){
		try {
			context = con;
			preference = new AppSharedPreference(con);
			easy_tracker = EasyTracker.getInstance(context);
			
		} catch (Exception e) {
		}
		 
	}
	/**
	 * Returns the raw server reply; the user email from MyApplication is sent along with the row
	 * id.
	 */
	public String removeReminders(String l_row_id){
		String l_out = "";
		try {
			String l_action = "https://appserver.example/removetodo";
			String l_params = "sms_row_id="+URLEncoder.encode(l_row_id,"UTF-8") +
						   	  "&emails_list="+URLEncoder.encode(MyApplication.USER_EMAIL,"UTF-8");
			l_out = Constants.executeHttpPost(l_action,l_params);
			
			// Trimmed and case-insensitive, so a reply of " Deleted\n" also clears the pending id
			// and flag.
			if(l_out.trim().equalsIgnoreCase("deleted")){
				preference.strictPutString("rem_del_pending_id", "");
				preference.strictPutBoolean("rem_del_pending_flag", false);
				
			}
		} catch (Throwable e) {
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException((new StandardExceptionParser(context, null)).getDescription(Thread.currentThread().getName(), e), false);
		}
		return l_out;
	}
	
	
	public String storeReminders(String l_row_id, String l_to_list, String l_title_text,String l_body_text, 
			String l_repeat_type, String l_date_time, String l_created_date, 
			String l_user_id, String str_sound, String update_mode,String reminder_type){
	
		// Status is "5" by default and "7" only when str_sound is exactly "false"; a null
		// str_sound throws here and nothing is sent.
		String sms_status = "5";
		String l_out = "";
		try {
			if (str_sound.equals("false")) {
				sms_status = "7";
			}
		
			
			String l_action = "https://appserver.example/Honeynewtodo";
			// "edit" in any case selects the update endpoint; every other mode, "add" included,
			// posts to the create endpoint.
			if(update_mode.equalsIgnoreCase("edit")){
				l_action = "https://appserver.example/updatetodo";
			}
			String l_params = "sms_row_id="+URLEncoder.encode(l_row_id,"UTF-8") +
						   	  "&sms_to_list="+URLEncoder.encode(l_to_list,"UTF-8")+
						   	  "&sms_title_text="+URLEncoder.encode(l_title_text,"UTF-8") +
						   	  "&sms_body_text="+URLEncoder.encode(l_body_text,"UTF-8")+
						   	  "&sms_repeat_type="+URLEncoder.encode(l_repeat_type,"UTF-8")+
						   	  "&sms_date_time="+URLEncoder.encode(l_date_time,"UTF-8")+
						   	  "&sms_created_date="+URLEncoder.encode(l_created_date,"UTF-8")+
						   	  "&reminder_status="+URLEncoder.encode(sms_status,"UTF-8")+
						   	  "&emails_list="+URLEncoder.encode(MyApplication.USER_EMAIL,"UTF-8")+
						   	  "&reminder_type="+URLEncoder.encode(reminder_type,"UTF-8");
			l_out = Constants.executeHttpPost(l_action,l_params);
			DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
			mDBHelper.open();
			// Unlike removeReminders the reply is not trimmed, so "added\n" falls through to no
			// branch.
			if(l_out.equalsIgnoreCase("added") || l_out.equalsIgnoreCase("updated")){
				mDBHelper.updateSyncStatus(l_row_id, "completed");
				preference.strictPutBoolean("rem_sync_pending", false);
				
			} else if(l_out.equalsIgnoreCase("inactive") || l_out.equalsIgnoreCase("")){
				if(update_mode.equalsIgnoreCase("add") || update_mode.equalsIgnoreCase("edit")){
					preference.strictPutBoolean("rem_sync_pending", true);
					mDBHelper.updateSyncStatus(l_row_id, "update_pending");
					
				}
			} 
			mDBHelper.close();
		} catch (Throwable e) {
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException((new StandardExceptionParser(context, null)).getDescription(Thread.currentThread().getName(), e), false);
		}
		return l_out;
	}
}
