// Stand-in for the Google Mobile Ads SDK (no ads are fetched or shown here): initialisation is a
// no-op.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
