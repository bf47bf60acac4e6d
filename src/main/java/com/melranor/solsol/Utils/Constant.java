/*
 * Static helpers shared by screens and services. They keep the best server as Gson JSON under
 * "best_server" in whatever preferences the caller passes, and hold the IS_RUN flag used around
 * broadcasts. They also colour the status bar, decode sampled bitmaps and check a context before
 * image loading.
 */
package com.melranor.solsol.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.melranor.solsol.Model.api_model;
import com.melranor.solsol.R;

public class Constant {
    /**
     * Set right before a "data_fetch_receiver" or "receiver_connection" broadcast; the receivers
     * clear it.
     */
    public static boolean IS_RUN = false;
    private static final String BEST_SERVER = "best_server";

    /**
     * The best server stored in preferences, read anew on each call; null when none is stored.
     */
    public static api_model getBestServer_after_calculation_vray(SharedPreferences preferences) {
        if (preferences == null) {
            // A null preferences object reads as no stored server rather than throwing.
            return null;
        }
        String json = preferences.getString(BEST_SERVER, null);
        return json == null ? null : new Gson().fromJson(json, api_model.class);
    }

    public static void setBestServer(SharedPreferences preferences, api_model server) {
        // Passing api_model as the type means a subclass, such as a country entry, is written with
        // only api_model's fields, so its list of servers is not stored.
        preferences.edit().putString(BEST_SERVER, new Gson().toJson(server, api_model.class)).apply();
    }

    public static void set_status_bar(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

    /**
     * Decodes the drawable with the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; it returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int inSampleSize = 1;
        // Doubles the sample size while a further halving still leaves both sides at or above the
        // request. For example, a 2000x1000 image asked for at 400x300 gets size 2 (1000x500).
        // Size 4 would give a height of 250, which is below 300, so the loop stops at 2.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        // An activity that is finishing or destroyed fails the check; any other non-null context
        // passes.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}
