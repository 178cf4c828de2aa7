/*
 * Tests IAPHandler's in-app and subscription flows against StandInStore, whose next purchase is
 * set to paid or unpaid before each buy. Construction starts an inventory query, and so does each
 * onResume. Tests wait for that query before reading inventory. The listener records every event
 * except inventory-finish as "code:" followed by the message parts joined by "|". It uses a
 * thread-safe list because queries run off the main thread. Purchases, retries and consumes are
 * asserted right after the call.
 */
package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.StandInStore;
import com.dalrovel.sdk.XlAccountAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest {
    static final List<String> IDS = Arrays.asList("gem_pack_small", "gem_pack_large", "vip_monthly");
    final List<String> events = new CopyOnWriteArrayList<>();
    IAPHandler iap;
    int queries = 0;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Purchases fail unless a test calls buy, which marks the next one as paid. The static
        // currency is cleared so that a value left by another test cannot pass productListJson.
        StandInStore.setNextPurchasePaid(false);
        IAPHandler.m_kIAPStoreCurrency = "";
        XlAccountAPI.SetUserInfo("100001", "guest100001", "s1");
        iap = new IAPHandler(activity, IAPHandler.IAP_TYPE_IAP);
        awaitQuery();
        iap.setOnEventListener((type, code, msg) -> {
            if (code != IAPHandler.IAP_QUERY_INVENTORY_FINISH) events.add(code + ":" + String.join("|", msg));
        });
        assertEquals("", iap.getIAPSkuDetailsList(IDS)); // asks the store
    }

    /** Waits for the next inventory query thread to finish (its last log line). */
    void awaitQuery() throws InterruptedException {
        // queries counts the queries awaited so far, and each call waits until the log holds that
        // many completion lines. As a result, every call waits for one more query than the
        // previous one.
        queries++;
        for (int i = 0; i < 500; i++) {
            if (ShadowLog.getLogsForTag("IAPHandler").stream()
                    .filter(l -> l.msg.startsWith("queryPurchases was successful. Subscription")).count() >= queries) return;
            Thread.sleep(10);
        }
        fail("inventory query did not finish");
    }

    void buy(String id, String payload) {
        StandInStore.setNextPurchasePaid(true);
        iap.PurchaseItem(id, payload, 0);
    }

    @Test
    public void productListJson() throws Exception {
        JSONArray list = new JSONArray(iap.getIAPSkuDetailsList(IDS));
        assertEquals(3, list.length());
        assertEquals("gem_pack_small", new JSONObject(list.getString(0)).getString("productId"));
        // The list keeps the order of IDS, so index 2 is vip_monthly, which is reported with type
        // subs.
        assertEquals("subs", new JSONObject(list.getString(2)).getString("type"));
        assertEquals("USD", IAPHandler.getStoreCurrency());
    }

    @Test
    public void unpaidPurchaseFails() {
        iap.PurchaseItem("gem_pack_small", "order-1", 0);
        assertEquals(Arrays.asList("1:-1005:User cancelled"), events);
    }

    @Test
    public void paidPurchaseSucceeds() throws Exception {
        buy("gem_pack_large", "order-2");
        assertEquals(1, events.size());
        String[] ev = events.get(0).split("\\|");
        // substring(2) drops the one-digit code and its colon, leaving the receipt JSON; the
        // second part is the payload given to PurchaseItem.
        JSONObject receipt = new JSONObject(ev[0].substring(2));
        assertEquals("gem_pack_large", receipt.getString("productId"));
        // The receipt ties the purchase to the user id set in setUp.
        assertEquals("100001", receipt.getString("obfuscatedAccountId"));
        assertEquals("order-2", ev[1]);
        assertEquals(receipt.getString("orderId"), IAPHandler.getOrderID());
    }

    @Test
    public void retryThenConsume() throws Exception {
        buy("gem_pack_small", "order-3");
        // The query after onResume finds the unconsumed purchase, and RetryItem then reports it
        // again with its payload; events are cleared first so that only these are checked.
        iap.onResume();
        awaitQuery();
        events.clear();
        iap.RetryItem();
        assertTrue(events.get(0), events.get(0).startsWith("2:{") && events.get(0).endsWith("|order-3"));
        // ConsumeItem reports the payload of the purchase it consumed, and the next query finds
        // nothing left.
        iap.ConsumeItem("gem_pack_small", "");
        assertEquals("4:order-3", events.get(1));
        iap.onResume();
        awaitQuery();
        assertFalse(iap.HasInventory());
    }

    @Test
    public void subscriptionReceipt() throws Exception {
        assertEquals("", iap.getSubscribeReceipt());
        buy("vip_monthly", "order-4");
        iap.onResume();
        awaitQuery();
        iap.ConsumeItem("vip_monthly", ""); // acknowledges
        iap.onResume();
        awaitQuery();
        events.clear();
        iap.RetryItem(); // acknowledged: nothing to retry
        iap.checkSubscribeReceipt();
        assertEquals(1, events.size());
        // The message is a JSON array of receipts. Dropping the code prefix and the final
        // character leaves it parseable, and its single entry is the acknowledged subscription.
        JSONObject sub = new JSONObject(new JSONArray(events.get(0).substring(2, events.get(0).length() - 1)).getString(0));
        assertEquals("vip_monthly", sub.getString("productId"));
        assertTrue(sub.getBoolean("acknowledged"));
    }

    @Test
    public void consumeClearsWholeInAppInventory() throws Exception {
        buy("gem_pack_small", "a");
        buy("gem_pack_large", "b");
        iap.onResume();
        awaitQuery();
        // Both purchases are in the inventory when ConsumeItem is called with the id of the second
        // one.
        iap.ConsumeItem("gem_pack_large", "");
        assertEquals("4:a", events.get(events.size() - 1)); // the first purchase, whatever the id
        assertFalse(iap.HasInventory());
        iap.onResume();
        awaitQuery();
        assertTrue(iap.HasInventory()); // the second comes back from the store
    }
}
