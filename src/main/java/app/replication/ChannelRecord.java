package app.replication;

import java.util.List;

/**
 * One replication filter of an app's configuration.xml: the app it names, its table ids and its
 * condition.
 */
public class ChannelRecord {

    private String id;
    private String appId;
    private List<String> tableIds;
    private String condition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
