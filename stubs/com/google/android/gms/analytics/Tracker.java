// Stand-in for Google Play services analytics: a tracker that records nothing and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
