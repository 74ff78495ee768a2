package com.obrolio.entities;

/**
 * The OTA plug-in's configuration: the base URL of the APK repository (APKs under "apks/").
 */
public class Configuration {

    private String apkRepoUrl;
    /** The store APKs are installed from: "obrolio" for the repository, else the Play Store. */
    private String apkRepoAppStoreToUse;

    public String getApkRepoUrl() {
        return apkRepoUrl;
    }

    public void setApkRepoUrl(String apkRepoUrl) {
        this.apkRepoUrl = apkRepoUrl;
    }

    public String getApkRepoAppStoreToUse() {
        return apkRepoAppStoreToUse;
    }

    public void setApkRepoAppStoreToUse(String apkRepoAppStoreToUse) {
        this.apkRepoAppStoreToUse = apkRepoAppStoreToUse;
    }
}
