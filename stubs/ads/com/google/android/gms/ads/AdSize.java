// Stand-in for the ad service SDK, which is not served here: it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores the width, unlike the SDK, which sizes the adaptive banner to it.
        return new AdSize();
    }
}
