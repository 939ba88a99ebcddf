package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Mobile Ads' AdListener (no registry here serves that SDK). The
 * stand-in ads never load or close, so these are never called.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
