/*
 * Turns an application's ZIP archive or its configuration.xml into the objects that tables and
 * roles are generated from. On the archive side, a description is loaded from a stream supplier, a
 * parsed ApplicationContainer is summarized into ApplicationContent, and a ConfigurationTemplate
 * is built either straight from a ZIP stream or from that content. On the file side,
 * configuration.xml yields one named table template, all table templates, or the roles for a given
 * platform. Archive problems surface as InvalidArchiveException and XML file problems as
 * ConfigurationXmlException.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ApplicationContainer;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

/**
 * Reads an app's archive or its configuration.xml into descriptions, table templates and roles.
 */
public interface TablesGenerator {

    ApplicationDescription loadAppDescription(String baseName, Supplier<ZipInputStream> inputStreamSupplier)
            throws InvalidArchiveException;

    ApplicationContent summarizeApplicationContent(ApplicationContainer applicationContainer, boolean isMainApplication)
            throws InvalidArchiveException;

    ConfigurationTemplate generateConfigurationTemplate(ZipInputStream inputStream) throws InvalidArchiveException;

    ConfigurationTemplate generateConfigurationTemplate(ApplicationContent applicationContent) throws InvalidArchiveException;

    TableTemplate generateTableTemplate(File configurationXmlFile, String table) throws ConfigurationXmlException;

    List<TableTemplate> generateTableTemplates(File configurationXmlFile) throws ConfigurationXmlException;

    List<RoleType> generateRoles(File configurationXmlFile, RolePlatform platform) throws ConfigurationXmlException;
}
