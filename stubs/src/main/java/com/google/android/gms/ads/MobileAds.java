package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for Google Mobile Ads: no ad service is started; the call goes to the log. */
public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "initialize " + appId);
    }
}
