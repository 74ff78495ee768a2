/*
 * Turns an application archive into the inputs for storage table generation. loadAppDescription
 * opens the zip stream several times through the supplier: first to read settings/common.xml into
 * an ApplicationDescription, then to find the launcher icon, first in the density folder named by
 * manualOverrideOfDensity and otherwise under the fixed or base-name paths.
 * summarizeApplicationContent walks every archive entry once and routes layout, control, drawable,
 * string, data and configuration files into an ApplicationContent by their path.
 * generateConfigurationTemplate then builds table templates either straight from configuration.xml
 * when it asks for generation, or from layout widgets grouped by their data request and field
 * attributes.
 */
package com.talrovik.ag.storage.couch.service.generation;

import messages.LocalizedMessage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;
import com.talrovik.ag.storage.couch.service.generation.parsers.widgets.ConfigurationSetXmlParser;
import com.talrovik.ag.storage.couch.service.generation.parsers.widgets.DomConfigurationSetXmlParser;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FilteredZipApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link TablesGenerator}.
 */
public class TablesGeneratorImpl implements TablesGenerator {
    /**
     * Default constructor.
     */
    public TablesGeneratorImpl() {
        this(false);
    }

    /**
     * When supportInitData is true, summarizeApplicationContent passes data.xml contents and data
     * attachment bytes to the ApplicationContent, keyed by the language suffix of their values
     * folder.
     */
    public TablesGeneratorImpl(boolean supportInitData) {
        this.supportInitData = supportInitData;
    }

    /**
     * Compared for exact equality with each entry path, so the file is only picked up at this
     * location relative to the archive root.
     */
    private static final String CONFIGURATION_FILE = "database/configuration.xml";

    private static final String DIRECTORY_NAME_LAYOUT = "layout";

    private static final String DIRECTORY_NAME_CONTROL = "control";

    /**
     * Group 1 is the folder, such as drawable or drawable-hdpi, and group 4 is the file name
     * without its last extension: "drawable-hdpi/btn.bg.png" yields "drawable-hdpi" and "btn.bg".
     * The file part is optional, so a bare "drawable/" entry also matches, with group 4 null.
     */
    private static final Pattern DRAWABLE_PATTERN = Pattern.compile("(drawable(-\\w+)?)/(([\\w\\.]+)\\.\\w+)?");

    /**
     * Group 2 is the language suffix and is absent for the plain values folder.
     * "values-de/strings.xml" gives "de", while "values/strings.xml" gives null, which the caller
     * turns into an empty string. Suffixes containing a hyphen or a digit do not match.
     */
    private static final Pattern RESOURCES_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/strings\\.xml");
    
    private static final Pattern DATA_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/data\\.xml");

    /**
     * Group 3 keeps the whole remaining path, so "values-fr/dataAttachments/img/a.png" gives
     * language "fr" and attachment name "img/a.png".
     */
    private static final Pattern DATA_ATTACHMENTS_PATTERN = Pattern.compile("values(-([a-zA-Z_]+))?/dataAttachments/(.+)");

    /**
     * Fixed icon path that the fallback scan in loadAppDescription accepts alongside the base-name
     * path.
     */
    public static final String APP_ICON = "drawable-hdpi/appIcon.png";

    /**
     * File name joined to "drawable-" plus the lower-cased density override to find the preferred
     * icon.
     */
    public static final String APP_ICON_IMAGE = "appIcon.png";

    /**
     * The only entry read in the first pass of loadAppDescription; applyCommonSettings reads its
     * keys.
     */
    public static final String COMMON_SETTINGS = "settings/common.xml";

    private static final String COMMON_SETTINGS_APP_VERSION = "app_version";

    private static final String COMMON_SETTINGS_LAUNCHER_VERSION = "min_client_version";

    public static final String COMMON_SETTINGS_IS_APK = "isApk";

    private static final String COMMON_SETTINGS_RESOURCE_APPLICATION = "appName";

    private static final String COMMON_SETTINGS_RESOURCE_FLAVOUR = "flavour";

    protected final Logger logger = LoggerFactory.getLogger(TablesGeneratorImpl.class);

    private static final String COMMON_SETTINGS_MANUAL_DENSITY_OVERRIDE = "manualOverrideOfDensity";

