/*
 * Reads the purge filters declared in the current app's configuration.xml into PurgeFilter
 * objects. The public loader hands off to a private reader. That reader parses the file with the
 * JDK DOM parser, walks the first purgeFilters element and builds one filter per purgeFilter
 * child. Each listed table name is turned into a table id through a table accessor from
 * StorageHandler. When the file is missing it may show a warning dialog instead, and it returns a
 * list, possibly empty.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import app.resources.ResourceManager;


import app.service.AppTableService;

import app.diagnostics.DialogHelper;

import files.AppStorage;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads `purge filter` entities from configuration.xml
 */
public abstract class PurgeFilterLoader {

    /**
     * Obtains all `purge filters` from configuration.xml
     *
     * @return list of all filters
     */
    public static ArrayList<PurgeFilter> loadPurgeFilters() {
        // No caching: each call parses configuration.xml again and resolves every table name anew.
        return readPurgeFilters();
    }

    /**
     * Reads purge filters from configuration.xml and binds them to entity objects
     *
     * @return list of objects for `purge filter` entity
     */
    private static ArrayList<PurgeFilter> readPurgeFilters() {
        // Filled as elements are read; when a parse or lookup exception occurs, the filters
        // already added are still returned.
        ArrayList<PurgeFilter> filters = new ArrayList<>();
        File configurationXml = AppStorage.INSTANCE.getCurrentAppDirectory().resolveFile("configuration.xml");
        if (configurationXml != null && configurationXml.exists()) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;
                dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(configurationXml);
                // normalize merges adjacent text nodes, so a table name or condition can be read
                // below as a single first child text node.
                doc.getDocumentElement().normalize();

                // Only the first purgeFilters element in the document is used; item(0) is null
                // when there is none, and the next check turns that into an empty result.
                Node nodePurgeFilters = doc.getElementsByTagName("purgeFilters").item(0);
                if (null != nodePurgeFilters && null != nodePurgeFilters.getChildNodes()) {
                    for (int itemsPurgeFilters = 0; itemsPurgeFilters < nodePurgeFilters.getChildNodes().getLength(); itemsPurgeFilters++) {

                        Node node = nodePurgeFilters.getChildNodes().item(itemsPurgeFilters);
                        // looking for `purge filter` node
                        if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("purgeFilter")){

                            // One filter per purgeFilter element; it is added even if it has no
                            // appId, tables or condition children.
                            PurgeFilter filter = new PurgeFilter();

                            for (int i = 0; i < node.getChildNodes().getLength(); i++) {

                                Node nodePurgeFilter = node.getChildNodes().item(i);
                                if (nodePurgeFilter.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nodePurgeFilter;
                                    // `purge filter` node: binding `app id` in an entity
                                    if(eElement.getNodeName().equals("appId")) {
                                        filter.setAppId(eElement.getAttribute("id"));
                                    } else
                                    // `purge filter` node: binding `table ids` a list in an entity
                                    if(eElement.getNodeName().equals("tables")) {
                                        ArrayList<String> itemsTables = new ArrayList<String>();
                                        // searching `table ids` in all nodes
                                        for (int counter = 0; counter < eElement.getChildNodes().getLength(); counter++) {
                                            Node nodePurgeFilterTables = eElement.getChildNodes().item(counter);
                                            if(nodePurgeFilterTables.getNodeType() == Node.ELEMENT_NODE) {
                                                // The table name is the value of the element's first
                                                // child node, the text inside the element.
                                                String tableName = nodePurgeFilterTables.getChildNodes().item(0).getNodeValue();
                                                // Children are read in document order, so the
                                                // filter's appId is used only if an appId element
                                                // came earlier in the same purgeFilter; otherwise
                                                // names are looked up in the current launcher app.
                                                // Example: appId a2 followed by tables listing
                                                // orders gives the id of orders in a2.
                                                String resolvedId = null;
                                                // search and get appId and tableId
                                                if(filter.getAppId() != null) {
                                                    // A new table accessor is created for each table
                                                    // name.
                                                    AppTableService tableAccessor = StorageHandler.getInstance().createTableAccessor( filter.getAppId());
                                                    // binding `table id` in an entity, using `appId`
                                                    resolvedId = tableAccessor.getTableByName(tableName).getId();
                                                } else {
                                                    AppTableService tableAccessor = StorageHandler.getInstance().createTableAccessor( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                                                    // binding `table id` in an entity
                                                    resolvedId = tableAccessor.getTableByName(tableName).getId();
                                                }
                                                // Names that resolve to a null id are left out, so
                                                // tableIds can be shorter than the list of names.
                                                if (resolvedId != null) {
                                                    itemsTables.add(resolvedId);
                                                }
                                            }
                                        }
                                        // A second tables element would replace the list set by
                                        // the first one.
                                        filter.setTableIds(itemsTables);
                                    } else
                                    // `purge filter` node: binding `condition` in an entity
                                    if (nodePurgeFilter.getNodeName().equals("condition")) {
                                        // The condition is the first child's value, stored as-is.
                                        filter.setCondition(nodePurgeFilter.getChildNodes().item(0).getNodeValue());
                                    }
                                }
                            }
                            filters.add(filter);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, whether from parsing or from a table lookup, ends the reading; it
                // is only printed, and the method returns what it has collected.
                e.printStackTrace();
            }
        } else {
            // no warning for the default app
            if ((ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() == null
                    || !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp"))
                    && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null) {
                // The condition reduces to this: the current app id is non-null and does not
                // contain $defaultApp. Only then is a warning exit dialog shown with a localized
                // message.
                DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.WARNING, null,
                        ResourceManager.getInstance().getString("@string/$msgBoxConfigurationXmlReplicationFiltersMissingConfigXml"));
            }
        }
        return filters;
    }

}
