// Stand-in for Google Play services analytics: builders that only collect the hit fields into a
// map; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> fields = new HashMap<String, String>();

		public EventBuilder setCustomDimension(int index, String value) {
			fields.put("cd" + index, value);
			return this;
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> fields = new HashMap<String, String>();

		public ExceptionBuilder setCustomDimension(int index, String value) {
			fields.put("cd" + index, value);
			return this;
		}

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			fields.put("fatal", Boolean.toString(fatal));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}
}
