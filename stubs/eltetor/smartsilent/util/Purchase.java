// Stand-in for the Google Play in-app billing helper: an owned item. Billing can't be had here,
// so the helper never hands one out.
package eltetor.smartsilent.util;

public class Purchase {

	private String sku;

	public String getSku() {
		return sku;
	}
}
