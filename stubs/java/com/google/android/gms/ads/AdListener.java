// Stand-in for the Google Mobile Ads SDK: the listener of an interstitial, told when it closes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
