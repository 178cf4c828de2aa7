package com.welbelix.fusionsdk.inf;

/**
 * The results a channel adapter reports to the game. The game sets one on SDKAdapterHelper.
 */
public interface IFusionResultListener {

    /**
     * @param account JSON object text holding "uid" and, when the channel gave one, "token",
     *                e.g. {"uid":"1001","token":"abc"}
     */
    void onLoginSuccess(String account);

    void onLogoutSuccess();

    void onPaySuccess();

    void onPayFailed(int code, String msg);

    /** The result of an extra method that answers; data is the channel's payload text. */
    void onExtMethodResult(String method, boolean ok, String data);
}
