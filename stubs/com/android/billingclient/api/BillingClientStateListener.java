// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the connection listener IAPHandler passes to startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
