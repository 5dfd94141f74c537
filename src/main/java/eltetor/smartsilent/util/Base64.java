/*
 * Wraps Android's Base64 encoder so callers pick only whether the trailing '=' padding is kept.
 */
package eltetor.smartsilent.util;

public class Base64 {

	/**
	 * URL-safe Base64 ('-' and '_' instead of '+' and '/') on one line, with '=' padding only
	 * when doPadding is true.
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding) {
			// For example, one source byte gives two characters without padding and four ('xx==')
			// with it.
			flags |= android.util.Base64.NO_PADDING;
		}
		return android.util.Base64.encodeToString(source, flags);
	}
}
