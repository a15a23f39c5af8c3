package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: only the close is told.
 */
public class AdListener {
    public void onAdClosed() {
    }
}
