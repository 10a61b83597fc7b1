// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    /** An acknowledge finished. */
    void b(BillingResult billingResult);
}
