/*
 * Checked exception type with a no-argument and a message constructor, adding nothing else.
 */
package eltetor.smartsilent.util;

@SuppressWarnings("serial")
public class Base64DecoderException extends Exception {

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
	
}