    /**
     * MessageFormat template filled with the base name, so base name "shop" gives
     * "assets/shop.png".
     */
    private static final String APP_ICON_OLD = "assets/{0}.png";

    /**
     * Its content is held until the whole archive has been walked and only then handed to
     * setWebMvc.
     */
    private static final String WEBMVC_FILE = "src/web/webMvc.json";
    
    /**
     * One parser per generator, used both for common.xml settings and for extracting widgets from
     * layout XML.
     */
    private final ConfigurationSetXmlParser configSetXmlParser = new DomConfigurationSetXmlParser();
    
    private final boolean supportInitData;

    /**
     * Each of the up to three passes calls the supplier for a fresh ZipInputStream and closes it,
     * so the supplier must return a new stream positioned at the start every time. A failure
     * reading common.xml is fatal, a failure in the density pass is only logged, and a failure in
     * the fallback scan is fatal again.
     */
    @Override
    public ApplicationDescription loadAppDescription(String baseName, Supplier<ZipInputStream> inputStreamSupplier) throws InvalidArchiveException {
        ApplicationDescription appDescription = new ApplicationDescription();
        // Declared outside the try so the error message can name the entry; it stays null if the
        // failure happens before the first entry is obtained.
        String filePath = null;

        try (ZipInputStream inputStream = inputStreamSupplier.get()) {
            FilteredZipApplicationContainer zipApplicationContainer = new FilteredZipApplicationContainer(inputStream,
                    Arrays.asList(COMMON_SETTINGS));
            // Only the first entry the filtered container yields is used, which is common.xml
            // because it is the only name in the filter.
            FileContainer fileContainer = zipApplicationContainer.iterator().next();
            filePath = fileContainer.getRelativePath();
            applyCommonSettings(fileContainer, appDescription);
        } catch (Exception ex) {
            throw new InvalidArchiveException(new LocalizedMessage("Exception in reading of file: {0}", filePath), ex);
        }

        // try to get app icon defined by manualDensityOverride set in common.xml
        boolean iconSet = false;
        // Set from common.xml by applyCommonSettings; null when the key is missing, which skips
        // straight to the fallback scan.
        String manualDensity = appDescription.getManualDensityOverride();
        if (manualDensity != null) {
            // For override "HDPI" this gives "drawable-hdpi/appIcon.png".
            String iconPath = "drawable-" + manualDensity.toLowerCase() + "/" + APP_ICON_IMAGE;
            try (ZipInputStream inputStream = inputStreamSupplier.get()) {
                FilteredZipApplicationContainer zipApplicationContainer = new FilteredZipApplicationContainer(inputStream,
                        Arrays.asList(iconPath));
                FileContainer fileContainer = zipApplicationContainer.iterator().next();
                // iconSet stays false when no entry is returned, which lets the fallback scan
                // below run.
                if (fileContainer != null) {
                    applyAppIconSettings(appDescription, fileContainer, baseName);
                    iconSet = true;
                }
            } catch (Exception ex) {
                // Errors here are only logged, so a missing or unreadable density icon still lets
                // the fallback scan try the other paths.
                logger.error(ex.getMessage());
            }
        }

        // try to get app icon with different name (deprecated)
        if (!iconSet) {
            String fileNameOld = MessageFormat.format(APP_ICON_OLD, baseName);

            try (ZipInputStream inputStream = inputStreamSupplier.get()) {
                ZipApplicationContainer zipApplicationContainer = new ZipApplicationContainer(inputStream);
                for (FileContainer fileContainer : zipApplicationContainer) {
                    String fileName = fileContainer.getRelativePath();
                    logger.info(fileName);
                    // The scan does not stop at a match, so if both the base-name icon and
                    // APP_ICON exist, the one later in the archive is applied last and wins. If
                    // neither exists, the description is returned without icon settings.
                    if (fileNameOld.equals(fileName) || APP_ICON.equals(fileName)) {
                        applyAppIconSettings(appDescription, fileContainer, baseName);
                    }
                }
            } catch (Exception ex) {
                throw new InvalidArchiveException(new LocalizedMessage("error in reading of archive"), ex);
            }
        }
        return appDescription;
    }

