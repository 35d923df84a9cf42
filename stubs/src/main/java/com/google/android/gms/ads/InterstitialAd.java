package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for Google Mobile Ads' full-screen ad: it never loads, so it is never shown. */
public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "no ad loaded for " + adUnitId + " (stand-in)");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
