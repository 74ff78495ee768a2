package app.replication2;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.api.service.TableService;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the data channels of an app: one channel "appdata_<table id>" for each table of the app
 * whose rows replicate (replication type ALL), the channel the replication server puts a table's
 * rows and files in.
 */
public final class ChannelFactory {

    private ChannelFactory() {
    }

    /**
     * Returns null when the app's tables are not stored yet (they arrive with the tables pull).
     * The configuration is not needed for the channel names.
     */
    public static ChannelSet build(String appId, String userId, String company, ConfigurationType configuration,
            TableService tables) {
        List<Table> appTables = tables.getTablesByCompanyAndAppId(company, appId);
        if (appTables == null) {
            return null;
        }
        List<String> channels = new ArrayList<>();
        for (Table table : appTables) {
            if (table.getReplicationType() == TableReplicationType.ALL) {
                channels.add("appdata_" + table.getId());
            }
        }
        return new ChannelSet(channels);
    }
}
