// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the product and the buyer's obfuscated ids that launchBillingFlow buys with.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails m_SkuDetails;
    String m_kObfuscatedAccountId = "";
    String m_kObfuscatedProfileId = "";

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams m_Params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_Params.m_SkuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            m_Params.m_kObfuscatedAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            m_Params.m_kObfuscatedProfileId = profileId;
            return this;
        }

        public BillingFlowParams build() { return m_Params; }
    }
}
