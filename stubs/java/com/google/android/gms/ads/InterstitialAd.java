// Stand-in for the Google Mobile Ads SDK: an interstitial that fetches nothing; loadAd records the
// request, and show() closes at once by calling onAdClosed on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String adUnitId;
    private AdRequest adRequest;
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Like the SDK, showing an ad that is not loaded does nothing. A shown ad is used up: the next
    // show needs a new loadAd (the app loads one in onAdClosed).
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
