/*
 * Holds a process-wide Context in a volatile static field, so every thread sees the latest
 * assignment.
 */
package eltetor.smartsilent.utility;

import android.content.Context;

public class AppContext {

	public volatile static Context context = null;

	public static Context getContext() {
		return context;
	}
}
