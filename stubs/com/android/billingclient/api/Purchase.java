// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    Purchase(String productId, int purchaseState, String purchaseToken) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    /** The products bought. */
    public List<String> b() {
        return Collections.singletonList(productId);
    }

    /** One of PurchaseState. */
    public int c() {
        return purchaseState;
    }

    /** The token that acknowledges it. */
    public String d() {
        return purchaseToken;
    }

    /** Whether it was acknowledged. */
    public boolean f() {
        return acknowledged;
    }
}
