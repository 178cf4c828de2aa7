package com.welbelix.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welbelix.fusionsdk.util.MkUtil;
import com.welbelix.permission.constant.PermissionConstant;
import com.welbelix.permission.inf.IMkPermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions under PermissionConstant.SELF_REQUEST_CODE. The activity's
 * onRequestPermissionsResult has to be passed to this handler's for the answer to reach the
 * callback.
 */
public class MkPermissionHandler {

    private static MkPermissionHandler instance;

    private Activity activity;
    private IMkPermissionCallback callback;
    private boolean exitOnRefuse;

    public static synchronized MkPermissionHandler getInstance() {
        if (instance == null) {
            instance = new MkPermissionHandler();
        }
        return instance;
    }

    public boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports at once when every permission is already granted, or when checkOnly is set;
     * otherwise shows tip (when not null) and asks for the missing ones. With exitOnRefuse a
     * refusal ends the app after it is reported.
     */
    public void requestSelfPermission(Activity activity, String[] permissions, String tip, boolean checkOnly,
                                      boolean exitOnRefuse, IMkPermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.exitOnRefuse = exitOnRefuse;
        List<String> granted = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (String permission : permissions) {
            (checkSelfPermission(activity, permission) ? granted : refused).add(permission);
        }
        if (refused.isEmpty() || checkOnly) {
            report(granted, refused);
            return;
        }
        if (tip != null) {
            MkUtil.showTip(activity, tip);
        }
        ActivityCompat.requestPermissions(activity, refused.toArray(new String[0]),
                PermissionConstant.SELF_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionConstant.SELF_REQUEST_CODE || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : refused).add(permissions[i]);
        }
        report(granted, refused);
    }

    private void report(List<String> granted, List<String> refused) {
        if (refused.isEmpty()) {
            callback.onAllGranted();
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted);
        }
        callback.onRefused(refused);
        if (exitOnRefuse) {
            MkUtil.exitApp(activity);
        }
    }
}
