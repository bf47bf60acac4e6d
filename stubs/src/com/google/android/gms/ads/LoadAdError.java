// Stand-in for the Google Mobile Ads SDK: the error of a load that found no ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }

    /** The stand-in network has no fill: each load fails later on the main looper. */
    public static void noFill(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError("No fill.")));
    }

    public interface Callback {
        void onAdFailedToLoad(LoadAdError error);
    }
}
