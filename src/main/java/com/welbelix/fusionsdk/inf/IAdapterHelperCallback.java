package com.welbelix.fusionsdk.inf;

/**
 * The init result that SDKAdapterHelper passes on from the channel adapter.
 */
public interface IAdapterHelperCallback {

    void onInitSuccess(String extra);

    void onInitFailed(int code, int subCode, String msg);
}
