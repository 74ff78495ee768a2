/*
 * Holds translation data for the running app: the languages, flavours and applications table
 * definitions from the "system" store, the rows of the language and flavour tables, and the app
 * name and flavour read from common.xml. initialize fills in whatever is missing and may be called
 * again and again. It stops early until all three table definitions exist, and it rereads the name
 * and flavour when the current app id changes. clear empties the rows and names but keeps the
 * table definitions.
 */
package app.query2;

import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.StorageHandler;

import app.core.TranslationService;
import utils.ResourceParser;
import files.AppStorage;
import logging.Logger;

public class TranslationResources implements TranslationService {

    private static final String TAG = "o5.m";

    // application languages
    private DtRows languageRows;
    private Table languagesTable;

    // flavours
    private DtRows flavourRows;
    private Table flavoursTable;

    // applications
    private Table applicationsTable;

    private Table flavoursTableCache;
    private Table applicationsTableCache;

    private String lastAppId;
    private String lastFlavourAppId;

    // application name
    private String appName;
    // flavour
    private String flavour;

    public TranslationResources() {
        this.languageRows = new DtRows();
        this.flavourRows = new DtRows();
        this.appName = null;
        this.flavour = null;
    }

    @Override
    public void initialize() {
        // Each definition is looked up only while it is still null, so a later call retries only
        // the ones that were missing.
        if (languagesTable == null) {
            languagesTable = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndTableName("mainUser", "ResourcesLanguages");
        }
        if (flavoursTable == null) {
            flavoursTable = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndTableName("mainUser", "ResourcesFlavours");
        }
        if (applicationsTable == null) {
            applicationsTable = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndTableName("mainUser", "ResourcesApplications");
        }

        if (languagesTable == null) {
            Logger.log(Logger.LogCategory.INFO, TAG, "ResourcesLanguages not replicated yet skipping initialization of translation service.");
            return;
        }
        if (flavoursTable == null) {
            Logger.log(Logger.LogCategory.INFO, TAG, "ResourcesFlavours not replicated yet skipping initialization of translation service.");
            return;
        }
        if (applicationsTable == null) {
            Logger.log(Logger.LogCategory.INFO, TAG, "ResourcesApplications not replicated yet skipping initialization of translation service.");
            return;
        }

        // Rows are fetched only when the list is empty, which is the state clear leaves behind.
        // Rows are read for the languages and flavours tables only.
        if (languageRows == null || languageRows.getRows().isEmpty()) {
            languageRows = StorageHandler.getInstance().createFileStorage("system").getRowsByTableId(languagesTable.getId());
        }

        if (flavourRows == null || flavourRows.getRows().isEmpty()) {
            flavourRows = StorageHandler.getInstance().createFileStorage("system").getRowsByTableId(flavoursTable.getId());
        }

        // reload the names whenever the current app has changed
        if (appName == null || !lastAppId.equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            appName = ResourceParser.readStringFromFile(AppStorage.fileLocator.getDirectory().resolveFile("common.xml"), "appName");
            lastAppId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        }

        if (flavour == null || !lastFlavourAppId.equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            flavour = ResourceParser.readStringFromFile(AppStorage.fileLocator.getDirectory().resolveFile("common.xml"), "flavour");
            lastFlavourAppId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        }
    }

    @Override
    public void clear() {
        // getting rid of all memory intensive data structures
        if (languageRows != null) {
            // Clearing the lists in place keeps the DtRows objects, so initialize finds them empty
            // and reloads them.
            languageRows.getRows().clear();
        }
        if (flavourRows != null) {
            flavourRows.getRows().clear();
        }
        applicationsTableCache = null;
        flavoursTableCache = null;
        appName = null;
        flavour = null;
    }
}
