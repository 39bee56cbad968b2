package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener. The ad stand-ins never load an ad, so they never call it.
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
