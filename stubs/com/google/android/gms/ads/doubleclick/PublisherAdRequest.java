// Stand-in for Google Mobile Ads: an empty ad request. No ad is ever served.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
