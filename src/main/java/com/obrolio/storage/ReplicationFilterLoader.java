package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import app.replication.ChannelRecord;

import app.service.AppTableService;

import com.talrovik.ag.storage.api.entity.Table;

import files.AppStorage;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads `replication filter` entities from configuration.xml
 */
public abstract class ReplicationFilterLoader {

    /**
     * Obtains all `replication filters` from configuration.xml
     *
     * @param appId application id for which replication filters must be retrieved
     * @param ignoreTables if true, filter tables will be ignored
     *
     * @return list of all filters
     */
    public static ArrayList<ChannelRecord> loadReplicationFilters(final String appId, final boolean ignoreTables) {
        // Each call parses the file anew.
        return readReplicationFilters(appId, ignoreTables);
    }

    /**
     * Reads replication filters from configuration.xml and binds them to entity objects
     *
     * @param appId application id for which replication filters must be retrieved
     * @param ignoreTables if true, filter tables will be ignored
     *
     * @return list of objects for `replication filter` entity
     */
    private static ArrayList<ChannelRecord> readReplicationFilters(final String appId, final boolean ignoreTables) {
        ArrayList<ChannelRecord> filters = new ArrayList<>();
        // The file comes from the directory of the given appId, not from the current app's
        // directory.
        File configurationXml = AppStorage.INSTANCE.getAppDirectory(new ObrolioApp(appId)).resolveFile("configuration.xml");
        if (configurationXml != null && configurationXml.exists()) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(configurationXml);
                doc.getDocumentElement().normalize();

                // Only the first replicationFilters element is read.
                Node nodeReplicationFilters = doc.getElementsByTagName("replicationFilters").item(0);
                if (null != nodeReplicationFilters && null != nodeReplicationFilters.getChildNodes()) {
                    for (int itemsReplicationFilters = 0; itemsReplicationFilters < nodeReplicationFilters.getChildNodes().getLength(); itemsReplicationFilters++){

                        Node node = nodeReplicationFilters.getChildNodes().item(itemsReplicationFilters);
                        // looking for `replication filter` node
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("replicationFilter")) {

                            ChannelRecord filter = new ChannelRecord();
                            // The id attribute is optional. Without it, setId is never called.
                            if (node.getAttributes() != null && node.getAttributes().getNamedItem("id") != null) {
                                filter.setId(node.getAttributes().getNamedItem("id").getNodeValue());
                            }

                            // Children are processed in document order, so appId must precede
                            // tables for the tables to be resolved against that app.
                            for (int i = 0; i < node.getChildNodes().getLength(); i++) {

                                Node nodeReplicationFilter = node.getChildNodes().item(i);
                                if (nodeReplicationFilter.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nodeReplicationFilter;
                                    // `replication filter` node: binding `app id` in an entity
                                    if(eElement.getNodeName().equals("appId")) {
                                        filter.setAppId(eElement.getAttribute("id"));
                                    } else
                                    // `replication filter` node: binding `table ids` a list in an entity
                                    if(eElement.getNodeName().equals("tables")) {
                                        // also ignoring tables is possible
                                        if (!ignoreTables) {
                                            // Reached only when ignoreTables is false. With it
                                            // set, no table lookups run and setTableIds is never
                                            // called.
                                            ArrayList<String> itemsTables = new ArrayList<String>();
                                            // searching `table ids` in all nodes
                                            for (int n = 0; n < eElement.getChildNodes().getLength(); n++) {
                                                Node nodeReplicationFilterTable = eElement.getChildNodes().item(n);
                                                if (nodeReplicationFilterTable.getNodeType() == Node.ELEMENT_NODE) {
                                                    // The table name is the first child node's text. An
                                                    // empty element is skipped.
                                                    if (nodeReplicationFilterTable.getFirstChild() == null) continue;
                                                    String tableName = nodeReplicationFilterTable.getChildNodes().item(0).getNodeValue();
                                                    String resolvedId = null;
                                                    // search and get appId and tableId
                                                    if (filter.getAppId() != null) {
                                                        AppTableService tableAccessor = StorageHandler.getInstance().createTableAccessor(filter.getAppId());
                                                        // binding `table id` in an entity, using `appId`
                                                        Table table = tableAccessor.getTableByName(tableName);
                                                        resolvedId = table != null ? table.getId() : null;
                                                    } else {
                                                        // The fallback is the app running in the launcher,
                                                        // not the appId argument of this method.
                                                        AppTableService tableAccessor = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                                                        // binding `table id` in an entity
                                                        Table table = tableAccessor.getTableByName(tableName);
                                                        resolvedId = table != null ? table.getId() : null;
                                                    }
                                                    // Tables whose id resolves to null are left out, so
                                                    // the list can be shorter than the number of table
                                                    // elements.
                                                    if (resolvedId != null) {
                                                        itemsTables.add(resolvedId);
                                                    }
                                                }
                                            }
                                            filter.setTableIds(itemsTables);
                                        }
                                    }
                                    // `replication filter` node: binding `condition` in an entity
                                    else if (nodeReplicationFilter.getNodeName().equals("condition")) {
                                        filter.setCondition(nodeReplicationFilter.getChildNodes().item(0).getNodeValue());
                                    }
                                }
                            }
                            // Filters are added in document order, including ones with only some
                            // fields set.
                            filters.add(filter);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops parsing. Filters completed earlier are still returned.
                e.printStackTrace();
            }
        } else {
            if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null) {
                if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() == null
                        || !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
                    // a missing configuration.xml is not reported here
                }
            }
        }
        // When the file is missing, the list is empty and nothing is reported.
        return filters;
    }

}
