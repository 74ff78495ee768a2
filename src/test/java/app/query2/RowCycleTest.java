/*
 * Takes one row of the sample app "demo" through insertion, query by field, update and delete
 * against the storage backend, after recreating what a login and table sync leave behind. The
 * setup runs in a fixed order. The user with its entry ACLs goes on the activity. The app's
 * configuration set is zipped from stubs/apps/demo and deployed. The app becomes the current one
 * and its table templates are loaded. The generated table documents are then saved into the app's
 * database as replication would bring them. Only after all of this is the backend created. zip and
 * putTablesAsReplicated are public and static and take the app id as a parameter.
 */
package app.query2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.MutableDocument;
import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.DataHandler;
import app.replication.DatabaseManager;
import files.AppStorage;

/**
 * A row of the sample app's table written, found by its fields, updated and deleted through the
 * storage handler's backend and row query, as an action of the app does it.
 */
@RunWith(RobolectricTestRunner.class)
public class RowCycleTest {

    /**
     * User 7 of company c may create, read, update and delete rows in c__demo__Customers, with no
     * denied entries. That table id follows the company__app__table pattern built in
     * putTablesAsReplicated.
     */
    public static final String USER = "{\"userId\":\"7\",\"company\":\"c\",\"userName\":\"anna\",\"entryAcls\":[{\"tableId\":\"c__demo__Customers\","
            + "\"appId\":\"demo\",\"actions\":[\"CREATE\",\"READ\",\"UPDATE\",\"DELETE\"],\"deniedEntryIds\":[]}]}";

    @Test
    public void rowIsInsertedQueriedUpdatedAndDeleted() throws Exception {
        LayoutActivity activity = AppRun.start();
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue(USER, AgUserAndroid.class);
        ConfigurationSetHandler.deployArchive(zip("demo", activity.getCacheDir()), "demo", false, true);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        // The templates come from the configuration.xml that the deployment placed in the config
        // directory.
        TableTemplateRegistry.loadTableTemplates(activity, AppStorage.fileLocator.getConfigDir().resolve("configuration.xml"));
        putTablesAsReplicated("demo", "c");
        DataHandler backend = StorageHandler.getInstance().createStorageBackend();

        // A row without "_id" is inserted as a new row. The stored row then carries its generated
        // id under "_id".
        assertTrue(backend.insertRow("Customers", row(null, "Anna", 41)));
        DtRow stored = findByName("Anna");
        assertEquals("41", stored.get("age").toString());
        String id = ((DtText) stored.get("_id")).getText();

        // Passing the stored id updates that row instead of adding one, so the name lookup still
        // finds exactly one row, now aged 42.
        assertTrue(backend.updateRow("Customers", row(id, "Anna", 42)));
        assertEquals("42", findByName("Anna").get("age").toString());

        // The entry is deleted by app id and row id. After that, neither the field query nor
        // getRowById finds it.
        assertTrue(backend.deleteEntry("demo", id, false));
        assertEquals(0, query("Anna").getRows().size());
        assertNull(StorageHandler.getInstance().createFileStorage("demo").getRowById(id));
    }

    /**
     * "_id" is left out when id is null, and that absence makes insertRow create a new row.
     */
    private static DtRow row(String id, String name, long age) {
        DtRow row = new DtRow();
        if (id != null) {
            row.put("_id", new DtText(id));
        }
        row.put("name", new DtText(name));
        row.put("age", new DtNumber(age));
        return row;
    }

    /**
     * Field names and values are paired by position, so this matches rows whose name equals the
     * given text.
     */
    private static DtRows query(String name) {
        return StorageHandler.getInstance().createFileStorage("demo").queryRowsByFields("Customers", Arrays.asList("name"),
                Arrays.asList(new DtText(name)), null, QueryType.REGULAR, 0, 0, null);
    }

    /**
     * Fails unless exactly one row has the name. The stored row is then compared by its fields.
     */
    private static DtRow findByName(String name) {
        DtRows rows = query(name);
        assertEquals(1, rows.getRows().size());
        return rows.getRows().get(0);
    }

    /** The sample app's configuration set as the server hands it out. */
    public static File zip(String appId, File folder) throws Exception {
        // The path is relative to the working directory the tests run in.
        Path app = new File("stubs/apps/" + appId).toPath();
        File zip = new File(folder, appId + ".zip");
        // The try closes both the zip stream and the directory walk, even if a file fails to read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> files = Files.walk(app)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the app folder and use '/' on every platform, as zip
                // entry names require.
                out.putNextEntry(new ZipEntry(app.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return zip;
    }

    /** The app's table documents as the table pull brings them: made by the generator from the app's configuration.xml. */
    @SuppressWarnings("unchecked")
    public static void putTablesAsReplicated(String appId, String company) throws Exception {
        // The generator reads the app's files from the stubs folder, the same files that zip
        // packs.
        ApplicationContent content = new TablesGeneratorImpl().summarizeApplicationContent(new FileApplicationContainer(new File("stubs/apps/" + appId)), false);
        for (TableTemplate template : content.getConfiguration().toTableTemplates(content)) {
            Table table = new Table();
            // A table's id is built as company__app__name, for example c__demo__Customers.
            table.setId(company + "__" + appId + "__" + template.getName());
            table.setCompany(company);
            table.setAppId(appId);
            table.setName(template.getName());
            table.setColumns(template.getColumns());
            for (Column column : template.getColumns()) {
                // Settings can be null, so reference is null for columns without them.
                // "application$" is 12 characters long, so substring(12) turns
                // "application$Customers" into "c__demo__Customers".
                Object reference = column.getSettings() == null ? null : column.getSettings().get("reference");
                // a pointer's table as the server names it: by its document id, as the table's own
                if (reference instanceof Map && String.valueOf(((Map<String, Object>) reference).get("category")).startsWith("application$")) {
                    ((Map<String, Object>) reference).put("category", company + "__" + appId + "__" + ((String) ((Map<String, Object>) reference).get("category")).substring(12));
                }
            }
            // The shared mapper turns the Table into a map with the same fields as its JSON form,
            // which becomes the document body.
            Map<String, Object> document = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
            DatabaseManager.getInstance().getDatabase(appId).save(new MutableDocument(table.getId(), document));
        }
    }
}
