package com.talrovik.ag.storage.couch.service.generation.parsers.widgets;

import com.talrovik.ag.storage.couch.service.generation.Widget;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the XML files of a configuration set: the data widgets of a layout, the settings of
 * settings/common.xml and the tables of a database schema.
 */
public interface ConfigurationSetXmlParser {

    Collection<Widget> getAllWidgetsFromXml(String path, String xmlContent) throws IOException;

    Map<String, Object> getSettings(String file, String content) throws InvalidArchiveException, IOException;

    Map<String, Collection<String>> parseDbSchema(String xmlContent) throws IOException;
}
