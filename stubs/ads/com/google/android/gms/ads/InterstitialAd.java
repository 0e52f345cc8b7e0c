// Stand-in for Google's interstitial ad (com.google.android.gms.ads), which can't be had here.
// It lets the app's ad calls run: no ad ever loads, so isLoaded() is always false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
