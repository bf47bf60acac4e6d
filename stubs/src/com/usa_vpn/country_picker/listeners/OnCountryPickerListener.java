// Replacement for the country picker library's selection listener.
package com.usa_vpn.country_picker.listeners;

import com.usa_vpn.country_picker.Country;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
