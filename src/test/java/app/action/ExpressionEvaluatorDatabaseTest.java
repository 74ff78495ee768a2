/*
 * Runs database actions on the demo app's Customers table through ActionHandler.executeAction, the
 * same entry point the widgets use. setUp starts the activity, gives it a user, deploys the demo
 * configuration archive, makes demo the current app, loads its table templates, marks its tables
 * as replicated, and registers the variables that the actions read and write. Each test reads its
 * outcome either from lastResult, which holds the action's result as an if-condition, or from the
 * data of the variables.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ActionSet;
import app.query2.RowCycleTest;
import files.AppStorage;

/** Database actions (gn:act_rawWriteValues, addRow, rawQueryToWidget, …) on the demo app's Customers table, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorDatabaseTest {

    private View view;

    @Before
    public void setUp() throws Exception {
        LayoutActivity activity = AppRun.start();
        view = new View(activity);
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue(RowCycleTest.USER, AgUserAndroid.class);
        // The archive is deployed before the templates are read from configuration.xml in the
        // configuration directory that the deployment fills.
        ConfigurationSetHandler.deployArchive(RowCycleTest.zip("demo", activity.getCacheDir()), "demo", false, true);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        TableTemplateRegistry.loadTableTemplates(activity, AppStorage.fileLocator.getConfigDir().resolve("configuration.xml"));
        RowCycleTest.putTablesAsReplicated("demo", "c");
        // "found" holds rows, "ptr" a pointer, "team" an assignment, and the others text. They go
        // into the shared variable map, so an "@variable/<name>" parameter resolves to them.
        for (String name : new String[] {"found", "id", "name", "age", "count", "ptr", "team"}) {
            Variable variable = new Variable();
            variable.setId(name);
            variable.setDataType(name.equals("found") ? DataType.ROWS : name.equals("ptr") ? DataType.POINTER
                    : name.equals("team") ? DataType.ASSIGNMENT : DataType.TEXT);
            StorageHandler.getInstance().getVariables().put(name, variable);
        }
    }

    /** Runs one action as a widget's script would; its result as an if-condition. */
    private boolean run(String type, String value) {
        // lastResult is read right after the call, so this helper relies on the action finishing
        // before executeAction returns.
        ActionHandler.getInstance().executeAction(new ActionSet(type, value), view);
        return ActionHandler.getInstance().lastResult;
    }

    private static String text(String name) {
        return String.valueOf(StorageHandler.getInstance().getVariables().get(name).getData());
    }

    private int count(String criteria) {
        run("gn:act_rawQueryCountToTarget", "@variable/count,Customers" + criteria);
        // The count can come back with a decimal part. The regex strips a trailing "." followed by
        // zeros, so "1.0" becomes "1" and "10.00" becomes "10" before parsing.
        return Integer.parseInt(text("count").replaceAll("\\.0+$", ""));
    }

    @Test
    public void rawValuesAreWrittenQueriedUpdatedCountedAndDeleted() {
        // After the table name, the parameters are field and value pairs: here name, then age 41.
        assertTrue(run("gn:act_rawWriteValues", "Customers,name,Anna,age,41"));
        assertTrue(run("gn:act_rawQueryToWidget", "@variable/found,Customers,name,Anna"));
        assertEquals("41", ((DtRows) StorageHandler.getInstance().getVariables().get("found").getData()).getRows().get(0).get("age").toString());
        // A query with no matching row reports false.
        assertFalse(run("gn:act_rawQueryToWidget", "@variable/found,Customers,name,Nobody"));

        // The pairs after the criterion map a field to a target; "_id" copies the row's id into
        // @variable/id, which the update below needs.
        assertTrue(run("gn:act_rawQueryToWidgets", "Customers,name,Anna,_id,@variable/id,age,@variable/age"));
        assertEquals("41", text("age"));
        assertTrue(run("gn:act_rawUpdateValues", "Customers,@variable/id,age,42"));
        run("gn:act_rawQueryToWidgets", "Customers,_id,@variable/id,age,@variable/age");
        assertEquals("42", text("age"));

        // The SQL text runs against the demo store and selects the document id with every field;
        // exactly one record matches at this point.
        run("gn:act_sqlQuery", "@variable/found,SELECT META().id, * FROM demo WHERE name = 'Anna'");
        assertEquals(1, ((DtRows) StorageHandler.getInstance().getVariables().get("found").getData()).getRows().size());

        assertEquals(1, count(",name,Anna"));
        assertTrue(run("gn:act_rawDelete", "Customers,name,Anna"));
        assertEquals(0, count(",name,Anna"));
        // A second delete finds nothing to remove and reports false.
        assertFalse(run("gn:act_rawDelete", "Customers,name,Anna"));
    }

    @Test
    public void widgetValuesMakeAddUpdateAndRemoveARow() {
        run("gn:act_setVariable", "@variable/name,Bob");
        run("gn:act_setVariable", "@variable/age,30");
        // addRow and updateRow take their values from the variables listed after the table name;
        // the query afterwards finds the new row by name to get its id.
        run("gn:act_addRow", "Customers,@variable/name,@variable/age");
        run("gn:act_rawQueryToWidgets", "Customers,name,Bob,_id,@variable/id");

        run("gn:act_setVariable", "@variable/age,31");
        run("gn:act_updateRow", "Customers,@variable/id,@variable/age");
        // Both fields are read back, which shows that the update changed age and kept name.
        run("gn:act_rawQueryToWidgets", "Customers,name,Bob,age,@variable/age,name,@variable/name");
        assertEquals("31", text("age"));
        assertEquals("Bob", text("name"));

        run("gn:act_removeRow", "Customers,@variable/id");
        assertEquals(0, count(",name,Bob"));
    }

    @Test
    public void bulkUpdateAndAddDataCoverEveryRow() {
        run("gn:act_rawWriteValues", "Customers,name,Ann,age,30");
        run("gn:act_rawWriteValues", "Customers,name,Ben,age,30");
        // The criterion value is turned into a number before the bulk update compares it with the
        // stored ages, so both rows written with 30 match.
        run("gn:act_convertDatatype", "@variable/age,30,number");
        assertTrue(run("gn:act_rawBulkUpdateValues", "Customers,age,@variable/age,age,31"));
        // The variable is set to 31 as a number, so the count afterwards matches the two updated
        // rows.
        run("gn:act_convertDatatype", "@variable/age,31,number");
        assertEquals(2, count(",age,@variable/age"));

        // The matching rows are kept in "found" before the delete, and addData then writes them
        // back, so the count returns from 0 to 2.
        run("gn:act_rawQueryToWidget", "@variable/found,Customers,age,@variable/age");
        run("gn:act_rawDelete", "Customers,age,@variable/age");
        assertEquals(0, count(",age,@variable/age"));
        run("gn:act_addData", "Customers,@variable/found");
        assertEquals(2, count(",age,@variable/age"));
    }

    @Test
    public void transactionModeWritesOnlyWhenStopped() {
        // While transaction mode is on, a write reports success but stays out of the table until
        // the mode is stopped.
        run("gn:act_startTransactionMode", "");
        assertTrue(run("gn:act_rawWriteValues", "Customers,name,Cy"));
        assertEquals(0, count(",name,Cy"));
        assertTrue(run("gn:act_stopTransactionMode", ""));
        assertEquals(1, count(",name,Cy"));
    }

    @Test
    public void rightsAndPointersFollowTheTable() {
        // Rights come from the deployed configuration and the user: update is granted on
        // Customers, and the check on Companies fails.
        assertTrue(run("gn:act_hasTableRights", "Customers,update"));
        assertFalse(run("gn:act_hasTableRights", "Companies"));

        run("gn:act_rawWriteValues", "Customers,name,Dee,age,50");
        run("gn:act_rawQueryToWidgets", "Customers,name,Dee,_id,@variable/id");
        // The pointer is built from a table, a row id and a field name; loadPointer then copies a
        // field of the row it points to, and the assignment entry keeps both the id and the named
        // field.
        run("gn:act_createPointer", "@variable/ptr,Customers,@variable/id,name");
        run("gn:act_loadPointer", "@variable/ptr,age,@variable/age");
        assertEquals("50", text("age"));
        run("gn:act_addPointerToAssignment", "@variable/team,@variable/ptr");
        DtAssignment team = (DtAssignment) StorageHandler.getInstance().getVariables().get("team").getData();
        assertEquals(text("id"), team.getAssignmentList().get(0).get("id").toString());
        assertEquals("Dee", team.getAssignmentList().get(0).get("name").toString());
    }
}
