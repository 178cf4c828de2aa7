// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the listener interface IAPHandler implements or passes.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
