// Stand-in for the Google Mobile Ads SDK: rewarded ads. A load finds no ad.
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        LoadAdError.noFill(callback::onAdFailedToLoad);
    }
}
