// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store that connects, lists the products asked for, holds no purchase and refuses every
 * purchase flow with BILLING_UNAVAILABLE: the app stays unpaid. Only a test may add a purchase,
 * with addPurchaseForTest.
 */
public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private boolean connected;

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        /** Sets the listener of purchase updates; every flow is refused, so none is reported. */
        public Builder d(PurchasesUpdatedListener listener) {
            return this;
        }

        /** Enables pending purchases; the stand-in has none to hold back. */
        public Builder b() {
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient();
        }
    }

    /** Starts a builder. */
    public static Builder e(Context context) {
        return new Builder();
    }

    /** Test hook: the store now holds a purchased, unacknowledged product. */
    public static void addPurchaseForTest(String productId) {
        synchronized (purchases) {
            purchases.add(new Purchase(productId, Purchase.PurchaseState.PURCHASED, "token-" + productId));
        }
    }

    /** Test hook: the store forgets every purchase. */
    public static void clearPurchasesForTest() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /** Connects and reports the result. */
    public void h(BillingClientStateListener listener) {
        connected = true;
        listener.a(new BillingResult(BillingResponseCode.OK));
    }

    /** Whether the client is connected. */
    public boolean c() {
        return connected;
    }

    /** Ends the connection. */
    public void b() {
        connected = false;
    }

    /** Answers the details of each product asked for. */
    public void f(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!connected) {
            listener.a(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.<ProductDetails>emptyList());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        listener.a(new BillingResult(BillingResponseCode.OK), details);
    }

    /** Answers the purchases that the store holds. */
    public void g(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!connected) {
            listener.a(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.<Purchase>emptyList());
            return;
        }
        synchronized (purchases) {
            listener.a(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
        }
    }

    /** Launches the purchase flow: refused, so nothing is bought. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** Acknowledges a purchase that the store holds. */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.d().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        listener.b(new BillingResult(BillingResponseCode.OK));
    }
}
