/*
 * Releases the class-wide static wake lock when it is non-null, ignoring any exception the release
 * throws.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import android.content.Context;
import android.os.PowerManager;

public class StaticWakeLock {
	private static PowerManager.WakeLock wl = null;

	public static void lockOff(Context context) {
		try {
			if (wl != null)
				wl.release();
		} catch (java.lang.Exception e) {
			// Silently intercept any Exception
		}
	}

}
