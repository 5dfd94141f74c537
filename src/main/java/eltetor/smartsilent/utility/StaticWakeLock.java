/*
 * Keeps one static wake-lock reference, and lockOff releases it when it is set, ignoring any error
 * the release throws.
 */
package eltetor.smartsilent.utility;

import android.content.Context;
import android.os.PowerManager;

public class StaticWakeLock {
	private static PowerManager.WakeLock wl = null;

	public static void lockOff(Context context) {

		try {

			if (wl != null) {
				wl.release();

			}

		} catch (Exception e) {

		}

	}

}
