// Stand-in for the Google Mobile Ads interstitial, which is not served here: every load finds an ad at
// once, and showing it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// The listener hears it synchronously inside loadAd, whereas the library reports loads
		// later and may report failures.
		listener.onAdLoaded();
	}

	public void show() {
	}
}
