/*
 * Call-state listeners registered in tests get their first state only after the registering code
 * returns, because Robolectric's immediate delivery is deferred to the current thread's looper.
 */
package eltetor.smartsilent;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A phone hands a new call-state listener the current state through the message queue of the
 * thread that made it, so it runs after the code that registered it; Robolectric calls it at once.
 * This shadow queues it as a phone does (set in robolectric.properties).
 */
@Implements(TelephonyManager.class)
public class PhoneCallStateShadow extends ShadowTelephonyManager {
	@Override
	protected void initListener(PhoneStateListener listener, int flags) {
		// Looper.myLooper() must not be null, so listeners must be registered on a looper thread
		// such as the main one; the posted delivery runs when that looper is next run.
		new Handler(Looper.myLooper()).post(() -> super.initListener(listener, flags));
	}
}
