// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the listener interface IAPHandler implements or passes.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
