package com.welbelix.fusionsdk.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelix.fusionsdk.adapter.SDKfuqiAdapter;
import com.welbelix.fusionsdk.baseadapter.BaseAdapter;
import com.welbelix.fusionsdk.inf.IAdapterHelperCallback;
import com.welbelix.fusionsdk.inf.IFusionResultListener;

/**
 * Holds the channel adapter. The launch activity's onCreate creates it and starts its init; the
 * game reaches the adapter through getAdapter and hears its results through the listener it sets
 * here.
 */
public class SDKAdapterHelper {

    private static SDKAdapterHelper instance;

    private BaseAdapter adapter;
    private IAdapterHelperCallback helperCallback;
    private IFusionResultListener resultListener;

    public static synchronized SDKAdapterHelper getInstance() {
        if (instance == null) {
            instance = new SDKAdapterHelper();
        }
        return instance;
    }

    public void setHelperCallback(IAdapterHelperCallback callback) {
        helperCallback = callback;
    }

    public IAdapterHelperCallback getHelperCallback() {
        return helperCallback;
    }

    public void setResultListener(IFusionResultListener listener) {
        resultListener = listener;
    }

    public IFusionResultListener getResultListener() {
        return resultListener;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /** The adapter is created once; each launch activity's onCreate runs its init again. */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (adapter == null) {
            adapter = new SDKfuqiAdapter();
        }
        adapter.initSDK(activity);
    }

    public void onResume(Activity activity) {
        adapter.onResume(activity);
    }

    public void onNewIntent(Intent intent) {
        adapter.onNewIntent(intent);
    }
}
