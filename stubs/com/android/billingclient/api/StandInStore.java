// Stand-in for the store behind the billing client (package com.android.billingclient.api), not
// the real store: its products come from stubs/store_products.json on the class path, and a
// purchase is paid only after a test's own call to setNextPurchasePaid(true).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StandInStore {
    private static final String PRODUCTS_FILE = "/store_products.json";
    private static List<SkuDetails> m_Products = null;
    private static boolean m_bNextPurchasePaid = false;
    private static int m_nOrderCount = 0;

    private StandInStore() {}

    /** Test-only switch: the next billing flow ends paid (true) or unpaid (false). */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        m_bNextPurchasePaid = paid;
    }

    static synchronized boolean takeNextPurchasePaid() {
        boolean paid = m_bNextPurchasePaid;
        m_bNextPurchasePaid = false;
        return paid;
    }

    static synchronized List<SkuDetails> products() {
        if (m_Products == null) {
            List<SkuDetails> products = new ArrayList<>();
            try (InputStream in = StandInStore.class.getResourceAsStream(PRODUCTS_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                JSONArray array = new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
                for (int i = 0; i < array.length(); i++)
                    products.add(new SkuDetails(array.getJSONObject(i).toString()));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + PRODUCTS_FILE, e);
            }
            m_Products = products;
        }
        return m_Products;
    }

    /** A paid purchase of the flow's product, with a new order id and token. */
    static synchronized Purchase newPaidPurchase(BillingFlowParams params) {
        m_nOrderCount++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("SO.%04d", m_nOrderCount));
            json.put("productId", params.m_SkuDetails.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.m_kObfuscatedAccountId);
            json.put("obfuscatedProfileId", params.m_kObfuscatedProfileId);
            json.put("acknowledged", false);
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(params.m_SkuDetails.getType()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(json);
    }
}
