// Stand-in for Google Play services analytics: builders that only collect the hit fields into a
// map; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	@SuppressWarnings("unchecked")
	static class Builder<T extends Builder<T>> {
		final Map<String, String> fields = new HashMap<String, String>();

		public T setCustomDimension(int index, String value) {
			fields.put("cd" + index, value);
			return (T) this;
		}

		/**
		 * Field names here are plain words, where the real builders store Measurement Protocol
		 * keys such as &ec.
		 */
		T set(String name, String value) {
			fields.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends Builder<EventBuilder> {
		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", Long.toString(value));
		}
	}

	public static class ExceptionBuilder extends Builder<ExceptionBuilder> {
		public ExceptionBuilder setDescription(String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("fatal", Boolean.toString(fatal));
		}
	}
}
