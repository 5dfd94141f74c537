// Stand-in for the Google Play services API client: connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {

	private GoogleApiClient() {
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
