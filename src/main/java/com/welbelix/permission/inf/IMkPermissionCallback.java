package com.welbelix.permission.inf;

import java.util.List;

/**
 * The outcome of MkPermissionHandler.requestSelfPermission.
 */
public interface IMkPermissionCallback {

    /** Permissions still not granted. */
    void onRefused(List<String> list);

    /** Permissions granted, when some others were not. */
    void onGranted(List<String> list);

    /** Every permission asked for is granted. */
    void onAllGranted();
}
