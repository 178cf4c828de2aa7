// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the purchase token acknowledgePurchase acknowledges.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String m_kPurchaseToken = "";

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams m_Params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            m_Params.m_kPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() { return m_Params; }
    }
}
