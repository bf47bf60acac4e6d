// Replacement for the country picker library's selection listener.
package com.usa_vpn.country_picker.listeners;

public interface OnCountrySelectListener extends OnCountryPickerListener {
}
