// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: one product of the stand-in store, read from the store's data file
// (stubs/store_products.json); getOriginalJson gives the product's JSON as listed there.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String m_kOriginalJson;
    private final JSONObject m_Json;

    SkuDetails(String originalJson) throws JSONException {
        m_kOriginalJson = originalJson;
        m_Json = new JSONObject(originalJson);
    }

    public String getSku() { return m_Json.optString("productId"); }

    public String getType() { return m_Json.optString("type"); }

    public String getPriceCurrencyCode() { return m_Json.optString("price_currency_code"); }

    public String getOriginalJson() { return m_kOriginalJson; }
}
