// Stand-in for Google Play services analytics: a logger that logs nothing.
package com.google.android.gms.analytics;

public class Logger {

	public void setLogLevel(int level) {
	}

	public static class LogLevel {
		public static final int VERBOSE = 0;
	}
}
