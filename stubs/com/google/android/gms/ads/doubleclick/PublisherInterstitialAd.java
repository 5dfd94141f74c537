// Stand-in for Google Mobile Ads: a full-screen ad that never loads. No ad is ever served:
// loadAd reports nothing, isLoaded is always false and show does nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(PublisherAdRequest request) {
	}

	/**
	 * The real ad answers true once loadAd has succeeded.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
