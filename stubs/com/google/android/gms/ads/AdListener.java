// Stand-in for Google Mobile Ads, which cannot reach its ad service here: what an ad tells its caller.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
