/*
 * Refreshes the app's locally stored promotion state, checks the user's subscription with a
 * server, and runs pending reminder, quote-app and payment housekeeping, all on the IntentService
 * worker thread. Promotion data lives in preferences as five parallel tilde-joined strings
 * (package ids, names, texts, urls, image urls) whose positions must stay aligned. Each pass
 * splits them, drops entries that are installed or completed, and rebuilds them with a "~" before
 * every entry. When promotion is already marked ready the stored lists are only pruned locally;
 * otherwise they are fetched from the server first and then pruned the same way. The later
 * sections run whether or not the network is up, and each has its own try block so one failure
 * doesn't stop the others.
 */
package eltetor.smartsilent;

import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.util.Base64;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.NetworkAvailability;
import eltetor.smartsilent.utility.TimerManager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds per-run scratch state in instance fields, so every call to onHandleIntent reassigns them
 * from preferences before use.
 */
public class ServerUpdateService extends IntentService {
static int size = 1024;
/**
 * Parallel arrays filled by split on each pass; index i in all five describes the same promoted
 * app, so they must have equal lengths or the rebuild loops throw and the catch at the end of the
 * promotion block marks promotion not ready.
 */
String[] promoted_appsArray;
String[] promoted_apps_nameArray;
String[] promoted_apps_textArray;
String[] promoted_apps_urlArray;
String[] promoted_apps_image_urlArray;
private Context appContext = null;
private AppSharedPreference preferences = null;
private EasyTracker easyTracker = null;
/**
 * Set only when the server response carries quote_app; while it stays empty the quote check near
 * the end falls back to a built-in package list.
 */
String quote_app="";
public ServerUpdateService() 
{
// IntentService uses this name for its worker thread.
super("ServerUpdateService");
}
@Override
protected void onHandleIntent(Intent intent) 
{
// Everything is wrapped so that any Throwable reaches the analytics report at the bottom instead
// of ending the service with an error.
try 
{
// Context comes from MyApplication and is used for preferences, the database and helper classes
// throughout the run.
appContext=MyApplication.getMyContext();
preferences = new AppSharedPreference(appContext);
easyTracker = EasyTracker.getInstance(getApplicationContext());
// Offline only skips the promotion block; the payment, reminder, quote and payment-update sections
// below still run.
boolean	networkAvailable = NetworkAvailability.checkStatus(this.appContext);
if(networkAvailable==false)
{
easyTracker.send("app_promotion","ServerUpdateService service", "No networkAvailability", null);
}
else
{
try 
{
	String promoted_apps = "";
	String promoted_apps_name = "";
	String promoted_apps_text = "";
	String promoted_apps_url = "";			 
	String promoted_apps_image_url = "";
	
	String removal_from_promoted_apps ="";		
	
	String current_promoted_app="";					
	String completed_apps = "";
	
	int no_of_apps = 0;
	// Defaults to this app's own package, so with no stored list only this app counts as one of
	// ours.
	String our_apps = this.preferences.getString("our_apps",appContext.getPackageName());									
	String installed_apps = preferences.getString("installed_apps","");
	PackageManager pm = getPackageManager();
	List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	
	//Lower max_display_count when more than one of our apps is installed
	this.preferences.strictPutInt("max_display_count",3);
	// Counts our apps that are installed: max_display_count starts at 3 and drops to 1 once a
	// second one is seen, e.g. our_apps "~x~y~z" with x and y installed gives a count of 2 and a
	// limit of 1.
	for (ApplicationInfo packageInfo : packages) 
	{
	// Matching is a substring test against the joined string, not an exact comparison of list
	// entries.
	if (our_apps.contains(packageInfo.packageName))
	{
	no_of_apps++;
	if(no_of_apps>1)
	{
	this.preferences.strictPutInt("max_display_count",1);
	}
	
	// installed_apps only grows here; a package is appended once and is never removed in this
	// code, even after it is uninstalled.
	if (!installed_apps.contains(packageInfo.packageName))
	{
	installed_apps=new StringBuilder(String.valueOf(installed_apps)).append("~").append(packageInfo.packageName).toString();
	//A newly installed app of ours has to be removed from the promoted apps
	removal_from_promoted_apps = "yes";
	}
	}
	}
	
	// Written only when something is recorded, so a stored value is never overwritten with an
	// empty string.
	if(!installed_apps.equals(""))
	{
	this.preferences.strictPutString("installed_apps",installed_apps);	
	}
	
	preferences.getString("app_promotion_ready","");
	// Ready means an earlier run already fetched and stored the lists, so this run only prunes
	// them locally and never calls the promotion server.
	if(preferences.getString("app_promotion_ready")!=null && preferences.getString("app_promotion_ready").equalsIgnoreCase("yes") )
	{
	current_promoted_app = preferences.getString("current_promoted_app","");
	// Pruning for installed apps is done only when this run found a newly installed app of ours.
	if(removal_from_promoted_apps.equalsIgnoreCase("yes"))
	{
	promoted_apps = this.preferences.getString("promoted_apps");
	// removeTilde trims the stored string before split, because split keeps a leading empty
	// element when the string starts with the separator.
	String c_promoted_apps_original  = removeTilde(promoted_apps); 
	promoted_appsArray = c_promoted_apps_original.split("~");
	List<String>promoted_appsList=new ArrayList();
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	promoted_appsList.add(promoted_appsArray[i]);
	}
	
	promoted_apps_name = this.preferences.getString("promoted_apps_name");
	String c_promoted_apps_name_original  = removeTilde(promoted_apps_name); 
	promoted_apps_nameArray = c_promoted_apps_name_original.split("~");
	List<String>promoted_apps_nameList=new ArrayList();
	for (int i = 0; i < promoted_apps_nameArray.length; i++) 
	{
	promoted_apps_nameList.add(promoted_apps_nameArray[i]);
	}
	
	promoted_apps_text = this.preferences.getString("promoted_apps_text");
	String c_promoted_apps_text_original  = removeTilde(promoted_apps_text); 
	promoted_apps_textArray = c_promoted_apps_text_original.split("~");
	List<String>promoted_apps_textList=new ArrayList();
	for (int i = 0; i < promoted_apps_textArray.length; i++) 
	{
	promoted_apps_textList.add(promoted_apps_textArray[i]);
	}
	
	promoted_apps_url = this.preferences.getString("promoted_apps_url");
	String c_promoted_apps_url_original  = removeTilde(promoted_apps_url); 
	promoted_apps_urlArray = c_promoted_apps_url_original.split("~");
	List<String>promoted_apps_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_urlArray.length; i++) 
	{
	promoted_apps_urlList.add(promoted_apps_urlArray[i]);
	}
	
	promoted_apps_image_url = this.preferences.getString("promoted_apps_image_url");
	String c_promoted_apps_image_url_original  = removeTilde(promoted_apps_image_url); 
	promoted_apps_image_urlArray = c_promoted_apps_image_url_original.split("~");
	List<String>promoted_apps_image_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_image_urlArray.length; i++) 
	{
	promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
	}
	
	promoted_apps="";
	promoted_apps_name="";
	promoted_apps_text="";
	promoted_apps_url="";
	promoted_apps_image_url="";
	// Keeps only entries whose package is not in installed_apps, appending the same index from all
	// five arrays so the rebuilt strings stay aligned.
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	if(!installed_apps.contains(promoted_appsArray[i]))
	{
	promoted_apps=new StringBuilder(String.valueOf(promoted_apps)).append("~").append(promoted_appsArray[i]).toString();
	promoted_apps_name=new StringBuilder(String.valueOf(promoted_apps_name)).append("~").append(promoted_apps_nameArray[i]).toString();
	promoted_apps_text=new StringBuilder(String.valueOf(promoted_apps_text)).append("~").append(promoted_apps_textArray[i]).toString();
	promoted_apps_url=new StringBuilder(String.valueOf(promoted_apps_url)).append("~").append(promoted_apps_urlArray[i]).toString();
	promoted_apps_image_url=new StringBuilder(String.valueOf(promoted_apps_image_url)).append("~").append(promoted_apps_image_urlArray[i]).toString();
	}
	else if(promoted_appsArray[i].equals(current_promoted_app))
	{
	// The app being shown is now installed, so it is cleared and its display count reset; the
	// selection step below can then choose another.
	current_promoted_app = "";
	this.preferences.strictPutString("current_promoted_app",current_promoted_app);
	this.preferences.strictPutInt("current_display_count",0);
	}
	}
	
	// An empty result means nothing is left to promote, so promotion is switched off and the
	// stored lists keep their old content.
	if(!promoted_apps.equals(""))
	{
	this.preferences.strictPutString("promoted_apps",promoted_apps);
	this.preferences.strictPutString("promoted_apps_name",promoted_apps_name);
	this.preferences.strictPutString("promoted_apps_text",promoted_apps_text);
	this.preferences.strictPutString("promoted_apps_url",promoted_apps_url);
	this.preferences.strictPutString("promoted_apps_image_url",promoted_apps_image_url);
	}
	else
	{
	this.preferences.strictPutString("app_promotion_ready","no");
	this.preferences.strictPutString("current_promoted_app","");
	}
	}
	// Read fresh here, because both selection passes below filter against it.
	completed_apps = this.preferences.getString("completed_apps","");
	
	// A new current app is chosen when none is set or the current one has been installed; with an
	// empty current app, installed_apps.contains("") is always true.
	if(current_promoted_app.equals("") || current_promoted_app==null || installed_apps.contains(current_promoted_app))		 
	{
	if(completed_apps.equals("") && !installed_apps.contains(current_promoted_app))
	{
	//No action to be taken
	}
	else
	{
	//refresh priority for next app
	promoted_apps = this.preferences.getString("promoted_apps");
	// First pass repeats the installed-app filter on the stored lists, so nothing installed can be
	// chosen below.
	String c_promoted_apps_original  = removeTilde(promoted_apps); 
	promoted_appsArray = c_promoted_apps_original.split("~");
	List<String>promoted_appsList=new ArrayList();
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	promoted_appsList.add(promoted_appsArray[i]);
	}
	
	promoted_apps_name = this.preferences.getString("promoted_apps_name");
	String c_promoted_apps_name_original  = removeTilde(promoted_apps_name); 
	promoted_apps_nameArray = c_promoted_apps_name_original.split("~");
	List<String>promoted_apps_nameList=new ArrayList();
	for (int i = 0; i < promoted_apps_nameArray.length; i++) 
	{
	promoted_apps_nameList.add(promoted_apps_nameArray[i]);
	}
	
	promoted_apps_text = this.preferences.getString("promoted_apps_text");
	String c_promoted_apps_text_original  = removeTilde(promoted_apps_text); 
	promoted_apps_textArray = c_promoted_apps_text_original.split("~");
	List<String>promoted_apps_textList=new ArrayList();
	for (int i = 0; i < promoted_apps_textArray.length; i++) 
	{
	promoted_apps_textList.add(promoted_apps_textArray[i]);
	}
	
	promoted_apps_url = this.preferences.getString("promoted_apps_url");
	String c_promoted_apps_url_original  = removeTilde(promoted_apps_url); 
	promoted_apps_urlArray = c_promoted_apps_url_original.split("~");
	List<String>promoted_apps_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_urlArray.length; i++) 
	{
	promoted_apps_urlList.add(promoted_apps_urlArray[i]);
	}
	
	promoted_apps_image_url = this.preferences.getString("promoted_apps_image_url");
	String c_promoted_apps_image_url_original  = removeTilde(promoted_apps_image_url); 
	promoted_apps_image_urlArray = c_promoted_apps_image_url_original.split("~");
	List<String>promoted_apps_image_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_image_urlArray.length; i++) 
	{
	promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
	}
	
