// Stand-in for the Appodeal ad SDK, which is not rebuilt here: it answers "no ad", as a network
// with no fill would. Only a test's own call to giveAd makes an ad of a type available.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.regulator.GDPRUserConsent;

import java.util.Collections;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static int loaded;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Appodeal() {
    }

    /** For tests only: the next show of these types finds an ad. */
    public static void giveAd(int types) {
        loaded |= types;
    }

    public static void initialize(Context context, String appKey, int types, ApdInitializationCallback callback) {
        main.post(() -> callback.onInitializationFinished(Collections.emptyList()));
    }

    public static boolean isLoaded(int type) {
        return (loaded & type) == type;
    }

    /** Shows a loaded ad of the type, which then reports on the main looper, as the SDK does. */
    public static boolean show(Activity activity, int type, String placement) {
        if (!isLoaded(type)) {
            return false;
        }
        loaded &= ~type;
        main.post(() -> {
            if (type == INTERSTITIAL && interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialShown();
                interstitialCallbacks.onInterstitialClosed();
            } else if (type == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
                rewardedVideoCallbacks.onRewardedVideoShown();
                rewardedVideoCallbacks.onRewardedVideoFinished(1, "boost");
                rewardedVideoCallbacks.onRewardedVideoClosed(true);
            }
        });
        return true;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setBannerViewId(int id) {
    }

    public static void updateGDPRUserConsent(GDPRUserConsent consent) {
    }

    public static void setTesting(boolean testing) {
    }
}
