// Stand-in for Google Play services analytics: an uncaught-exception handler that reports
// nothing. The app never installs one; it only reconfigures one it finds.
package com.google.android.gms.analytics;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private ExceptionParser exceptionParser;

	public void setExceptionParser(ExceptionParser parser) {
		exceptionParser = parser;
	}

	/**
	 * The real reporter sends a hit, then calls the previous handler.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		// Nothing is sent; the crash is only printed to the error stream.
		if (exceptionParser != null) {
			System.err.println(exceptionParser.getDescription(thread.getName(), t));
		} else {
			t.printStackTrace();
		}
	}
}
