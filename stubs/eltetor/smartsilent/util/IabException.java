// Stand-in for the Google Play in-app billing helper: a failed billing call.
package eltetor.smartsilent.util;

@SuppressWarnings("serial")
public class IabException extends Exception {

	public IabException(String message) {
		super(message);
	}
}
