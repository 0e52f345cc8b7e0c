// Stand-in for Google's ad listener (com.google.android.gms.ads), which can't be had here; no ad
// loads, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
