/*
 * Holds the SDK version string and the integer request codes that tell permission, unknown-app
 * install and overlay-window results apart. Each code has a distinct value, so a result callback
 * can match its request code against them.
 */
package com.welbelix.permission.constant;

public class PermissionConstant {
    /**SDK版本*/
    public static String SDK_VERSION="1.5.0";
    /**
     * 自动处理权限申请的resultcode
     */
    public static int AUTO_REQUEST_CODE = 0x01;
    /**
     * 自动处理权限申请的用户自定义权限的resultcode
     */
    public static int SELF_REQUEST_CODE = 0x02;
    /**多权限申请结果*/
    public static int REQUEST_MULTI_PERMISSION_CODE = 0x4e20;
    /**个别权限申请结果*/
    public static int REQUEST_SECOND_PERMISSION_CODE = 0x7530;
    /**允许安装未知应用结果*/
    public static int REQUEST_INSTALL_PACKAGES_CODE = 0x9c40;
    /**允许应用悬浮窗界面结果*/
    public static int REQUEST_SYSTEM_ALERT_WINDOW_CODE = 0xc350;
}
