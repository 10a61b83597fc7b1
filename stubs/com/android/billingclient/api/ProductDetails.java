// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails;

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;

        OneTimePurchaseOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        /** The offer token. */
        public String a() {
            return offerToken;
        }
    }

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.offerDetails = BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails("offer-" + productId) : null;
    }

    /** The one-time offer, or null for other product types. */
    public OneTimePurchaseOfferDetails a() {
        return offerDetails;
    }

    /** The product id. */
    public String b() {
        return productId;
    }
}
