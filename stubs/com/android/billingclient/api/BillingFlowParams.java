// Stand-in for the store billing library, which is not served here (README). Written from what
// BillingManager calls, under the names it calls them.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        public static final class Builder {
            private ProductDetails productDetails;

            /** Sets the product to buy. */
            public Builder b(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails);
            }
        }

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder a() {
            return new Builder();
        }
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParams;

        /** Sets the products to buy. */
        public Builder b(List<ProductDetailsParams> productDetailsParams) {
            this.productDetailsParams = productDetailsParams;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(productDetailsParams);
        }
    }

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams) {
        this.productDetailsParams = productDetailsParams;
    }

    public static Builder a() {
        return new Builder();
    }
}
