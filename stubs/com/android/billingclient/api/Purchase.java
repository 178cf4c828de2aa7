// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: a purchase the stand-in store made, kept as its JSON (order id, product, token, state,
// the buyer's obfuscated ids, acknowledged and auto-renewing flags).
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject m_Json;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static final class AccountIdentifiers {
        private final String m_kObfuscatedProfileId;

        AccountIdentifiers(String obfuscatedProfileId) {
            m_kObfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedProfileId() { return m_kObfuscatedProfileId; }
    }

    Purchase(JSONObject json) {
        m_Json = json;
    }

    public String getOrderId() { return m_Json.optString("orderId"); }

    public String getPurchaseToken() { return m_Json.optString("purchaseToken"); }

    public int getPurchaseState() { return m_Json.optInt("purchaseState"); }

    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        skus.add(m_Json.optString("productId"));
        return skus;
    }

    public boolean isAcknowledged() { return m_Json.optBoolean("acknowledged"); }

    public boolean isAutoRenewing() { return m_Json.optBoolean("autoRenewing"); }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(m_Json.optString("obfuscatedProfileId"));
    }

    public String getOriginalJson() { return m_Json.toString(); }

    /** The purchase's JSON, which IAPHandler hands on as the receipt. */
    @Override
    public String toString() { return getOriginalJson(); }
}
