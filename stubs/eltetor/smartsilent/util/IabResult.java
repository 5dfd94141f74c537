// Stand-in for the Google Play in-app billing helper: the outcome of a billing call.
package eltetor.smartsilent.util;

public class IabResult {

	static final int OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_ALREADY_OWNED = 7;

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isFailure() {
		return response != OK;
	}

	public boolean isAlreadyOwned() {
		return response == ITEM_ALREADY_OWNED;
	}
}