    /**
     * Load common settings: application and app version.
     * 
     * @param fileContainer
     *            - file to load common settings
     * @param mainAppDescription
     *            - application description, to set app and version in
     * @throws InvalidArchiveException
     */
    private void applyCommonSettings(FileContainer fileContainer, ApplicationDescription mainAppDescription) throws InvalidArchiveException {
		String fileName = fileContainer.getRelativePath();
		try {
			// Missing text keys become empty strings, a missing isApk becomes false, and a missing
			// density override stays null, which loadAppDescription treats as no override.
			Map<String, Object> settings = configSetXmlParser.getSettings(fileName, fileContainer.getFileContentAsString());

			Object value = settings.get(COMMON_SETTINGS_APP_VERSION);
			value = Optional.ofNullable(value).orElse("");
			mainAppDescription.setVersion((value != null) ? value.toString() : "");
			value = settings.get(COMMON_SETTINGS_LAUNCHER_VERSION);
			value = Optional.ofNullable(value).orElse("");
			mainAppDescription.setMinLauncherVersion((value != null) ? value.toString() : "");
			value = settings.get(COMMON_SETTINGS_RESOURCE_APPLICATION);
			value = Optional.ofNullable(value).orElse("");
			mainAppDescription.setResourceApplication((value != null) ? value.toString() : "");
			value = settings.get(COMMON_SETTINGS_RESOURCE_FLAVOUR);
			value = Optional.ofNullable(value).orElse("");
			mainAppDescription.setResourceFlavour((value != null) ? value.toString() : "");
			value = settings.get(COMMON_SETTINGS_IS_APK);
			value = Optional.ofNullable(value).orElse(false);
			// The value must be a Boolean; any other type raises ClassCastException, which the
			// catch in loadAppDescription wraps into InvalidArchiveException.
			mainAppDescription.setApk((Boolean) value);
			// manual override of application density with value from common.xml
			value = settings.get(COMMON_SETTINGS_MANUAL_DENSITY_OVERRIDE);
			value = Optional.ofNullable(value).orElse(null);
			mainAppDescription.setManualDensityOverride((value != null) ? value.toString() : null);
		} catch (IOException ex) {
			throw new InvalidArchiveException(new LocalizedMessage("Exception in reading of file: {0}", fileName), ex);
		}
	}

    /**
     * Load app icon settings.
     * 
     * @param mainAppDescription
     *            - application description, to set icon and icon name in
     * @throws InvalidArchiveException
     */
    private void applyAppIconSettings(ApplicationDescription mainAppDescription, FileContainer fileContainer, String baseName) throws InvalidArchiveException {
        // The stored icon name is the base name plus ".png", whichever archive path the icon came
        // from.
        mainAppDescription.setAppIconName(baseName + ".png");
        try {
            mainAppDescription.setAppIconContent(fileContainer.getFileContent());
        } catch (IOException ex) {
            throw new InvalidArchiveException(new LocalizedMessage("Exception in reading of file: {0}", fileContainer.getRelativePath()), ex);
        }
    }

