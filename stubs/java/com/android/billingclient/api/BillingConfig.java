// Stand-in for Google Play Billing (com.android.billingclient): only the members this SDK calls. No Play Store here, so billing answers unavailable and nothing is owned.
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    public BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
