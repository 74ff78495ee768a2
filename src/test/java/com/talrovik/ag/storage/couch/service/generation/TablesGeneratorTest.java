/*
 * Runs TablesGeneratorImpl against the sample app folder stubs/apps/demo, read either straight
 * from disk or as a zip built in memory by zip(). zip() copies the folder and can swap the text of
 * database/configuration.xml. unzip() wraps the bytes in a fresh stream, and names() flattens
 * templates to strings like "Companies[name]" for comparison. The tests cover table templates and
 * roles from configuration.xml, a malformed XML, folder and zip reading with translations, the app
 * description, templates built from layout widgets when the XML does not ask for generation, and
 * schema verification against stored tables.
 */
package com.talrovik.ag.storage.couch.service.generation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.ZipApplicationContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import exceptions.SettingsException;

/** The generator on the sample app that the server stand-in serves (stubs/apps/demo). */
public class TablesGeneratorTest {

    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final File APP = new File("stubs/apps/demo");

    private static final File CONFIGURATION = new File(APP, "database/configuration.xml");

    private final TablesGenerator generator = new TablesGeneratorImpl();

    /** The app folder zipped; the configuration's text may be replaced. */
    private static byte[] zip(String configuration) throws IOException {
        // The try-with-resources closes the ZipOutputStream, which finishes the archive, before
        // toByteArray runs; reading the bytes earlier would give an incomplete zip. It also closes
        // the Files.walk stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(APP.toPath())) {
            // Sorting makes the entry order the same on every file system.
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Entry names are relative to the app folder and use '/', so a Windows path
                // separator gives the same names.
                String name = APP.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(name));
                // Only database/configuration.xml is replaced, and only when configuration is
                // non-null; zip(null) copies every file unchanged.
                zip.write(name.equals("database/configuration.xml") && configuration != null
                        ? configuration.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private static ZipInputStream unzip(byte[] zip) {
        // A new stream is made per call, since a ZipInputStream can be read only once.
        return new ZipInputStream(new ByteArrayInputStream(zip));
    }

    private static List<String> names(List<TableTemplate> tables) {
        List<String> names = new ArrayList<>();
        for (TableTemplate table : tables) {
            // List.toString gives the bracketed, comma-separated fields, for example
            // "Customers[name, age]".
            names.add(table.getName() + table.getColumns().stream().map(Column::getField).collect(Collectors.toList()));
        }
        return names;
    }

    @Test
    public void configurationXmlGivesTableTemplatesWithColumnSettingsAndRoles() throws Exception {
        List<TableTemplate> tables = generator.generateTableTemplates(CONFIGURATION);
        // Only the first two templates are compared; the configuration holds more tables.
        assertEquals(asList("Customers[name, age, birthday, kind, company, files]", "Companies[name]"), names(tables).subList(0, 2));
        TableTemplate customers = tables.get(0);
        Column name = customers.getColumnByFieldName("name");
        assertTrue(name.isRequired() && name.isUnique());
        // len compares as Integer 50 and maxValue as Double 150.0, so the settings keep those Java
        // types.
        assertEquals(50, name.getSettings().get("len"));
        assertEquals(150.0, customers.getColumnByFieldName("age").getSettings().get("maxValue"));
        // minDate is kept as epoch milliseconds in a Long.
        assertEquals(-2208988800000L, customers.getColumnByFieldName("birthday").getSettings().get("minDate"));
        // The reference names its target table as "application$Companies", not by a table id.
        assertEquals("application$Companies", ((Map<?, ?>) customers.getColumnByFieldName("company").getSettings().get("reference")).get("category"));

        // For the LAUNCHER platform, one role is returned; its first table entry, Customers,
        // allows update but not delete.
        List<RoleType> roles = generator.generateRoles(CONFIGURATION, RolePlatform.LAUNCHER);
        assertEquals(1, roles.size());
        assertEquals("Customers", roles.get(0).getTables().get(0).getId());
        assertTrue(roles.get(0).getTables().get(0).isUpdate());
        assertFalse(roles.get(0).getTables().get(0).isDelete());
        // The platform filters roles: asking for RolePlatform.ALL returns none of the sample's
        // roles.
        assertTrue(generator.generateRoles(CONFIGURATION, RolePlatform.ALL).isEmpty());
    }

    @Test(expected = ConfigurationXmlException.class)
    public void anUnreadableConfigurationXmlIsReported() throws Exception {
        File unreadable = File.createTempFile("configuration", ".xml");
        unreadable.deleteOnExit();
        // Writes unclosed XML, so parsing fails and must surface as ConfigurationXmlException.
        Files.write(unreadable.toPath(), "<configuration><tables>".getBytes(StandardCharsets.UTF_8));
        generator.generateTableTemplates(unreadable);
    }

    @Test
    public void unpackedAppFolderAndZipGiveTheSameContentWithTranslations() throws Exception {
        ApplicationContent folder = generator.summarizeApplicationContent(new FileApplicationContainer(APP), false);
        TableType companies = folder.getConfiguration().getTables().stream().filter(t -> t.getId().equals("Companies")).findFirst().get();
        // The column name stays the resource key colCompanyName rather than a translated text.
        assertEquals("colCompanyName", companies.getColumns().get(0).getName());

        ApplicationContent zipped = generator.summarizeApplicationContent(new ZipApplicationContainer(unzip(zip(null))), false);
        // The zipped app gives five tables and worker as its first role.
        assertEquals(5, zipped.getConfiguration().getTables().size());
        assertEquals("worker", zipped.getConfiguration().getRoles().get(0).getId());
        assertTrue(zipped.getLayoutXmlFiles().containsKey("start.xml"));
        // Translations are looked up per language code for the resource key tableCustomers.
        assertEquals("Kunden", zipped.getI18nResourceValues("tableCustomers").get("de"));
        assertEquals("Customers", zipped.getI18nResourceValues("tableCustomers").get("en"));
    }

    @Test
    public void appDescriptionComesFromCommonSettings() throws Exception {
        byte[] zip = zip(null);
        // The supplier builds a fresh stream over the same captured bytes each time it is called.
        ApplicationDescription description = generator.loadAppDescription("demo", () -> unzip(zip));
        assertEquals("1.0", description.getVersion());
        assertEquals("1.0", description.getMinLauncherVersion());
        assertEquals("demo", description.getResourceApplication());
        // The sample is not an APK and has no icon name, so the getter returns null.
        assertFalse(description.isApk());
        assertNull(description.getAppIconName());
    }

    @Test
    public void configurationTemplateComesFromTheXmlOrElseFromTheLayoutWidgets() throws Exception {
        ConfigurationTemplate fromXml = generator.generateConfigurationTemplate(unzip(zip(null)));
        // With generate="true" in the XML, the template is built from configuration.xml.
        assertTrue(fromXml.isGeneratedFromConfigurationXml());
        assertEquals("Customers[name, age, birthday, kind, company, files]", names(fromXml.getTableTemplates()).get(0));

        // Removing the exact text generate="true", with its leading space, makes the generator
        // build tables from the layout widgets instead.
        String xml = new String(Files.readAllBytes(CONFIGURATION.toPath()), StandardCharsets.UTF_8).replace(" generate=\"true\"", "");
        ConfigurationTemplate fromLayouts = generator.generateConfigurationTemplate(unzip(zip(xml)));
        assertFalse(fromLayouts.isGeneratedFromConfigurationXml());
        // From the layouts, Companies comes first and Customers has only name and age.
        assertEquals(asList("Companies[name]", "Customers[name, age]"), names(fromLayouts.getTableTemplates()));
        TableTemplate customers = fromLayouts.getTableTemplates().get(1);
        // The age column is typed number, and its German name is Alter.
        assertEquals("number", customers.getColumnByFieldName("age").getDataTypeDefinitionId());
        assertEquals("Alter", customers.getColumnByFieldName("age").getNameI18n().get("de"));
    }

    @Test
    public void schemaCheckReportsAStoredColumnThatDiffers() throws Exception {
        // The template from the unchanged zip is compared against tables built from the same
        // configuration.
        ConfigurationTemplate template = generator.generateConfigurationTemplate(unzip(zip(null)));
        List<Table> stored = new ArrayList<>();
        for (TableTemplate tableTemplate : generator.generateTableTemplates(CONFIGURATION)) {
            Table table = new Table();
            // The ids follow list order, t0 to t4, so Companies at index 1 becomes t1.
            table.setId("t" + stored.size());
            table.setName(tableTemplate.getName());
            // The stored tables share column objects with these templates, so the reference edits
            // below change those templates, not the one under test.
            table.setColumns(tableTemplate.getColumns());
            stored.add(table);
        }
        ((Map<String, String>) stored.get(0).getColumnByFieldName("company").getSettings().get("reference")).put("category", "t1");
        ((Map<String, String>) stored.get(3).getColumnByFieldName("questionnaireConfiguration_configurationSetName").getSettings().get("reference")).put("category", "t2");
        ((Map<String, String>) stored.get(4).getColumnByFieldName("questionnaireResults_question").getSettings().get("reference")).put("category", "t3");
        ((Map<String, String>) stored.get(4).getColumnByFieldName("questionnaireResults_configurationSetName").getSettings().get("reference")).put("category", "t2");
        // With each reference category rewritten from its "application$" name to the stored table
        // id, no difference is reported.
        assertTrue(template.verifySchema(stored, null, false).isEmpty());

        // Making Companies' name column optional leaves one mismatch against the template.
        stored.get(1).getColumnByFieldName("name").setRequired(false);
        List<SettingsException> errors = template.verifySchema(stored, null, false);
        assertEquals(1, errors.size());
        assertEquals(SettingsException.ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, errors.get(0).getType());
        // The error names the differing column through its columnField detail.
        assertEquals("name", errors.get(0).getDetails().get("columnField"));
    }
}
