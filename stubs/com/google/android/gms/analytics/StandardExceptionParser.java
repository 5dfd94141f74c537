// Stand-in for Google Play services analytics: describes a throwable as its class name and
// message (and the thread name); reports nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	/**
	 * The real parser uses the root cause and adds the throwing location.
	 */
	@Override
	public String getDescription(String threadName, Throwable t) {
		String description = (t == null) ? "unknown" : t.getClass().getName();
		if (t != null && t.getMessage() != null) {
			description += ": " + t.getMessage();
		}
		return description + " {" + threadName + "}";
	}
}