	promoted_apps="";
	promoted_apps_name="";
	promoted_apps_text="";
	promoted_apps_url="";
	promoted_apps_image_url="";
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	if(!installed_apps.contains(promoted_appsArray[i]))
	{
	promoted_apps=new StringBuilder(String.valueOf(promoted_apps)).append("~").append(promoted_appsArray[i]).toString();
	promoted_apps_name=new StringBuilder(String.valueOf(promoted_apps_name)).append("~").append(promoted_apps_nameArray[i]).toString();
	promoted_apps_text=new StringBuilder(String.valueOf(promoted_apps_text)).append("~").append(promoted_apps_textArray[i]).toString();
	promoted_apps_url=new StringBuilder(String.valueOf(promoted_apps_url)).append("~").append(promoted_apps_urlArray[i]).toString();
	promoted_apps_image_url=new StringBuilder(String.valueOf(promoted_apps_image_url)).append("~").append(promoted_apps_image_urlArray[i]).toString();
	}
	else if(promoted_appsArray[i].equals(current_promoted_app))
	{
	current_promoted_app = "";
	this.preferences.strictPutString("current_promoted_app",current_promoted_app);
	this.preferences.strictPutInt("current_display_count",0);
	}
	}
	
	if(!promoted_apps.equals(""))
	{
	this.preferences.strictPutString("promoted_apps",promoted_apps);
	this.preferences.strictPutString("promoted_apps_name",promoted_apps_name);
	this.preferences.strictPutString("promoted_apps_text",promoted_apps_text);
	this.preferences.strictPutString("promoted_apps_url",promoted_apps_url);
	this.preferences.strictPutString("promoted_apps_image_url",promoted_apps_image_url);
	}
	
	// Second pass re-splits the strings just filtered (not what is stored) and filters them
	// against completed_apps.
	promoted_apps  = removeTilde(promoted_apps); 
	promoted_appsArray = promoted_apps.split("~");
	promoted_appsList=new ArrayList();
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	promoted_appsList.add(promoted_appsArray[i]);
	}
	
	promoted_apps_name  = removeTilde(promoted_apps_name); 
	promoted_apps_nameArray = promoted_apps_name.split("~");
	promoted_apps_nameList=new ArrayList();
	for (int i = 0; i < promoted_apps_nameArray.length; i++) 
	{
	promoted_apps_nameList.add(promoted_apps_nameArray[i]);
	}
	
	promoted_apps_text  = removeTilde(promoted_apps_text); 
	promoted_apps_textArray = promoted_apps_text.split("~");
	promoted_apps_textList=new ArrayList();
	for (int i = 0; i < promoted_apps_textArray.length; i++) 
	{
	promoted_apps_textList.add(promoted_apps_textArray[i]);
	}
	
	promoted_apps_url  = removeTilde(promoted_apps_url); 
	promoted_apps_urlArray = promoted_apps_url.split("~");
	promoted_apps_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_urlArray.length; i++) 
	{
	promoted_apps_urlList.add(promoted_apps_urlArray[i]);
	}
	
	promoted_apps_image_url  = removeTilde(promoted_apps_image_url); 
	promoted_apps_image_urlArray = promoted_apps_image_url.split("~");
	promoted_apps_image_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_image_urlArray.length; i++) 
	{
	promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
	}
	
	promoted_apps="";
	promoted_apps_name="";
	promoted_apps_text="";
	promoted_apps_url="";
	promoted_apps_image_url="";
	// The first entry not in completed_apps becomes current and its fields are copied to
	// current_promoted_app_*, e.g. "~a~b~c" with completed "~a" makes b current and stores "~b~c".
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	if(!completed_apps.contains(promoted_appsArray[i]))
	{
	if(promoted_apps.equals(""))
	{
	this.preferences.strictPutString("current_promoted_app",promoted_appsArray[i]);
	this.preferences.strictPutString("current_promoted_app_name",promoted_apps_nameArray[i]);
	this.preferences.strictPutString("current_promoted_app_text",promoted_apps_textArray[i]);
	this.preferences.strictPutString("current_promoted_app_url",promoted_apps_urlArray[i]);
	this.preferences.strictPutString("current_promoted_app_image_url",promoted_apps_image_urlArray[i]);
	this.preferences.strictPutInt("current_display_count",0);
	}
	promoted_apps=new StringBuilder(String.valueOf(promoted_apps)).append("~").append(promoted_appsArray[i]).toString();
	promoted_apps_name=new StringBuilder(String.valueOf(promoted_apps_name)).append("~").append(promoted_apps_nameArray[i]).toString();
	promoted_apps_text=new StringBuilder(String.valueOf(promoted_apps_text)).append("~").append(promoted_apps_textArray[i]).toString();
	promoted_apps_url=new StringBuilder(String.valueOf(promoted_apps_url)).append("~").append(promoted_apps_urlArray[i]).toString();
	promoted_apps_image_url=new StringBuilder(String.valueOf(promoted_apps_image_url)).append("~").append(promoted_apps_image_urlArray[i]).toString();
	}
	else if(promoted_appsArray[i].equals(current_promoted_app))
	{
	// A current app that appears in completed_apps is cleared with its display count reset to 0.
	current_promoted_app = "";
	this.preferences.strictPutString("current_promoted_app",current_promoted_app);
	this.preferences.strictPutInt("current_display_count",0);
	}
	}	 	
	// When every entry is completed, promotion is switched off and the stored lists are left
	// unchanged.
	if(!promoted_apps.equals(""))
	{
	this.preferences.strictPutString("promoted_apps",promoted_apps);
	this.preferences.strictPutString("promoted_apps_name",promoted_apps_name);
	this.preferences.strictPutString("promoted_apps_text",promoted_apps_text);
	this.preferences.strictPutString("promoted_apps_url",promoted_apps_url);
	this.preferences.strictPutString("promoted_apps_image_url",promoted_apps_image_url);
	}
	else
	{
	this.preferences.strictPutString("app_promotion_ready","no");
	}
	}
	// Logs the list left after cleaning along with the installed and completed lists.
	easyTracker.send("app_promotion","Cleaned promoted_apps", "promoted_apps=" +promoted_apps +"|installed_apps="+installed_apps+"|"+ "completed_apps="+completed_apps, null);
	}
	}
	else
	{	
	// Not ready: fetch fresh lists from the server using this app's version name and the known
	// installed apps.
	PackageInfo pInfo;
	String l_version = "";
			
	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	l_version = pInfo.versionName;
	
	// Each value is URL-encoded as UTF-8, so the tilde-joined installed_apps travels as one
	// parameter.
	String paramList = "&app_name="+URLEncoder.encode(getResources().getString(R.string.app_name),"UTF-8")
					+"&installed_apps="+URLEncoder.encode(installed_apps, "UTF-8")
					+ "&version_name=" + URLEncoder.encode(l_version,"UTF-8");
	
	String actionUrl = "https://appserver.example/SmartAppPromotion";
	String l_out = Constants.executeHttpPost(actionUrl, paramList);
	// Success is recognised by a single-quoted status substring before parsing; org.json accepts
	// single-quoted strings, and any other response sets promotion to not ready.
	if(l_out!=null && l_out.contains("'status_code':'1'"))
	{
	String data_received = "";
	JSONObject jsonObj;
	jsonObj = new JSONObject(l_out);
	// getString throws when the key is missing; the exception reaches the Throwable catch below,
	// which marks promotion not ready.
	our_apps = jsonObj.getString("str_our_apps");
	// A non-empty our_apps list from the server replaces the stored one, and the installed scan is
	// repeated with it, starting from the stored installed_apps.
	if(our_apps!=null && !our_apps.equals(""))
	{
	if(!our_apps.equals(""))
	{
	preferences.strictPutString("our_apps", our_apps);
	}
	PackageManager pm1 = getPackageManager();
	List<ApplicationInfo> packages1 = pm1.getInstalledApplications(PackageManager.GET_META_DATA);
	int no_of_apps1 = 0;
	
	//Lower max_display_count when more than one of our apps is installed
	preferences.strictPutInt("max_display_count",3);
	installed_apps = this.preferences.getString("installed_apps","");		
	for (ApplicationInfo packageInfo : packages1) 
	{
	if (our_apps.contains(packageInfo.packageName))
	{
	no_of_apps1++;
	if(no_of_apps1>1)
	{
	preferences.strictPutInt("max_display_count",1);
	}
	
	if (!installed_apps.contains(packageInfo.packageName))
	{
	installed_apps=new StringBuilder(String.valueOf(installed_apps)).append("~").append(packageInfo.packageName).toString();
	}
	}
	}
	
	if(!installed_apps.equals(""))
	{
	this.preferences.strictPutString("installed_apps",installed_apps);
	}
	}
	else
	{
	// data_received "no" marks an incomplete response; the fields read after it are then not
	// stored and no lists are processed below.
	data_received = "no";
	}
	
	// promoted_apps and promoted_apps_name are stored only while the response is still complete;
	// text, url and image url also go to "no" when an earlier field failed.
	promoted_apps = jsonObj.getString("promoted_apps");
	if(promoted_apps!=null && !promoted_apps.equals(""))
	{
	if(!data_received.equals("no") && !promoted_apps.equals(""))
	{
	this.preferences.strictPutString("promoted_apps", promoted_apps);
	}
	}
	else
	{
	data_received = "no";
	}
	
	promoted_apps_name = jsonObj.getString("promoted_apps_name");
	if(promoted_apps_name!=null && !promoted_apps_name.equals(""))
	{
	if(!data_received.equals("no") && !promoted_apps_name.equals(""))
	{
	this.preferences.strictPutString("promoted_apps_name", promoted_apps_name);
	}
	}
	else
	{
	data_received = "no";
	}
	
	promoted_apps_text = jsonObj.getString("promoted_apps_text");
	if(promoted_apps_text!=null && !promoted_apps_text.equals("") && !data_received.equals("no"))
	{
	if(!data_received.equals("no") && !promoted_apps_text.equals(""))
	{
	this.preferences.strictPutString("promoted_apps_text", promoted_apps_text);
	}
	}
	else
	{
	data_received = "no";
	}
	
	promoted_apps_url = jsonObj.getString("promoted_apps_url");
	if(promoted_apps_url!=null && !promoted_apps_url.equals("")&& !data_received.equals("no"))
	{
	if(!data_received.equals("no") && !promoted_apps_url.equals(""))
	{
	this.preferences.strictPutString("promoted_apps_url", promoted_apps_url);
	}
	}
	else
	{
	data_received = "no";
	}
	
	promoted_apps_image_url = jsonObj.getString("promoted_apps_image_url");
	if(promoted_apps_image_url!=null && !promoted_apps_image_url.equals("")&& !data_received.equals("no"))
	{
	if(!data_received.equals("no") && !promoted_apps_image_url.equals(""))
	{
	this.preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
	}
	}
	else
	{
	data_received = "no";
	}

	// quote_app is optional, so its own try block ignores a missing key and leaves the field as it
	// was.
	try 
	{
	quote_app = jsonObj.getString("quote_app");
	if(quote_app!=null && !quote_app.equals("")&& !data_received.equals("no"))
	{		
	if(!data_received.equals("no") && !quote_app.equals(""))
	{
	this.preferences.strictPutString("quote_app", quote_app);
	}
	}
	} 
	catch (Exception e) 
	{
	}	
	
	// Only a complete response is processed: first drop installed apps, then choose the current
	// app from entries not yet completed.
	if(!data_received.equals("no"))
	{
	completed_apps = preferences.getString("completed_apps","");		
	promoted_apps  = removeTilde(promoted_apps); 
	promoted_appsArray = promoted_apps.split("~");
	List<String>promoted_appsList=new ArrayList();
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	promoted_appsList.add(promoted_appsArray[i]);
	}
	
	promoted_apps_name  = removeTilde(promoted_apps_name); 
	promoted_apps_nameArray = promoted_apps_name.split("~");
	List<String>promoted_apps_nameList=new ArrayList();
	for (int i = 0; i < promoted_apps_nameArray.length; i++) 
	{
	promoted_apps_nameList.add(promoted_apps_nameArray[i]);
	}
	
	promoted_apps_text  = removeTilde(promoted_apps_text); 
	promoted_apps_textArray = promoted_apps_text.split("~");
	List<String>promoted_apps_textList=new ArrayList();
	for (int i = 0; i < promoted_apps_textArray.length; i++) 
	{
	promoted_apps_textList.add(promoted_apps_textArray[i]);
	}
	
	promoted_apps_url  = removeTilde(promoted_apps_url); 
	promoted_apps_urlArray = promoted_apps_url.split("~");
	List<String>promoted_apps_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_urlArray.length; i++) 
	{
	promoted_apps_urlList.add(promoted_apps_urlArray[i]);
	}
	
	promoted_apps_image_url  = removeTilde(promoted_apps_image_url); 
	promoted_apps_image_urlArray = promoted_apps_image_url.split("~");
	List<String>promoted_apps_image_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_image_urlArray.length; i++) 
	{
	promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
	}
	
	promoted_apps="";
	promoted_apps_name="";
	promoted_apps_text="";
	promoted_apps_url="";
	promoted_apps_image_url="";
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	if(!installed_apps.contains(promoted_appsArray[i]))
	{
	promoted_apps=new StringBuilder(String.valueOf(promoted_apps)).append("~").append(promoted_appsArray[i]).toString();
	promoted_apps_name=new StringBuilder(String.valueOf(promoted_apps_name)).append("~").append(promoted_apps_nameArray[i]).toString();
	promoted_apps_text=new StringBuilder(String.valueOf(promoted_apps_text)).append("~").append(promoted_apps_textArray[i]).toString();
	promoted_apps_url=new StringBuilder(String.valueOf(promoted_apps_url)).append("~").append(promoted_apps_urlArray[i]).toString();
	promoted_apps_image_url=new StringBuilder(String.valueOf(promoted_apps_image_url)).append("~").append(promoted_apps_image_urlArray[i]).toString();
	}
	}
	// Unlike the ready path, the filtered lists are stored even when empty.
	this.preferences.strictPutString("promoted_apps", promoted_apps);
	this.preferences.strictPutString("promoted_apps_name", promoted_apps_name);
	this.preferences.strictPutString("promoted_apps_text", promoted_apps_text);
	this.preferences.strictPutString("promoted_apps_url", promoted_apps_url);
	this.preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
	
	promoted_apps  = removeTilde(promoted_apps); 
	promoted_appsArray = promoted_apps.split("~");
	promoted_appsList=new ArrayList();
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	promoted_appsList.add(promoted_appsArray[i]);
	}
	
	promoted_apps_name  = removeTilde(promoted_apps_name); 
	promoted_apps_nameArray = promoted_apps_name.split("~");
	promoted_apps_nameList=new ArrayList();
	for (int i = 0; i < promoted_apps_nameArray.length; i++) 
	{
	promoted_apps_nameList.add(promoted_apps_nameArray[i]);
	}
	
	promoted_apps_text  = removeTilde(promoted_apps_text); 
	promoted_apps_textArray = promoted_apps_text.split("~");
	promoted_apps_textList=new ArrayList();
	for (int i = 0; i < promoted_apps_textArray.length; i++) 
	{
	promoted_apps_textList.add(promoted_apps_textArray[i]);
	}
	
	promoted_apps_url  = removeTilde(promoted_apps_url); 
	promoted_apps_urlArray = promoted_apps_url.split("~");
	promoted_apps_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_urlArray.length; i++) 
	{
	promoted_apps_urlList.add(promoted_apps_urlArray[i]);
	}
	
	promoted_apps_image_url  = removeTilde(promoted_apps_image_url); 
	promoted_apps_image_urlArray = promoted_apps_image_url.split("~");
	promoted_apps_image_urlList=new ArrayList();
	for (int i = 0; i < promoted_apps_image_urlArray.length; i++) 
	{
	promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
	}
	
	promoted_apps="";
	promoted_apps_name="";
	promoted_apps_text="";
	promoted_apps_url="";
	promoted_apps_image_url="";
	for (int i = 0; i < promoted_appsArray.length; i++) 
	{
	// Same selection rule as the ready path: the first entry not in completed_apps becomes current
	// with a display count of 0.
	if(!completed_apps.contains(promoted_appsArray[i]))
	{
	if(promoted_apps.equals(""))
	{
	this.preferences.strictPutString("current_promoted_app", promoted_appsArray[i]);
	this.preferences.strictPutString("current_promoted_app_name", promoted_apps_nameArray[i]);
	this.preferences.strictPutString("current_promoted_app_text", promoted_apps_textArray[i]);
	this.preferences.strictPutString("current_promoted_app_url", promoted_apps_urlArray[i]);
	this.preferences.strictPutString("current_promoted_app_image_url", promoted_apps_image_urlArray[i]);
	this.preferences.strictPutInt("current_display_count", 0);
	}
	promoted_apps=new StringBuilder(String.valueOf(promoted_apps)).append("~").append(promoted_appsArray[i]).toString();
	promoted_apps_name=new StringBuilder(String.valueOf(promoted_apps_name)).append("~").append(promoted_apps_nameArray[i]).toString();
	promoted_apps_text=new StringBuilder(String.valueOf(promoted_apps_text)).append("~").append(promoted_apps_textArray[i]).toString();
	promoted_apps_url=new StringBuilder(String.valueOf(promoted_apps_url)).append("~").append(promoted_apps_urlArray[i]).toString();
	promoted_apps_image_url=new StringBuilder(String.valueOf(promoted_apps_image_url)).append("~").append(promoted_apps_image_urlArray[i]).toString();
	}
	}	 	
	if(!promoted_apps.equals(""))
	{
	this.preferences.strictPutString("promoted_apps",promoted_apps);
	this.preferences.strictPutString("promoted_apps_name",promoted_apps_name);
	this.preferences.strictPutString("promoted_apps_text",promoted_apps_text);
	this.preferences.strictPutString("promoted_apps_url",promoted_apps_url);
	this.preferences.strictPutString("promoted_apps_image_url",promoted_apps_image_url);
	}
	}
	
	// Final flag: "yes" only when the response was complete and at least one app is left; an empty
	// list or an incomplete response leaves "no".
	if(promoted_apps.equals(""))
	this.preferences.strictPutString("app_promotion_ready","no");
	if(!data_received.equals("no") && !promoted_apps.equals(""))
	{
	this.preferences.strictPutString("app_promotion_ready","yes");
	easyTracker.send("app_promotion","New promoted_apps", "promoted_apps=" +promoted_apps +"|installed_apps="+installed_apps+"|"+ "completed_apps="+completed_apps, null);
	}
	else if(!data_received.equals("no") && promoted_apps.equals(""))
	easyTracker.send("app_promotion", "No new promoted_apps", "installed_apps="+installed_apps+"|completed_apps="+completed_apps, null);
	
	if(data_received.equals("no"))
	this.preferences.strictPutString("app_promotion_ready","no");
	}
	else
	{
	this.preferences.strictPutString("app_promotion_ready","no");	
	}
	}
	}
	catch (Throwable e) 
	{
	// Any failure while fetching or parsing leaves promotion not ready, so the next run tries the
	// server again.
	this.preferences.strictPutString("app_promotion_ready","no");
	}
	}
	

	try 
	{
	// Only status 0 is checked with the server; -1, 1 and 2 are kept without a new check.
	if(MyApplication.USER_PAYMENT_STATUS==0)
	{
	String validation_email_address = MyApplication.USER_EMAIL;
	
	// The email is encoded with web-safe Base64 and then URL-encoded; a null USER_EMAIL throws
	// here and the catch below skips the whole check.
	String paramList = "&user_m=" + URLEncoder.encode(""+new String(Base64.encodeWebSafe(validation_email_address.getBytes(), true)) + "","UTF-8") 
	+"&app_name=" + URLEncoder.encode(MyApplication.getMyContext().getResources().getString(R.string.app_name).toString(),"UTF-8")
	+"&subscription_id=" + URLEncoder.encode("premium_smart_annual_199","UTF-8");
	
	String actionUrl = "https://subscriptions.example/SmartUserCheck";
	String l_out = Constants.executeHttpPost(actionUrl, paramList);

	JSONObject json_Obj;
	// This endpoint reports a usable result with status_code '0', unlike the promotion endpoint's
	// '1'.
	if(l_out!=null && l_out.contains("'status_code':'0'"))
	{
	json_Obj = new JSONObject(l_out);
	String user_name = json_Obj.getString("user_name");
	String expiry_date = json_Obj.getString("expiry_date");
	String payment_status = json_Obj.getString("payment_status");
	
	// A non-numeric payment_status throws and the whole check is skipped by the empty catch.
	int i_payment_status = Integer.parseInt(payment_status);
	
	// Each known status is written both to the static field and to preferences; any other value
	// leaves the user at 0, so the check repeats on the next run.
	switch (i_payment_status) 
	{				
	case -1:
	MyApplication.USER_PAYMENT_STATUS = -1;
	this.preferences.strictPutInt("USER_PAYMENT_STATUS",-1);
	break;
	case 1:
	MyApplication.USER_PAYMENT_STATUS = 1;
	this.preferences.strictPutInt("USER_PAYMENT_STATUS",1);
	break;
	case 2:
	long tempDate = 0;
	try
	{
	// An expiry that doesn't parse leaves tempDate at 0, which logs an analytics event but still
	// records status 2 and the user name without updating the expiry.
	tempDate = Long.parseLong(expiry_date);
	}
	catch(Exception e)
	{
	}
	if(tempDate==0)
	{
	easyTracker.send("app_promotion","ServerUpdateService_service", "USER_PAID_But_No_expiry_date", null);
	}
	if(tempDate>0)
	{	
	MyApplication.PAYMENT_EXPIRY_TIME = tempDate;
	this.preferences.strictPutLong("PAYMENT_EXPIRY_TIME",tempDate);
	}
	MyApplication.USER_PAYMENT_STATUS = 2;
	this.preferences.strictPutInt("USER_PAYMENT_STATUS",2);
	MyApplication.PAID_USER_NAME = user_name;
	this.preferences.strictPutString("PAID_USER_NAME",user_name);
	break;
	}
	}
	}
	}
	catch (Exception e) 
	{
	}

	try 
	{
	// When the flag is set, fetchBendingReminders is called on an opened database; the flag isn't
	// cleared in this code.
	boolean rem_sync_pending = this.preferences.getBoolean("rem_sync_pending"); 
	if(rem_sync_pending)
	{
	DatabaseAdapter mDBHelper = new DatabaseAdapter(appContext);
	mDBHelper.open();					
	mDBHelper.fetchBendingReminders();
	mDBHelper.close();
	}
	}
	catch (Exception e) 
	{
	}
	
	
	try 
	{
	// UserDataMngr is created even when nothing is pending; when the flag is set, the stored id is
	// passed to removeReminders, and the flag isn't cleared here.
	boolean rem_del_pending_flag = this.preferences.getBoolean("rem_del_pending_flag",false);
	UserDataMngr usrmngr_obj = new UserDataMngr(appContext);
	if(rem_del_pending_flag)
	{
	String rem_del_pending_id = this.preferences.getString("rem_del_pending_id","");
	usrmngr_obj.removeReminders(rem_del_pending_id);
	}
	}
	catch(Exception e) 
	{
	e.printStackTrace();
	}
	
		// Runs once: after a full pass quote_app_checked is "yes". This block has no own try, so
		// an exception here jumps to the outer catch and skips the payment update.
		String quote_app_checked = preferences.getString("quote_app_checked","");
		if(!quote_app_checked.equalsIgnoreCase("yes"))
		{
			// Fallback list used when the server supplied no quote_app in this run.
			if(quote_app.equals(""))
				quote_app =  "eltetor.appforever~com.doithoney~com.sleepinpeace~com.meditateinpeace~eltetor.smartsilent";
			
			boolean b_quote_app_installed = false;
			PackageManager pm1 = getPackageManager();
			List<ApplicationInfo> packages1 = pm1.getInstalledApplications(PackageManager.GET_META_DATA);
			 for (ApplicationInfo packageInfo : packages1) 
				{
					// This app's own package is excluded, so having only itself installed never
					// counts as a quote app being present.
					if (quote_app.contains(packageInfo.packageName) && !packageInfo.packageName.contains(appContext.getPackageName()))
					{
						b_quote_app_installed = true;
						break;
					}
				}		
			if(b_quote_app_installed)
			{
				// With another quote app present the quote layer is switched off, and the Quotes
				// timer is removed both from TimerManager and from the database.
				preferences.strictPutString("quote_app_installed","yes");
				preferences.putBoolean("R.id.switch_layer_quote",false);
				preferences.putBoolean("default_layer_quotealert",false);
				TimerManager tm = new TimerManager(appContext);
				tm.setActivity("Quotes");
				tm.removetimer("Quotes");
				DatabaseAdapter db = new DatabaseAdapter(appContext);
				db.open();  
				db.deleteTimer(1, "Quotes");
				db.close();
			}
			else
			{
				// No other quote app: both quote layer switches are turned on.
				preferences.putBoolean("R.id.switch_layer_quote",true);
				preferences.putBoolean("default_layer_quotealert",true);
				preferences.strictPutString("quote_app_installed","no");		
			}
			
			// Local broadcast so components in this process can react to the new
			// quote_app_installed value.
			Intent localIntent = new Intent("QUOTE_APP_INSTALLED_BROADCAST_ACTION");
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
			preferences.strictPutString("quote_app_checked", "yes");
		}
		
		
		// A pending payment update is sent with Constants.sendRequest on every run while the flag
		// stays true.
		if(preferences.getBoolean("payment_update_pending"))
		{
			Constants constant = new Constants(appContext);
			constant.sendRequest();
		}
		
		
	}
	catch(Throwable t)
{
// Uses a fresh tracker from MyApplication's context, because easyTracker may still be null if the
// failure happened before it was set.
EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
	_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false); 
}

}

/**
 * Removes the first character when indexOf(126) returns 0, then removes one trailing '~' if
 * present; only one character comes off each end, "" returns "", and null throws
 * NullPointerException.
 */
public String removeTilde(String text) 
{
	String c_text = text;
	int firstIndex = text.indexOf(126);
	if(firstIndex ==0)
	{
		c_text = c_text.substring(1);	
	}
	
	if(c_text.length()>0 && c_text.charAt(c_text.length() - 1)=='~' )
	{
		c_text = c_text.substring(0, c_text.length() - 1);
	}
	return c_text;
}
}
