// Stand-in for Google Mobile Ads: an empty banner view that can be inflated from a layout.
// No ad is ever served: loadAd loads nothing and reports nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * The real view fetches an ad and reports to the listener set above.
	 */
	public void loadAd(PublisherAdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
