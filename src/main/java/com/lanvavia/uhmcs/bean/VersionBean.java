/*
 * Holds a version name and an APK download URL; the fields are public and also reachable through
 * getter and setter pairs.
 */
package com.lanvavia.uhmcs.bean;

public class VersionBean {
    public String VersionName;
    public String apkUrl;

    public String getVersionName() {
        return VersionName;
    }

    public void setVersionName(String versionName) {
        VersionName = versionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }
}
