// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the purchase token consumeAsync consumes.
package com.android.billingclient.api;

public class ConsumeParams {
    String m_kPurchaseToken = "";

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final ConsumeParams m_Params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            m_Params.m_kPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() { return m_Params; }
    }
}
