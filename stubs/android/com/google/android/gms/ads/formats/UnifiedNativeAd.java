package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Google Mobile Ads SDK (not served): a loaded native ad. The stand-in loads none.
 */
public class UnifiedNativeAd {

    private UnifiedNativeAd() {
    }
}
