/*
 * Reacts to a package broadcast by refreshing the readiness flag. When the named package appears
 * in the stored "our_apps" text, it also sends an analytics event with the promotion state. The
 * package name is the scheme-specific part of the Intent data URI, and any failure is swallowed.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.EasyTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInstallReceiver extends BroadcastReceiver {
	
	
	private EasyTracker easyTracker = null;

	public static AppSharedPreference preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
		Uri data=intent.getData();  
		String str_Package=data.getSchemeSpecificPart();
		// Assigned before checkVersion, which writes through this static field.
		preferences = new AppSharedPreference(context);
		
		checkVersion(context);
		
		String installed_apps = preferences.getString("installed_apps", "");
		String current_promoted_app = preferences.getString("current_promoted_app", "");
		int current_display_count = preferences.getInt("current_display_count", 0);
		String our_apps = preferences.getString("our_apps", "");
		
		// A plain substring test, so any package name contained in the stored text counts.
		if(our_apps.contains(str_Package))
		{
			easyTracker = EasyTracker.getInstance(context);
			easyTracker.send("app_promotion",
					str_Package+" installed over "+installed_apps,
					current_display_count+" "+"current_promoted_app "+current_promoted_app,
					null);
		}
		}
		catch(Exception e)
		{}
	}
	
	
	public void checkVersion(Context context)
	{
	try
	 {
		 PackageInfo info = context.getPackageManager()
				 .getPackageInfo("eltetor.smartsilent", 0);

		 int code = info.versionCode;
		 String versionName = info.versionName;
		
		 // Below version code 16 the flag becomes "-1". Otherwise it becomes "0" unless it is
		 // already "1", and a null flag is left untouched.
		 if(code < 16){
				MyApplication.APP_READY = "-1";
				preferences.strictPutString("APP_READY", MyApplication.APP_READY);
		 }
		 else
		 {
			 String app_ready = MyApplication.APP_READY;
			 if(app_ready != null && !app_ready.equalsIgnoreCase("1"))
		  	{
		  		MyApplication.APP_READY = "0";
		  		preferences.strictPutString("APP_READY", MyApplication.APP_READY);
		  	}
		 }
		 
	 }
	catch (PackageManager.NameNotFoundException nnf)
	 {
		 nnf.printStackTrace();
	 }
	}
	
}
