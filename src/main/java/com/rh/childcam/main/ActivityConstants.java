/*
 * Holds string keys and integer request codes shared by other classes, so the side that stores a
 * value and the side that reads it can refer to the same constant.
 */
package com.rh.childcam.main;

public class ActivityConstants {

    /**
     * A one-character comma separator, so the joining side and the splitting side must both use
     * this constant.
     */
    public static final String SPLITE_CHAR = ",";
    public static final String KEY_TEST_SET_ID = "testSetId";

    public static final String KEY_SET_WIFI_SSID_SELECT = "ssidSelect";
    public static final String KEY_SET_WIFI_BSSID_SELECT = "bssidSelect";
    public static final String KEY_SET_WIFI_SECURITY_SELECT = "securitSelect";
    public static final String KEY_SET_WIFI_SKIP = "setWifiSkip";
    public static final String KEY_SET_WIFI_ON_MAIN = "isSetOnMain";
    public static final String KEY_SET_WIFI_SSID = "ssid";
    public static final String KEY_SET_WIFI_BSSID = "bssid";
    public static final String KEY_SET_WIFI_PWD = "pwd";
    public static final String KEY_SET_WIFI_AUTO = "isAutoConnect";

    public static final String KEY_BIND_PHONE = "phone";
    public static final String KEY_BIND_PHONE_RESULT = "bindPhoneResult";
    public static final String KEY_EXTRACT_UPGRADE_VERSION = "upgradeVersion";
    /**test set*/
    public static final int CODE_TEST_SET = 1200;

    /**
     * Kept different from CODE_TEST_SET so a single result handler can tell the two requests
     * apart.
     */
    public static final int CODE_WIFI_SELECT = 1300;

    /**Login Type*/
    public static final  String KEY_LOGIN_TYPE_IS_WX = "isWxLogin";
    public static final String KEY_SET_WIFI_TYPE_IS_AP = "isAp";

    public static final String KEY_MODIFY_DEV_NAME = "modifyDevName";
}
