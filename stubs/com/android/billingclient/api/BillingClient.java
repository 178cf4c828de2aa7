// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library. It connects at once and answers every call on the calling thread. Products come from
// StandInStore; a billing flow is unpaid (USER_CANCELED) unless a test has set the next purchase
// paid. Paid purchases are kept by this client until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int SERVICE_TIMEOUT = 9;
        public static final int FEATURE_NOT_SUPPORTED = 10;
        public static final int SERVICE_DISCONNECTED = 11;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * The context is ignored in this stub, while the library's client uses it to reach the store
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener m_Listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_Listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build works without it, unlike the library, whose build throws
         * when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(m_Listener); }
    }

    private final PurchasesUpdatedListener m_Listener;
    private boolean m_bReady = false;
    // paid purchases not yet consumed, by SKU type
    private final Map<String, List<Purchase>> m_Owned = new HashMap<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        m_Listener = listener;
        m_Owned.put(SkuType.INAPP, new ArrayList<>());
        m_Owned.put(SkuType.SUBS, new ArrayList<>());
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public synchronized boolean isReady() { return m_bReady; }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (this) {
            m_bReady = true;
        }
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
    }

    public synchronized void endConnection() { m_bReady = false; }

    /**
     * Ignores whether startConnection was called; the library answers SERVICE_DISCONNECTED when
     * the client is not ready.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : StandInStore.products()) {
            if (details.getType().equals(params.m_kSkuType) && params.m_SkuList.contains(details.getSku()))
                found.add(details);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Runs even when the client is not ready, unlike the library, which returns
     * SERVICE_DISCONNECTED then. The purchase listener is also called before this method returns,
     * rather than after the user finishes the purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!StandInStore.takeNextPurchasePaid()) {
            m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "purchase not paid"), null);
            return result(BillingResponseCode.OK, "");
        }
        Purchase purchase = StandInStore.newPaidPurchase(params);
        synchronized (this) {
            m_Owned.get(params.m_SkuDetails.getType()).add(purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        m_Listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (this) {
            List<Purchase> owned = m_Owned.get(skuType);
            purchases = owned == null ? new ArrayList<>() : new ArrayList<>(owned);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    /** The purchase with this token among the kept ones, or null. Call holding the lock. */
    private Purchase findOwned(String purchaseToken) {
        for (List<Purchase> owned : m_Owned.values())
            for (Purchase purchase : owned)
                if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean found;
        synchronized (this) {
            Purchase purchase = findOwned(params.m_kPurchaseToken);
            found = purchase != null;
            for (List<Purchase> owned : m_Owned.values()) owned.remove(purchase);
        }
        listener.onConsumeResponse(found ? result(BillingResponseCode.OK, "consumed")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase token"), params.m_kPurchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean found;
        synchronized (this) {
            Purchase purchase = findOwned(params.m_kPurchaseToken);
            found = purchase != null;
            if (found) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    for (List<Purchase> owned : m_Owned.values())
                        if (owned.contains(purchase)) owned.set(owned.indexOf(purchase), new Purchase(json));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(found ? result(BillingResponseCode.OK, "acknowledged")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase token"));
    }
}
