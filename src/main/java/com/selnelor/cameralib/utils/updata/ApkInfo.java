package com.selnelor.cameralib.utils.updata;

/**
 * What the name of an APK on the upgrade server tells. Like the app's own version name, the name
 * ends with its build date (yyyyMMdd), before the ".apk".
 */
public class ApkInfo {
    public String buildDate;

    public static ApkInfo getApkInfoFromName(String name) {
        ApkInfo info = new ApkInfo();
        String base = name.endsWith(".apk") ? name.substring(0, name.length() - ".apk".length()) : name;
        info.buildDate = base.length() >= 8 ? base.substring(base.length() - 8) : "";
        return info;
    }
}