    /**
     * Each entry is handled by the first matching rule in the chain below, so the order matters.
     * Layout XML is taken for every application, while control XML and drawables are only examined
     * for the main application and are otherwise skipped.
     */
    @Override
    public ApplicationContent summarizeApplicationContent(ApplicationContainer zipApplicationContainer, boolean isMainApplication) throws InvalidArchiveException {
        ApplicationContent applicationContent = new ApplicationContent();
        String webMvcFileContent = null;

        try {
            for (FileContainer fileContainer : zipApplicationContainer) {
                String fileName = fileContainer.getRelativePath();
                try {
                    if (fileName.startsWith(DIRECTORY_NAME_LAYOUT + "/") && fileName.endsWith(".xml")) {
                        String fileContentAsString = fileContainer.getFileContentAsString();
                        // The map key is only the part after the last slash, so
                        // "layout/sub/main.xml" and "layout/main.xml" would both be stored under
                        // "main.xml", and the later entry replaces the earlier one.
                        applicationContent.getLayoutXmlFiles().put(fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()), fileContentAsString);

                        if (isMainApplication) {
                            // Graphics references in layouts are only analysed for the main
                            // application.
                            applicationContent.analyzeXmlForGraphics(fileContentAsString);
                        }
                    } else if (isMainApplication && fileName.startsWith(DIRECTORY_NAME_CONTROL + "/") && fileName.endsWith(".xml")) {
                        applicationContent.analyzeXmlForGraphics(fileContainer.getFileContentAsString());
                    } else if (isMainApplication && DRAWABLE_PATTERN.matcher(fileName).matches()) {
                        Matcher matcher = DRAWABLE_PATTERN.matcher(fileName);
                        // The second matcher must call matches() before group() can be read; the
                        // matcher used in the condition is discarded.
                        matcher.matches();

                        applicationContent.registerGraphic(matcher.group(1), matcher.group(4));
                    } else if (fileName.equals(WEBMVC_FILE)) {
                        webMvcFileContent = fileContainer.getFileContentAsString();
                        logger.info("WEBMVC_FILE:"+webMvcFileContent);
                    } else if (fileName.equals(CONFIGURATION_FILE)) {
                        String configurationXmlContent = fileContainer.getFileContentAsString();
                        logger.info("CONFIGURATION_FILE:"+configurationXmlContent);
                        applicationContent.setConfigurationXml(configurationXmlContent,isMainApplication);
                    } else if (RESOURCES_PATTERN.matcher(fileName).matches()) {
                        Matcher matcher = RESOURCES_PATTERN.matcher(fileName);
                        matcher.matches();

                        String res = fileContainer.getFileContentAsString();
                        // remove the UTF BOM (Byte Order Mark) if present
                        if(res.startsWith("\uFEFF")) {
                        	res = res.substring(1);
                        }
                        // The language key is empty for the default values folder.
                        applicationContent.addLanguageResources(StringUtils.defaultString(matcher.group(2)), res);
                    } else if (DATA_PATTERN.matcher(fileName).matches()) {
                        Matcher matcher = DATA_PATTERN.matcher(fileName);
                        matcher.matches();
                        // The entry is consumed by this branch even when supportInitData is false,
                        // so it never reaches the later checks.
                        if (supportInitData) {
                            String res = fileContainer.getFileContentAsString();
                            applicationContent.addDataResource(StringUtils.defaultString(matcher.group(2)), res);
                        }
                    } else if (DATA_ATTACHMENTS_PATTERN.matcher(fileName).matches()) {
                        Matcher matcher = DATA_ATTACHMENTS_PATTERN.matcher(fileName);
                        matcher.matches();
                        if (supportInitData) {
                            byte[] fileContent = fileContainer.getFileContent();
                            applicationContent.addDataAttachment(StringUtils.defaultString(matcher.group(2)), StringUtils.defaultString(matcher.group(3)), fileContent);
                        }
                    }
                } catch (ConfigurationXmlException ex) {
                    // Each checked exception is passed to a decorator that carries the path of the
                    // failing entry.
                    new TableGeneratorExceptionDecorator.ConfigurationXmlExceptionDecorator(ex, fileName).throwOut();
                } catch (ResourceXmlException ex) {
                    new TableGeneratorExceptionDecorator.ResourceXmlExceptionDecorator(ex, fileName).throwOut();
                } catch (IOException ex) {
                    new TableGeneratorExceptionDecorator.IOExceptionDecorator(ex, fileName).throwOut();
                }
            }
        } catch (RuntimeException ex) {
            throw new InvalidArchiveException(new LocalizedMessage("error in reading of archive"), ex);
        } finally {
            // Runs in finally, so setWebMvc is called after every entry has been seen, even on
            // failure, with null when src/web/webMvc.json was not found or reading stopped before
            // it.
            applicationContent.setWebMvc(webMvcFileContent, isMainApplication);
        }

