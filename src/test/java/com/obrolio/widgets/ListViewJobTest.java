/*
 * Runs the demo customers screen end to end. The test deploys the demo archive, sets the app and a
 * user, loads the table templates, empties the Customers table and writes three customers through
 * actions. It then opens customers.xml and clicks find, reading the list back with the rows helper
 * twice: once unfiltered and once with "o" in the search field. Finally it clicks the button in
 * one row and checks the picked text. Short idle waits let queued UI work finish before each
 * assertion.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action.ActionHandler;
import app.model.ActionSet;
import app.diagnostics.LayoutUtils;
import app.query2.RowCycleTest;
import files.AppStorage;

/**
 * The demo app's customers screen: its button fills the GnListView from the table, the rows show
 * sorted by name, the search field's value filters them, and a row's button copies its name.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewJobTest {

    @Test
    public void rowsShowSortedFilteredByTheSearchFieldAndARowIsCopied() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The activity needs a user, read here from RowCycleTest.USER with the app's object
        // mapper, before any action touches table data.
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue(RowCycleTest.USER, AgUserAndroid.class);
        ConfigurationSetHandler.deployArchive(RowCycleTest.zip("demo", activity.getCacheDir()), "demo", false, true);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        TableTemplateRegistry.loadTableTemplates(activity, AppStorage.fileLocator.getConfigDir().resolve("configuration.xml"));
        RowCycleTest.putTablesAsReplicated("demo", "c");
        // Existing Customers rows are deleted first, so the expected list holds exactly the three
        // customers written below.
        for (DtRow old : StorageHandler.getInstance().createFileStorage("demo").getRowsByTableName("Customers").getRows()) {
            StorageHandler.getInstance().createStorageBackend().deleteEntry("demo", old.get("_id").toString(), false);
        }
        // Each "name,age" pair turns into the action argument by replacing its comma, e.g.
        // "Lou,36" gives "Customers,name,Lou,age,36".
        for (String customer : new String[] {"Lou,36", "Kim,44", "Jo,25"}) {
            ActionHandler.getInstance().executeAction(new ActionSet("gn:act_rawWriteValues", "Customers,name," + customer.replace(",", ",age,")), activity.getWindow().getDecorView());
        }
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_toLayoutClick", "customers.xml"), activity.getWindow().getDecorView());
        AppRun.idle(500);
        ViewGroup screen = (ViewGroup) activity.pager.getCurrentView();

        LayoutUtils.findViewByTagId(screen, "find").performClick();
        AppRun.idle(500);
        // Rows come out ordered by name (Jo, Kim, Lou), although they were written in the order
        // Lou, Kim, Jo.
        assertEquals("Jo 25|Kim 44|Lou 36|", rows(screen));

        ((GnEditText) LayoutUtils.findViewByTagId(screen, "search")).getEditText().setText("o");
        LayoutUtils.findViewByTagId(screen, "find").performClick();
        AppRun.idle(500);
        // Kim holds no "o", so only Jo and Lou remain after filtering.
        assertEquals("Jo 25|Lou 36|", rows(screen));

        // Child 1 of the filtered list is Lou's row, so its button must copy "Lou" into the picked
        // view.
        ViewGroup second = (ViewGroup) AppRun.find(screen, ListView.class).getChildAt(1);
        AppRun.find(second, GnButton.class).performClick();
        AppRun.idle(200);
        assertEquals("Lou", ((TextView) LayoutUtils.findViewByTagId(screen, "picked")).getText().toString());
    }

    /** The texts of the list's rows (their cells, not the button), "cell cell|" per row. */
    private static String rows(View screen) {
        ListView list = AppRun.find(screen, ListView.class);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (Object cell : LayoutUtils.collectSubtree((ViewGroup) list.getChildAt(i), new java.util.ArrayList<View>())) {
                if (cell instanceof TextView && !(cell instanceof GnButton)) {
                    out.append(((TextView) cell).getText()).append(' ');
                }
            }
            // Each cell was followed by a space, so the last one becomes the row separator, e.g.
            // "Jo 25 " turns into "Jo 25|".
            out.setCharAt(out.length() - 1, '|');
        }
        return out.toString();
    }
}
