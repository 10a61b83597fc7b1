// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    public static final class Builder {
        private String productType;

        /** Sets the product type. */
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams a() {
            return new QueryPurchasesParams(productType);
        }
    }

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }
}
