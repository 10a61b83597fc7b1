// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** The connection is set up. */
    void a(BillingResult billingResult);

    /** The connection was lost. */
    void b();
}
