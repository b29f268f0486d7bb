// Stand-in for Google's consent SDK (the consent service is not rebuilt here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
