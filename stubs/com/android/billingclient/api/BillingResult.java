// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code, one of BillingClient.BillingResponseCode. */
    public int b() {
        return responseCode;
    }
}
