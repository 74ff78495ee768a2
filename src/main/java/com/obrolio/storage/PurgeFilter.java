package com.obrolio.storage;

import java.util.List;

/**
 * One purge filter of an app's configuration.xml: the app it names, the ids of the tables to
 * purge and the condition of the rows purged.
 */
public class PurgeFilter {

    private String appId;
    private List<String> tableIds;
    private String condition;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getTableIds() {
        return tableIds;
    }

    public void setTableIds(List<String> tableIds) {
        this.tableIds = tableIds;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
