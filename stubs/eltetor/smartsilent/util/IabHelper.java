// Stand-in for the Google Play in-app billing helper. Google Play billing can't be had here, so
// this answers UNPAID to everything: setup reports billing unavailable, every purchase fails
// (never "already owned") with no Purchase, expiry checks answer expired, and nothing is owned.
package eltetor.smartsilent.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	/** What queryExpiry answers for a subscription that has run out (callers: 2 = not expired). */
	private static final int EXPIRED = -1;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(unavailable());
		}
	}

	public int queryExpiry() {
		return EXPIRED;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			listener.onIabPurchaseFinished(unavailable(), null);
		}
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			listener.onIabPurchaseFinished(unavailable(), null);
		}
	}

	public void consumeToken(String token, String sku) throws IabException {
		throw new IabException("Nothing to consume: billing is unavailable, so no item is owned (" + sku + ")");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	private static IabResult unavailable() {
		return new IabResult(IabResult.BILLING_UNAVAILABLE);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
