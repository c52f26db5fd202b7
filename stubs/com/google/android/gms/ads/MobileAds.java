package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the mobile ads SDK's entry point: no ad service is reached, initialising does nothing. */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
