// Stand-in for the store's billing client (package com.android.billingclient.api), not the real
// library: the result code and message that every stand-in billing call answers with.
package com.android.billingclient.api;

public class BillingResult {
    private final int m_nResponseCode;
    private final String m_kDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_nResponseCode = responseCode;
        m_kDebugMessage = debugMessage;
    }

    public int getResponseCode() { return m_nResponseCode; }

    public String getDebugMessage() { return m_kDebugMessage; }
}
