// Replacement for the country picker library, which is not served: finds countries by their
// English names among java.util.Locale's ISO countries.
package com.usa_vpn.country_picker;

import android.content.Context;

import com.usa_vpn.country_picker.listeners.OnCountryPickerListener;

import java.util.Locale;

public class Country_Flag_Picker {
    private final Context context;

    private Country_Flag_Picker(Context context) {
        this.context = context;
    }

    /** The country of that English name, in any case, or null. */
    public Country findCountry(String name) {
        for (String code : Locale.getISOCountries()) {
            Country country = new Country(context, code);
            if (country.getName().equalsIgnoreCase(name)) {
                return country;
            }
        }
        return null;
    }

    public static class Builder {
        private Context context;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            return this;
        }

        public Country_Flag_Picker build() {
            return new Country_Flag_Picker(context);
        }
    }
}
