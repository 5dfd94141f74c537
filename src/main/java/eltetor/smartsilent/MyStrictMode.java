/*
 * Holds StrictMode helpers and a visited-pages log kept as one comma-terminated string under
 * "visited_pages" in the "MyPref" shared preferences. Writes run on new threads and lock on the
 * class, so appends and clears do not interleave. getAllVisitedPages reads on the calling thread
 * and may miss a write still pending. Every method needs MyApplication.getMyContext() to be
 * non-null.
 */
package eltetor.smartsilent;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

public class MyStrictMode {
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void enableStrictMode(){
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void permitStrictMode(){
		// Applies only to the calling thread's policy and lifts every check on it.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
	
	public void trackVisitedPages(String l_page){
		final String l_pagename = l_page;
		new Thread(new Runnable(){
            public void run() {
            	synchronized (MyStrictMode.class) {
            	SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            	SharedPreferences.Editor l_editor = l_pref.edit();
            	String l_vpages=l_pref.getString("visited_pages", "");
            	// Each page is appended with a trailing comma, so "" becomes "Home," and then
            	// "Home,Settings,".
            	l_vpages = l_vpages+l_pagename+",";
            	l_editor.putString("visited_pages", l_vpages);
            	l_editor.commit();            	
            	}
            }
		}).start();
    }
	public void clearVisitedPages(){		
		new Thread(new Runnable(){
            public void run() {
            	synchronized (MyStrictMode.class) {
            	SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            	SharedPreferences.Editor l_editor = l_pref.edit();            	
            	l_editor.putString("visited_pages", "");
            	l_editor.commit();            	
            	}
            }
		}).start();        
    }
	public String getAllVisitedPages(){		
		SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    	String l_vpages=l_pref.getString("visited_pages", "");
		return l_vpages;
    }
}
