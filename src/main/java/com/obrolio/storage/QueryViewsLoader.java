/*
 * Loads the query schemas of the current app from its queries.xml. It reads the file through
 * FileExporter, parses it with ResourceParser, and logs the reason when nothing is returned.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.QuerySchema;

import logging.Logger;

import java.io.File;
import java.util.Map;

import utils.ResourceParser;

import files.AppStorage;
import files.FileExporter;

/**
 * Loads query view from file
 */
public abstract class QueryViewsLoader {

    private static final String TAG = "com.obrolio.storage.j";

    /**
     * @return parsed query views, or null if they are not available
     */
    public static Map<String, QuerySchema> loadQueryViews() {

        // An app id exactly equal to $defaultApp gets null before any file is touched.
        if (ObrolioLauncherApplication.application.getObrolioApp().getAppId().equals("$defaultApp")) return null;

        File queryViewsXml = AppStorage.INSTANCE.getCurrentAppDirectory().resolveFile("queries.xml");
        if (queryViewsXml.exists()) {
            String queryViewXmlData = FileExporter.INSTANCE.readFileContent(queryViewsXml);
            // A null read is logged as invalid content and ends in null, the same result as a
            // missing file.
            if (queryViewXmlData != null) {
                // The parsed schemas are returned straight from ResourceParser.
                Map<String, QuerySchema> querySchemas = ResourceParser.parseQuerySchemas(queryViewXmlData);
                // The path is logged only after parsing has returned.
                Logger.log(Logger.LogCategory.DATABASE, TAG, "QueryViewsDaoImpl file : " +
                        AppStorage.INSTANCE.getCurrentAppDirectory().getPath() + "/queries.xml");
                return querySchemas;
            } else {
                Logger.log(Logger.LogCategory.DATABASE, TAG, "File queries.xml content invalid!");
            }
        } else {
            Logger.log(Logger.LogCategory.DATABASE, TAG, "File queries.xml doesn't exist!");
        }
        return null;
    }
}
