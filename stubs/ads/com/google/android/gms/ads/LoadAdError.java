// Stand-in for the ad service SDK, which is not served here: it serves no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