        return applicationContent;
    }

    /**
     * The archive is summarised as a non-main application, so no graphics are registered and only
     * layout, configuration, resource and data entries feed the template.
     */
    @Override
    public ConfigurationTemplate generateConfigurationTemplate(ZipInputStream inputStream) throws InvalidArchiveException {
        ZipApplicationContainer zipApplicationContainer = new ZipApplicationContainer(inputStream);
        ApplicationContent applicationContent = summarizeApplicationContent(zipApplicationContainer, false);

        return generateConfigurationTemplate(applicationContent);
    }

    /**
     * Re-reads and re-parses the file on every call, and returns the first template whose name
     * equals table exactly, or null if none does.
     */
    @Override
    public TableTemplate generateTableTemplate(File configurationXmlFile, String table) throws ConfigurationXmlException {
        List<TableTemplate> tableTemplates = generateTableTemplates(configurationXmlFile);
        for (TableTemplate tableTemplate : tableTemplates) {
            if (tableTemplate.getName().equals(table)) {
                return tableTemplate;
            }
        }

        return null;
    }

    /**
     * Builds templates from configuration.xml alone, without layout files or resources from an
     * archive.
     */
    @Override
    public List<TableTemplate> generateTableTemplates(File configurationXmlFile) throws ConfigurationXmlException {
        ApplicationContent applicationContent = generateConfigurationType(configurationXmlFile);
        return applicationContent.getConfiguration().toTableTemplates(applicationContent);
    }

    @Override
    public List<RoleType> generateRoles(File configurationXmlFile, RolePlatform platform) throws ConfigurationXmlException {
        List<RoleType> roles = generateConfigurationType(configurationXmlFile).getConfiguration().getRoles();
        List<RoleType> rolesToReturn = new ArrayList<>();
        for (RoleType role : roles) {
            // Asking for ALL keeps only roles whose platform is ALL; asking for any other platform
            // keeps roles of that platform plus roles marked ALL. Because && binds tighter than
            // ||, the two halves are separate cases.
            if (platform == RolePlatform.ALL && role.getPlatform() != platform || platform != RolePlatform.ALL && role.getPlatform() != platform
                    && role.getPlatform() != RolePlatform.ALL) {
                continue;
            }
            rolesToReturn.add(role);
        }
        return rolesToReturn;
    }

    /**
     * Keeps one widget per data request and field pair; the search is linear over the widgets
     * gathered so far.
     */
    private boolean containsWidgetWithRequestAndField(Collection<Widget> widgets, String request, String field) {
        Iterator<Widget> iterator = widgets.iterator();
        while (iterator.hasNext()) {
            Widget widget = iterator.next();
            if (request.equals(getRequestAttribute(widget)) && field.equals(getFieldAttribute(widget))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configuration is set with isMainApplication false, as on the non-main archive path; an
     * unreadable file becomes ConfigurationXmlException.
     */
    private ApplicationContent generateConfigurationType(File configurationXmlFile) throws ConfigurationXmlException {
        ApplicationContent applicationContent = new ApplicationContent();
        try {
            applicationContent.setConfigurationXml(FileUtils.readFileToString(configurationXmlFile, "UTF-8"), false);
        } catch (IOException ex) {
            throw new ConfigurationXmlException(new LocalizedMessage("configuration.xml can't be read"), ex);
        }

        return applicationContent;
    }

    /**
     * Returns collection of all widgets contained in files.
     * 
     * @param xmlFiles
     *            a map where keys are file names and values are file contents as string
     * 
     * @return collection of all widgets contained in files
     * @throws InvalidArchiveException
     */
    private Collection<Widget> getAllWidgetsFromXmlFiles(Map<String, String> xmlFiles) throws InvalidArchiveException {
        List<Widget> allWidgets = new ArrayList<>();

        Iterator<Map.Entry<String, String>> iterator = xmlFiles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> xmlFile = iterator.next();

            try {
                // Widgets are deduplicated across all files by request and field, keeping the
                // first seen in map iteration order, so two layouts that bind the same field
                // produce one column.
                for (Widget widget : configSetXmlParser.getAllWidgetsFromXml(xmlFile.getKey(), xmlFile.getValue())) {
                    if (!containsWidgetWithRequestAndField(allWidgets, getRequestAttribute(widget), getFieldAttribute(widget))) {
                        allWidgets.add(widget);
                    }
                }
            } catch (IOException ex) {
                throw new InvalidArchiveException(new LocalizedMessage("Incorrect file format: {0}", xmlFile.getKey()), ex);
            }
        }

        return allWidgets;
    }

    /**
     * Creates map of columns by table names.
     * 
     * @param widgets
     *            list of the widgets
     * @return map of columns { key=table name; value=list of columns }
     */
    private Map<String, Collection<Column>> getColumnsByTableNames(Collection<Widget> widgets) {
        // TreeMap keeps table names sorted, so generated table templates come out in alphabetical
        // order whatever the file order.
        Map<String, Collection<Column>> columnsByTableNames = new TreeMap<>();

        for (Widget widget : widgets) {
            String tableName = getRequestAttribute(widget);
            if (!columnsByTableNames.containsKey(tableName)) {
                columnsByTableNames.put(tableName, new ArrayList<>());
            }

            // One column per widget; because duplicates were removed earlier, each field appears
            // once per table.
            Column column = ColumnFactory.createColumn(widget);
            Collection<Column> columns = columnsByTableNames.get(tableName);
            columns.add(column);
        }

        return columnsByTableNames;
    }

    /**
     * Returns data field attribute of specified widget.
     * 
     * @param widget
     *            specified widget
     * @return data field attribute of specified widget
     */
    private String getFieldAttribute(Widget widget) {
        // The "gn:" attribute wins, and "ek:" is used only when the "gn:" one is missing or empty.
        // For gn:data_field="" and ek:data_field="price" the result is "price".
        return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_field"),
                widget.getAttributes().get("ek:data_field"));
    }

    /**
     * Returns data request attribute of specified widget.
     * 
     * @param widget
     *            specified widget
     * @return data request attribute of specified widget
     */
    private String getRequestAttribute(Widget widget) {
        // Same precedence as getFieldAttribute; the result is used as the table name.
        return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_request"),
                widget.getAttributes().get("ek:data_request"));
    }

    /**
     * There are two paths. When configuration.xml exists and asks for generation, every part of
     * the template is copied from it and layouts are ignored. Otherwise tables are derived from
     * layout widgets, and configuration.xml is used only for translated names.
     */
    @Override
    public ConfigurationTemplate generateConfigurationTemplate(ApplicationContent applicationContent) throws InvalidArchiveException {
        ConfigurationTemplate configurationTemplate = new ConfigurationTemplate();
        if ((applicationContent.getConfiguration() != null) && applicationContent.getConfiguration().isGenerate()) {
            configurationTemplate.setGeneratedFromConfigurationXml(true);

            configurationTemplate.setTableTemplates(applicationContent.getConfiguration().toTableTemplates(applicationContent));

            configurationTemplate.setPluginTemplates(applicationContent.getConfiguration().getPlugins());
            
            configurationTemplate.setReplicationFilters(applicationContent.getConfiguration().getReplicationFilters());
            
            configurationTemplate.setPurgeFilters(applicationContent.getConfiguration().getPurgeFilters());
            
            configurationTemplate.setProxies(applicationContent.getConfiguration().getProxies());

            configurationTemplate.setHiddenState(applicationContent.getConfiguration().getHiddenState());
            
            configurationTemplate.setAppRefs(applicationContent.getConfiguration().toAppRefs());
        } else {
            if (applicationContent.getLayoutXmlFiles().isEmpty()) {
                // No layouts means an empty template with no table list set.
                return configurationTemplate;
            }

            Collection<Widget> widgets = getAllWidgetsFromXmlFiles(applicationContent.getLayoutXmlFiles());

            Map<String, Collection<Column>> columsByTableNames = getColumnsByTableNames(widgets);

            List<TableTemplate> tables = new ArrayList<>(columsByTableNames.size());
            configurationTemplate.setTableTemplates(tables);

            for (Map.Entry<String, Collection<Column>> tableEntry : columsByTableNames.entrySet()) {
                String tableName = tableEntry.getKey();
                TableTemplate table = new TableTemplate();
                table.setName(tableName);
                table.setColumns(new ArrayList<>(tableEntry.getValue()));
                tables.add(table);

                // Without configuration.xml the tables keep untranslated names.
                if (applicationContent.getConfiguration() == null) {
                    continue;
                }

                // Finds the configuration table whose id equals the widget request name; the break
                // means only the first match is used.
                for (TableType tableType : applicationContent.getConfiguration().getTables()) {
                    if (!tableName.equals(tableType.getId())) {
                        continue;
                    }

                    table.setNameI18n(applicationContent.getI18nResourceValues(tableType.getName()));

                    for (BaseColumnType columnType : tableType.getColumns()) {
                        // Columns are matched by field name; configuration columns with no
                        // matching widget column are skipped.
                        Column column = table.getColumnByFieldName(columnType.getId());
                        if (column != null) {
                            column.setNameI18n(applicationContent.getI18nResourceValues(columnType.getName()));
                        }
                    }

                    break;
                }
            }
        }

        return configurationTemplate;
    }
}
