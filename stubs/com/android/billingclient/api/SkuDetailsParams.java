// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: which product ids of which type querySkuDetailsAsync is asked about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> m_SkuList = new ArrayList<>();
    String m_kSkuType = "";

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams m_Params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skuList) {
            m_Params.m_SkuList = new ArrayList<>(skuList);
            return this;
        }

        public Builder setType(String skuType) {
            m_Params.m_kSkuType = skuType;
            return this;
        }

        public SkuDetailsParams build() { return m_Params; }
    }
}
