// Stand-in for the Appodeal SDK's consent values.
package com.appodeal.ads.regulator;

public enum GDPRUserConsent {
    Personalized, NonPersonalized
}
