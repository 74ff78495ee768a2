/*
 * Application model that adds an app id and a first-run flag to AgAppAndroid.
 */
package com.obrolio.entities;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;

public class ObrolioApp extends AgAppAndroid {

    private String appId;
    private boolean isExecutedFirstRun;

    public ObrolioApp() {
    }

    public String getAppId() {
        return appId;
    }

    public boolean isExecutedFirstRun() {
        return isExecutedFirstRun;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExecutedFirstRun(boolean executedFirstRun) {
        isExecutedFirstRun = executedFirstRun;
    }

    /**
     * The name serves as both appId and the inherited name; the no-argument constructor leaves
     * appId null.
     */
    public ObrolioApp(String name) {
        this.appId = name;
        super.setName(name);
    }
}
