// Stand-in for Google Play services analytics: turns a throwable into a text description.
package com.google.android.gms.analytics;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable t);
}
