/*
 * Keeps the table templates generated from an app's configuration.xml in a static map keyed by
 * template name. Lookups of templates, columns and document formats are answered from that map.
 * loadTableTemplates must run first: until then, or after a generation error, the map is null and
 * getTableTemplate and getTableTemplates return null. findTableType does not use the map; it
 * summarizes the app archive on every call.
 */
package com.obrolio.storage;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.TablesGenerator;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;
import com.obrolio.ObrolioLauncherApplication;

import app.resources.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.diagnostics.DialogHelper;

import files.AppStorage;

public class TableTemplateRegistry {

	/**
	 * Static and shared by every caller; the singleton instance holds no state of its own.
	 */
	private static Map<String, TableTemplate> tableTemplates;
	private static TableTemplateRegistry instance = new TableTemplateRegistry();

	private TableTemplateRegistry() {
		// Resets the shared static map, not an instance field.
		this.tableTemplates = null;
	}

	public static TableTemplateRegistry getInstance() {
		return instance;
	}

	/**
	 * Load table templates with a TablesGenerator object of data generation
	 * @param context Application context.
	 * @param configurationXml ObrolioApp configuration file.
	 */
	public static void loadTableTemplates(Context context, File configurationXml) {

		// Cleared first, so a failed load never leaves behind templates from an earlier file.
		tableTemplates = null;
		if (configurationXml == null || !configurationXml.exists())  {
			if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()== null ||
					ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
				// With no app id, or an id containing $defaultApp, a missing file is silently
				// skipped and the map stays null.
				return;
			}
			DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.WARNING, null,
                    ResourceManager.getInstance().getString("@string/$msgBoxConfigurationXmlTablesMissingConfigXml"));
		}

		// After the warning dialog for a missing file the method does not return; it still passes
		// that file to the generator.
		TablesGenerator tablesGenerator = new TablesGeneratorImpl();

		try {
			List<TableTemplate> tabTemps = tablesGenerator.generateTableTemplates(configurationXml);
			if (tableTemplates == null) tableTemplates = new HashMap<String, TableTemplate>();
			for (TableTemplate tt : tabTemps) {
				// Templates with the same name overwrite each other, and the last one wins.
				tableTemplates.put(tt.getName(), tt);
			}
		} catch (ConfigurationXmlException e) {
			e.printStackTrace();
		}
	}

	public static Map<String, TableTemplate> getTableTemplates() {
		return tableTemplates;
	}

	public static TableTemplate getTableTemplate (String tableName) {
		if (tableTemplates != null)
			return tableTemplates.get(tableName);
		else
			return null;
	}

	public static Column getColumn (String tableName, String columnName) {
		// Reads the map without a null check, so it needs a completed loadTableTemplates; an
		// unknown table name gives null.
		if (tableTemplates.get(tableName) != null)
			return tableTemplates.get(tableName).getColumnByFieldName(columnName);
		else
			return null;
	}

	public static TableType findTableType(String tableTypeId) {
		TablesGenerator tablesGenerator = new TablesGeneratorImpl();
		ApplicationContent applicationContent = null;
		try {
			// The archive is summarized anew on each call; an InvalidArchiveException is printed
			// and turns into a null result.
			applicationContent = tablesGenerator.summarizeApplicationContent(new FileApplicationContainer( AppStorage.INSTANCE.getAppFile()), false);
		} catch (InvalidArchiveException e) {
			e.printStackTrace();
		}

		if (applicationContent == null) return null;

		TableType resultTableType = null;

		// Linear search by id: the first match wins, and null means no table type has that id.
		for (TableType tt: applicationContent.getConfiguration().getTables()) {
			if (tt.getId().equals(tableTypeId)) {
				resultTableType = tt;
				break;
			}
		}
		return resultTableType;
	}

	public static Map<String, List<String>> getDocumentFormats() {

		Map<String, List<String>> formatsWithExtensions = new HashMap<>();

		String documendDataTypeDefinitionId = "documents";
		String documendDataTypeDefinitionFormatKey = "formats";

		Map<String, TableTemplate> tableTemplates = getTableTemplates();
		if (tableTemplates != null) {
			Iterator iter = tableTemplates.values().iterator();
			for (Iterator it = iter; it.hasNext(); )
			{				
				TableTemplate tableTemplate = (TableTemplate) iter.next();
				for (Column col : tableTemplate.getColumns()) {
					if (documendDataTypeDefinitionId.equals(col.getDataTypeDefinitionId())) {
						// The formats setting is expected to be a list of MIME type strings.
						ArrayList<String> formats = (ArrayList<String>) col.getSettings().get(documendDataTypeDefinitionFormatKey);
						if (formats != null && formats.size() > 0) {
							for (String f : formats) {
								String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(f);
								// proper handling of missing extensions
								if (extension == null) {
									// Fallback extensions apply only to MIME types that
									// MimeTypeMap does not map. Example: text/csv with no mapping
									// gives csv, so the result holds text/csv mapped to [csv].
									switch(f) {
										case "text/csv" : extension = "csv"; break;
										case "message/rfc822" : extension = "eml"; break;
										case "application/x-gzip" : extension = "gz"; break;
										case "application/x-bzip" : extension = "bz"; break;
										case "application/x-bzip2" : extension = "bz2"; break;
									}
								}
								// A type with no extension at all is left out of the result; a
								// type listed in several columns is written again under the same
								// key.
								if (extension != null) {
									List<String> item = new ArrayList<>();
									item.add(extension);
									formatsWithExtensions.put(f, item);
								}
							}
						}
					}
				}
			}
		}
		return formatsWithExtensions;
	}

}
