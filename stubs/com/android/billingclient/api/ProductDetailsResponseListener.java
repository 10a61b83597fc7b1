// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    /** Product details arrived. */
    void a(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
