package com.obrolio.entities;

/**
 * The OTA plug-in's configuration: the base URL of the APK repository (APKs under "apks/").
 */
public class Configuration {

    private String apkRepoUrl;

    public String getApkRepoUrl() {
        return apkRepoUrl;
    }

    public void setApkRepoUrl(String apkRepoUrl) {
        this.apkRepoUrl = apkRepoUrl;
    }
}
