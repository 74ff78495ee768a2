package com.obrolio.entities;

/**
 * An app published as its own APK, as the optional OTA plug-in describes it: the APK's name and the
 * store it is installed from ("obrolio" for the own repository, else the Play store).
 */
public class Apk {

    private String apkName;
    private String appStoreToUse;

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getAppStoreToUse() {
        return appStoreToUse;
    }

    public void setAppStoreToUse(String appStoreToUse) {
        this.appStoreToUse = appStoreToUse;
    }
}
