/*
 * Wraps the Google Play Billing client for one activity. The constructor builds the client with
 * this object as the purchase listener and connects on a background thread. A successful setup
 * triggers an inventory query for in-app and subscription purchases. getIAPSkuDetailsList fills a
 * map of product details by SKU, and PurchaseItem needs that map before it can launch a purchase
 * flow. Results come back through the billing callbacks and go to one registered OnEventListener
 * as numeric event codes with string payloads. ConsumeItem then finishes purchases by consuming
 * in-app items or acknowledging subscriptions, and RetryItem re-reports purchases still found in
 * the stored inventory.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlHttpLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

// In-app billing (IAP) v5 Handler
public class IAPHandler implements PurchasesUpdatedListener, SkuDetailsResponseListener{
    final static String TAG = "IAPHandler";

    /**
     * Created once in the constructor and used for every query, purchase and consume call; isReady
     * refuses requests until its setup has finished.
     */
    private BillingClient m_BillingClient = null;
    Activity mMainAC;
    /**
     * Set true only when billing setup returns OK. getIAPSkuDetailsList and queryPurchases return
     * early while it is false.
     */
    public boolean bHasGoogleAccount = false;
    private boolean bReQueryStoreSubsReceipt = false;
    /**
     * Counts consecutive disconnects. Each successful setup resets it to zero, and
     * onBillingServiceDisconnected compares it against 3.
     */
    private int m_nStoreReconnectTimes = 0;
    /**
     * Owned purchases from the latest OK inventory query, one list per product type. ConsumeItem
     * consumes from the in-app list, and the receipt methods read the subscription list.
     */
    List<Purchase> mInApp_InventoryList = new ArrayList<Purchase>();
    List<Purchase> mSubs_InventoryList = new ArrayList<Purchase>();
    /**
     * SKU details keyed by product ID, filled by onSkuDetailsResponse from both the INAPP and SUBS
     * queries. An ID present in both types keeps whichever response arrives last.
     */
    HashMap<String, SkuDetails> mIAPSkuDetailList = new HashMap<>();
    public static final int IAP_TYPE_IAP = 0;
    public static final int IAP_TYPE_REIAP = 1;
    /**
     * Static, so the type given to the most recent constructor is the one passed with every event,
     * including events from earlier instances.
     */
    static int m_nIAPType = IAP_TYPE_IAP;
    /**
     * Event codes handed to OnEventListener. The purchase and retry paths send 1 and 2, the
     * consume and acknowledge callbacks send 3 and 4, and queryPurchases sends 5.
     */
    public static final int IAP_PURCHASE_FAIL = 1;
    public static final int IAP_PURCHASE_SUCCESS = 2;
    public static final int IAP_CONSUME_FAIL = 3;
    public static final int IAP_CONSUME_SUCCESS = 4;
    public static final int IAP_QUERY_INVENTORY_FINISH = 5;
    /**
     * Cached JSON array text of SKU details. getIAPSkuDetailsList builds it once and then returns
     * it unchanged.
     */
    String m_kIAPSkuDetailsListJson = "";
    /**
     * Currency code taken from the first SKU detail received while this is still empty; later
     * details never change it.
     */
    static String m_kIAPStoreCurrency = "";
    /**
     * Order ID of the last successful purchase seen by onPurchasesUpdated, read through
     * getOrderID.
     */
    static String m_kOrderIDTemp = "";

    /**
     * Builds the client with pending purchases enabled and this object as purchase listener, then
     * connects at once. Setup can trigger an inventory event, so setOnEventListener should follow
     * straight away.
     */
    public IAPHandler(Activity oActivity, int nIAPType) {
        mMainAC = oActivity;
        m_nIAPType = nIAPType;
        // 建立 BillingClient
        m_BillingClient = BillingClient.newBuilder(oActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Log.i(TAG, "BillingClient version: 5.0.0");
        startConnection();
    }

    /**
     * Static, so the currency is shared by all instances of the handler.
     */
    public static String getStoreCurrency() { return m_kIAPStoreCurrency; }

    OnEventListener m_OnEventListener = null;
    public void setOnEventListener(OnEventListener listener) {
        m_OnEventListener = listener;
    }
    /**
     * Forwards the event together with the static IAP type. Events are dropped when no listener is
     * set. msg holds one or two strings depending on the event.
     */
    void notifyOnEventListener(int EventCode, String... msg) {
        if (m_OnEventListener != null)
            m_OnEventListener.onEventCall(m_nIAPType, EventCode, msg);
    }
    /**
     * Callback for billing outcomes. EventCode is one of the IAP_* event constants, and msg
     * carries the message, receipt or profile ID for that event.
     */
    public interface OnEventListener {
            void onEventCall(int IAPtype, int EventCode, String... msg);
    }

    public static String getOrderID() {
        return m_kOrderIDTemp;
    }
    /**
     * 處理訂單
     */
    @Override
    public void onPurchasesUpdated(final BillingResult oResult, final List<Purchase> purchases) {
        // Returning here drops the update without sending any event.
        if(oResult == null) {
            Log.e(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int resultCode = oResult.getResponseCode();
        String kResultMessage = oResult.getDebugMessage();
        Log.i(TAG, "onPurchasesUpdated: " + resultCode + " " + kResultMessage);

        //for debug
        if(purchases != null){
            // Counts acknowledged and unacknowledged purchases for the log only; nothing below
            // uses these counts.
            Log.i(TAG, "onPurchasesUpdated list: " + purchases.size() + " purchase(s)");
            int ack_yes = 0;
            int ack_no = 0;
            for (Purchase purchase : purchases) {
                if (purchase.isAcknowledged()) {
                    ack_yes++;
                } else {
                    ack_no++;
                }
            }
            Log.i(TAG, "logAcknowledgementStatus: acknowledged = " + ack_yes +
                    " unacknowledged = " + ack_no);
        }

        // Each non-OK code is mapped to a readable message and sent as IAP_PURCHASE_FAIL; the Play
        // debug message read above is only logged. For example, USER_CANCELED sends "-1005:User
        // cancelled".
        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                kResultMessage = "The request has reached the maximum timeout before Google Play responds.";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage );
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                kResultMessage = "The requested feature is not supported by the Play Store on the current device.";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                kResultMessage = "The app is not connected to the Play Store service via the Google Play Billing Library.";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage );
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;

            case BillingClient.BillingResponseCode.OK:
                // 用戶成功付款。
                if (purchases == null) {
                    Log.i(TAG, "onPurchasesUpdated: null purchase list");
                    notifyOnEventListener(IAP_PURCHASE_FAIL, "Not purchase list");
                } else if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Stored before notifying, so a listener can read it back through getOrderID
                    // while handling the success event.
                    m_kOrderIDTemp = purchases.get(0).getOrderId();
                    notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchases.get(0).toString(), purchases.get(0).getAccountIdentifiers().getObfuscatedProfileId());
                    Log.i(TAG, "Purchase successful.");
                } else {
                    //Only be here as user try to buy the Items from Google Play store but not confirmed yet.
                    Log.i(TAG, "Purchase is PENDING " + purchases.get(0).getPurchaseState());
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // 用戶取消付款。
                kResultMessage = "-1005:User cancelled";
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                kResultMessage = "Network connection is down";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // 付款未通過。
                kResultMessage = "A user billing error occurred during processing.\n" +
                        "The Play Store app on the user's device is out of date.\n" +
                        "The user is in an unsupported country.\n" +
                        "The user is an enterprise user and their enterprise admin has disabled users from making purchases.\n" +
                        "Google Play is unable to charge the user’s payment method.\n";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                kResultMessage = "The requested product is not available for purchase.\n" +
                        "Please ensure the product is available in the user’s country.\n" +
                        "If you recently changed the country availability and are still receiving this error then it may be because of a propagation delay.\n";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                kResultMessage = "Developer error means that Google Play does not recognize the configuration.\n" +
                        "Make sure you have configured the application correctly in the Google Play Console.\n" +
                        "The product ID must match and the APK you are using must be signed with release keys.\n";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                kResultMessage = "Fatal error during the API action.\n" +
                        "This is an internal Google Play error that may be transient or due to an unexpected condition during processing.\n";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                kResultMessage = "The user already owns this item";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage );
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                kResultMessage = "Requested action on the item failed since it is not owned by the user.";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
            default:
                kResultMessage = "Unknow error";
                Log.i(TAG, "onPurchasesUpdated: " + kResultMessage);
                notifyOnEventListener(IAP_PURCHASE_FAIL, kResultMessage);
                break;
        }
    }

    /**
     * 這個方法用來更新要銷售的商品清單。
     */
    @Override
    public void onSkuDetailsResponse(BillingResult oResult, List<SkuDetails> skuDetailsList) {
        // A null result is logged and ignored, leaving the detail map as it was.
        if(oResult == null) {
            Log.e(TAG, "Store onSkuDetailsResponse: null BillingResult");
            return;
        }

        int resultCode = oResult.getResponseCode();
        String kResultMessage = oResult.getDebugMessage();

        // Both SKU queries issued by getIAPSkuDetailsList land here. Errors are only logged, so
        // the caller sees them only as an empty or partial detail map.
        switch (resultCode) {
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.e(TAG, "Store onSkuDetailsResponse: " + resultCode + " " + kResultMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                String kType = "";

                if (skuDetailsList == null) {
                    Log.i(TAG, "Store onSkuDetailsResponse: null SkuDetails list");
                } else {
                    // Adds or overwrites each SKU by its ID. kType ends up as the type of the last
                    // entry and is used only in the log.
                    for(SkuDetails skuDetails : skuDetailsList) {
                        mIAPSkuDetailList.put(skuDetails.getSku(), skuDetails);
                        if (m_kIAPStoreCurrency.length() == 0)
                            m_kIAPStoreCurrency = skuDetails.getPriceCurrencyCode();
                        kType = skuDetails.getType();
                    }
                    Log.i(TAG, "Store onSkuDetailsResponse type: " + kType + " count " + skuDetailsList.size());
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "Store onSkuDetailsResponse: " + resultCode + " " + kResultMessage);
                break;
            default:
                Log.e(TAG, "Store onSkuDetailsResponse (not expected): " + resultCode + " " + kResultMessage);
                break;
        }
    }

    /**
     * False when the client is missing or not yet connected; purchases and queries check this
     * before calling the client.
     */
    boolean isReady(){
        if (m_BillingClient == null) {
            Log.i(TAG, "BillingClient is null");
            return false;
        }
        return m_BillingClient.isReady();
    }

    /**
     * 與Google Play建立連接
     */
    void startConnection(){
        // Returns at once when already connected, so retries and repeat calls do not start a
        // second connection.
        if(m_BillingClient.isReady()) return;

        // The connect call runs on a fresh thread and its callbacks arrive later; nothing here
        // waits for the result.
        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "BillingClient: Start connection...");
                try {
                    m_BillingClient.startConnection(new BillingClientStateListener() {
                        public void onBillingSetupFinished(BillingResult oResult) {
                            int resultCode = oResult.getResponseCode();
                            String kResultMessage = oResult.getDebugMessage();

                            //BILLING_UNAVAILABLE Client does not support billing through Google Play.
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                Log.i(TAG, "BillingClient has connected");
                                // Resets the retry budget and marks the account usable before
                                // querying purchases, because queryPurchases refuses to run while
                                // bHasGoogleAccount is false.
                                m_nStoreReconnectTimes = 0;
                                bHasGoogleAccount = true;
                                queryPurchases();
                            } else {
                                Log.e(TAG, "BillingClient error : " + resultCode + " " + kResultMessage );
                            }
                        }
                        /**
                         * 先嘗試重新連線，若仍然無法連線則需再檢查網路狀態，或者有沒有登入 Google 帳號。
                         */
                        public void onBillingServiceDisconnected() {
                            Log.i(TAG, "onBillingServiceDisconnected");
                            // Allows up to three retries. Disconnects one, two and three each call
                            // startConnection again, and the fourth only logs. The count returns
                            // to zero only after a successful setup.
                            m_nStoreReconnectTimes++;
                            if (m_nStoreReconnectTimes > 3) {
                                // 例子︰網路連線問題等
                                Log.e(TAG, "Error to connect Google Billing Service.");
                            } else {
                                startConnection();
                            }
                        }
                    });
                }catch (Exception e) {
                    // Exceptions are only logged; no retry is scheduled from here.
                    Log.i(TAG, e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Works in two calls. While the detail map is empty, it issues INAPP and SUBS detail queries
     * for the given IDs and returns an empty string. Once responses have filled the map, a later
     * call builds the JSON array of matching details; for example, IDs a and b with only a known
     * yield a one-element array. The text is then cached, so later calls return it whatever IDs
     * they pass.
     */
    public String getIAPSkuDetailsList(List<String> kIAPItemIdSkuList) {
        if (!isReady() || !bHasGoogleAccount) {
            Log.i(TAG, "getIAPSkuDetailsList not ready");
            return "";
        }

        // With no IDs there is nothing to query or list, so the result is empty.
        if (kIAPItemIdSkuList.size() == 0) {
            Log.i(TAG, "getIAPSkuDetailsList not list");
            return "";
        }

        if(mIAPSkuDetailList.size() == 0) {
            Log.i(TAG, "getIAPSkuDetailsList query count: " + kIAPItemIdSkuList.size());
            SkuDetailsParams.Builder oParams = SkuDetailsParams.newBuilder();
            oParams.setSkusList(kIAPItemIdSkuList).setType(BillingClient.SkuType.INAPP);

            // Both queries use this object as the response listener, so their results merge into
            // the same map.
            m_BillingClient.querySkuDetailsAsync(oParams.build(), this);
            //SKU TYPE:SUBS
            oParams = SkuDetailsParams.newBuilder();
            oParams.setSkusList(kIAPItemIdSkuList).setType(BillingClient.SkuType.SUBS);

            m_BillingClient.querySkuDetailsAsync(oParams.build(), this);
            return "";

        } else if (m_kIAPSkuDetailsListJson.isEmpty()) {
            JSONArray oJSONArray = new JSONArray();
            for (int i= 0; i< kIAPItemIdSkuList.size(); i++)
            {
                SkuDetails skuDetails = mIAPSkuDetailList.get(kIAPItemIdSkuList.get(i));
                // IDs without details are skipped rather than failing the whole list.
                if(skuDetails != null) oJSONArray.put(skuDetails.getOriginalJson());
            }
            Log.i(TAG, "getIAPSkuDetailsList store count: " + oJSONArray.length());
            m_kIAPSkuDetailsListJson = oJSONArray.toString();
        }
        return m_kIAPSkuDetailsListJson;
    }

    /**
     * Returns null for an unknown ID, including before any detail response has arrived.
     */
    public SkuDetails getIAPStoreSkuDetails(String kProductId) {
        if(mIAPSkuDetailList.size() == 0)
            return null;
        return mIAPSkuDetailList.get(kProductId);
    }

    /**
     * for 恢復遊戲時 ，補單
     */
    void queryPurchases() {
        // Does nothing until setup has succeeded, so an early onResume call has no effect.
        if (!isReady() || !bHasGoogleAccount) {
            Log.i(TAG, "queryPurchases billingClient not ready");
            return;
        }

        // Runs on its own thread. Each query replaces its list only on OK, so a failed query keeps
        // the previous inventory.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // 呼叫 BillingClient#queryPurchasesAsync 來更新擁有的商品。
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult oResult, List<Purchase> purchases) {
                        int resultCode = oResult.getResponseCode();
                        Log.i(TAG, "queryPurchases inapp: " + resultCode + " " + oResult.getDebugMessage());
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            mInApp_InventoryList.clear();
                            // The old list is emptied, then the field points at the list the
                            // library returned instead of being refilled.
                            mInApp_InventoryList = purchases;
                            Log.i(TAG, String.format("queryPurchases was successful. Consume Item: %d", mInApp_InventoryList.size()));
                        }
                    }
                });

                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult oResult, List<Purchase> purchases) {
                        int resultCode = oResult.getResponseCode();
                        Log.i(TAG, "queryPurchases subs: " + resultCode + " " + oResult.getDebugMessage());
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            mSubs_InventoryList.clear();
                            mSubs_InventoryList = purchases;
                            Log.i(TAG, String.format("queryPurchases was successful. Subscription Item: %d", mSubs_InventoryList.size()));
                        }
                    }
                });

                // Sent right after both requests are issued; the lists themselves are replaced
                // later, in the response callbacks above.
                notifyOnEventListener(IAP_QUERY_INVENTORY_FINISH, "");
            }
        };

        new Thread(queryToExecute).start();
    }

    /**
     * Builds a JSON array of SKU detail JSON for every SKU of each owned subscription. SKUs whose
     * details have not been fetched are left out, so the result is "[]" when no details are
     * cached.
     */
    String getSubsItems(){
        JSONArray jArray = new JSONArray();
        for (Purchase purchase: mSubs_InventoryList) {
            if(mIAPSkuDetailList != null) {
                for (String sku : purchase.getSkus()) {
                    SkuDetails sd = mIAPSkuDetailList.get(sku);
                    if(sd != null)  {
                        jArray.put(sd.getOriginalJson());
                    }
                }
            }
        }
        return jArray.toString();
    }

    /**
     * Returns "" when no subscription is owned, otherwise a JSON array of each subscription
     * purchase's original JSON.
     */
    public String getSubscribeReceipt() {
        if(mSubs_InventoryList == null|| mSubs_InventoryList.size() == 0){
            Log.i(TAG, "No purchased subscribe item.");
            return "";
        }
        JSONArray jArray = new JSONArray();
        for (Purchase purchase: mSubs_InventoryList) {
            jArray.put(purchase.getOriginalJson());
        }
        return jArray.toString();
    }

    /**
     * Reports the receipt as a purchase success even when it is empty, with an empty string in
     * place of the profile ID.
     */
    public void checkSubscribeReceipt() {
        notifyOnEventListener(IAP_PURCHASE_SUCCESS, getSubscribeReceipt(), "");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Ends the connection only when it is ready; otherwise the call does nothing.
        if (m_BillingClient != null && m_BillingClient.isReady()) m_BillingClient.endConnection();
    }

    /**
     * Refreshes inventory on resume so purchases made while the app was away reach the lists.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        queryPurchases();
    }

    public void PurchaseItem(String IAP_Item_ID, String Payload, int view) {
        if (!isReady()) {
            Log.e(TAG, "PurchaseItem billingClient is not ready.");
            return;
        }

        Log.i(TAG, String.format("PurchaseItem, launching purchase flow: %s type: %s", IAP_Item_ID, view));

        SkuDetails oSkuDetails = mIAPSkuDetailList.get(IAP_Item_ID);
        if (oSkuDetails == null) {
            Log.i(TAG, "PurchaseItem, can't find item: " + IAP_Item_ID + ", login first!");
            return;
        }

        BillingFlowParams oFlowParams = BillingFlowParams.newBuilder().setSkuDetails(oSkuDetails).setObfuscatedAccountId(XlAccountAPI.GetUserID()).setObfuscatedProfileId(Payload).build();
        // Only the launch status is logged here; success or failure is reported later by the
        // purchase callback.
        BillingResult oResult = m_BillingClient.launchBillingFlow(mMainAC, oFlowParams);
        Log.i(TAG, "PurchaseItem: BillingResponse " + oResult.getResponseCode() + " " + oResult.getDebugMessage());
    }

    /**
     * Re-sends success for stored purchases. The first non-null in-app purchase with a SKU ends
     * the method, sending success only if it is PURCHASED. Subscriptions are checked only when
     * that loop finds no such purchase.
     */
    public void RetryItem() {
        // Returns early only when both lists are empty; the nested if has no else, so one
        // non-empty list is enough to continue.
        if(mInApp_InventoryList == null || mInApp_InventoryList.size() == 0)
            if(mSubs_InventoryList == null || mSubs_InventoryList.size() == 0) {
                Log.i(TAG, "RetryItem No purchased item need to retry.");
                return;
            }

        //retry subs when there is no inApp needed to retry
        for (Purchase purchase: mInApp_InventoryList) {
            if(purchase == null) continue;

            for (String sku : purchase.getSkus())
            {
                Log.i(TAG, "RetryItem get Purchase sku["+sku+"] payload["+purchase.getAccountIdentifiers().getObfuscatedProfileId()+"]");
                // A pending in-app purchase is logged, and the return below still ends the method.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
                    XlHttpLog.EventLog_purchase_retry(sku, purchase.getOrderId(), purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(), purchase.getAccountIdentifiers().getObfuscatedProfileId());
                }else
                    Log.i(TAG, "Purchase is PENDING " + purchase.getPurchaseState());
                //only do once
                return;
            }
        }

        // Only the first non-null subscription is handled, once for each of its SKUs, because of
        // the break after this loop body.
        for (Purchase purchase : mSubs_InventoryList) {
            if(purchase == null) continue;

            for (String sku : purchase.getSkus())
            {
                Log.i(TAG, "RetryItem get Purchase sku["+sku+"] payload["+purchase.getAccountIdentifiers().getObfuscatedProfileId()+"]");
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                {
                    // Acknowledged subscriptions are already finished, so only unacknowledged ones
                    // are re-reported.
                    if (!purchase.isAcknowledged())
                    {
                        XlHttpLog.EventLog_purchase_retry(sku, purchase.getOrderId(), purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(), purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    }else
                    {
                        Log.i(TAG, "Subs Purchase is Acknowledged: " + purchase.getPurchaseState() + " isAutoRenew: " + purchase.isAutoRenewing());
                    }
                }
                else
                    Log.i(TAG, "Subs Purchase is PENDING: " + purchase.getPurchaseState());
            }

            break;
        }
    }

    /**
     * Consumes the purchase by its token when it is PURCHASED. OK sends IAP_CONSUME_SUCCESS with
     * the profile ID and empties the whole in-app inventory list; any other code sends
     * IAP_CONSUME_FAIL.
     */
    void handleConsumable(Purchase purchase) {
        Log.i(TAG, "handleConsumable: " + purchase.getSkus());

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult oResult, String purchaseToken) {
                    Log.i(TAG, "onConsumeResponse: " + oResult.getResponseCode() + " " + oResult.getDebugMessage());
                    if (oResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        mInApp_InventoryList.clear();
                    }
                    else
                        notifyOnEventListener(IAP_CONSUME_FAIL, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                }
            });
        }else
            Log.i(TAG, "handleConsumable PurchaseState " + purchase.getPurchaseState() + " is not PURCHASED" );
    }

    /**
     * Acknowledges a purchased item that is not yet acknowledged. An already acknowledged item
     * returns with no event, and the outcome uses the same consume codes as handleConsumable.
     */
    void handleNonConsumable(Purchase purchase) {
        Log.i(TAG, "handleNonConsumable: " + purchase.getSkus());

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (purchase.isAcknowledged()) {
                Log.i(TAG, "handleNonConsumable isAcknowledged");
                return;
            }

            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult oResult) {
                    int resultCode = oResult.getResponseCode();
                    Log.i(TAG, "onAcknowledgePurchaseResponse: " + resultCode + " " + oResult.getDebugMessage());

                    if (resultCode == BillingClient.BillingResponseCode.OK) notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    else notifyOnEventListener(IAP_CONSUME_FAIL, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                }
            });
        }else
            Log.i(TAG, "handleNonConsumable PurchaseState " + purchase.getPurchaseState() + " is not PURCHASED" );
    }

    /**
     * Subscriptions are matched by SKU and acknowledged. Otherwise the first stored in-app
     * purchase is consumed whatever its ID. The final message is logged only when both lists give
     * nothing.
     */
    public void ConsumeItem(String kConsumeItemID, String kPurchaseState) {
        Log.i(TAG, "ConsumeItem: " + kConsumeItemID);

        //for subs
        for (Purchase purchase: mSubs_InventoryList) {
            if (purchase.getSkus().contains(kConsumeItemID)) {
                handleNonConsumable(purchase);
                return;
            }
        }

        //for inApp
        for (Purchase purchase: mInApp_InventoryList) {
            // The body returns on the first element, so this consumes just the first in-app
            // purchase.
            handleConsumable(purchase);
            return;
        }

        Log.i(TAG, "No item need to consume");
    }

    /**
     * True when either inventory list holds at least one purchase.
     */
    public boolean HasInventory(){
        if(mInApp_InventoryList == null || mInApp_InventoryList.size() == 0)
            if(mSubs_InventoryList == null || mSubs_InventoryList.size() == 0)
                return false;
        return true;
    }
}
