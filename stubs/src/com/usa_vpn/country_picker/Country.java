// Replacement for the country picker library, which is not served: a country by ISO code.
package com.usa_vpn.country_picker;

import android.content.Context;

import java.util.Locale;

public class Country {
    private final Context context;
    private final String code;

    Country(Context context, String code) {
        this.context = context;
        this.code = code;
    }

    public String getName() {
        return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    }

    /** The drawable flag_<iso code>, or 0 where no flag is shipped. */
    public int flagResId() {
        return context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
    }
}
