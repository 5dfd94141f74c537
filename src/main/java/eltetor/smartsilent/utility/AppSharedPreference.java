/*
 * Wraps one private preferences file named "SmartSilent", opened from the application context,
 * with typed getters and setters. Reads return at once, with a fixed default for each overload.
 * Every put method hands its write to a new thread that commits, so the caller returns before the
 * value is stored.
 */
package eltetor.smartsilent.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPreference {

	SharedPreferences preferences;

	boolean strictBoolean = false;
	int strictInt = 0;
	String strictStringValue = null;

	public AppSharedPreference(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("SmartSilent",
				Context.MODE_PRIVATE);
		
	}

	/****************** PUT *******************/

	public void putBoolean(String key, Boolean value) {

		strictPutBoolean(key, value);
	}

	public void putString(String key, String value) {

		strictPutString(key, value);
	}

	public void putInt(String key, int value) {

		strictPutInt(key, value);
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		// Unlike the put methods, removal commits synchronously on the calling thread.
		editor.commit();
	}

	/****************** GET *******************/
	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}
	
	/**
	 * Same as getBoolean(key), but an absent key reads as true.
	 */
	public boolean getBoolean1(String key) {
		return preferences.getBoolean(key, true);
	}
	
	
	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public String getString(String key) {
		// Absent keys read as null here, unlike the two-argument form that takes a default.
		return preferences.getString(key, null);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	/**
	 * Absent keys read as -1, which lets callers tell them apart from a stored 0.
	 */
	public int getCustomInt(String key) {
		return preferences.getInt(key, -1);
	}

	public boolean checkContains(String name) {
		boolean retVal = false;
		retVal = preferences.contains(name);
		return retVal;
	}

	public void strictPutBoolean(final String key, final Boolean value) {

		// Each call starts its own thread. Two puts to the same key therefore race, and call order
		// doesn't decide which value ends up stored. A read right after a put may still see the
		// old value. A null Boolean fails only inside the thread, when it is unboxed.
		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(key, value);
				editor.commit();

			}
		});

		thr.start();

	}

	public void strictPutString(final String key, final String value) {

		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(key, value);
				editor.commit();

			}
		});

		thr.start();

	}

	public void strictPutInt(final String key, final int value) {

		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(key, value);
				editor.commit();

			}
		});

		thr.start();

	}

	public void strictPutLong(final String key, final long value) {

		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong(key, value);
				editor.commit();

			}
		});

		thr.start();
	}
}
