/*
 * Tests GnQuestionnaire on the demo questionnaire screen. The @Before step deploys the demo
 * archive and sets a user whose rights cover the questionnaire tables. It clears the three
 * questionnaire tables, inserts the set "visit" and two questions pointing at it, then opens
 * questionnaire.xml and clicks load, keeping the widget in a field. Each test then drives the Next
 * and Back buttons and reads the current page from the status text. One test checks the widget's
 * results map; the other checks the rows that a save click writes to questionnaireResults.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.api.forms.QueryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.action.ActionHandler;
import app.data.DataHandler;
import app.diagnostics.LayoutUtils;
import app.model.ActionSet;
import app.query2.RowCycleTest;
import files.AppStorage;

/**
 * The demo app's questionnaire screen: a click loads the questions of the set "visit" from the
 * questionnaireConfiguration table, one page each; Next holds the page while its required answer
 * is empty, Back keeps the answers, and the widget's results hold them; a click saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireJobTest {

    /**
     * Starts from RowCycleTest.USER, renames its Customers rights to questionnaireSets and, by
     * rewriting the closing "]}]}", appends entries for questionnaireConfiguration and
     * questionnaireResults, each allowing CREATE and READ with no denied entries.
     */
    private static final String USER = RowCycleTest.USER.replace("Customers", "questionnaireSets").replace("]}]}", "]},"
            + "{\"tableId\":\"c__demo__questionnaireConfiguration\",\"appId\":\"demo\",\"actions\":[\"CREATE\",\"READ\"],\"deniedEntryIds\":[]},"
            + "{\"tableId\":\"c__demo__questionnaireResults\",\"appId\":\"demo\",\"actions\":[\"CREATE\",\"READ\"],\"deniedEntryIds\":[]}]}");

    private GnQuestionnaire questionnaire;

    /** The demo app with the set "visit" (a required name on page 1, an age on page 2) loaded by a click on its screen. */
    @Before
    public void loadTheQuestionnaire() throws Exception {
        LayoutActivity activity = AppRun.start();
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue(USER, AgUserAndroid.class);
        ConfigurationSetHandler.deployArchive(RowCycleTest.zip("demo", activity.getCacheDir()), "demo", false, true);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        TableTemplateRegistry.loadTableTemplates(activity, AppStorage.fileLocator.getConfigDir().resolve("configuration.xml"));
        RowCycleTest.putTablesAsReplicated("demo", "c");
        DataHandler backend = StorageHandler.getInstance().createStorageBackend();
        // All three tables are emptied first, so the set lookup below finds only this "visit" row
        // and the save test sees only rows it wrote.
        for (String table : new String[] {"questionnaireSets", "questionnaireConfiguration", "questionnaireResults"}) {
            for (DtRow old : StorageHandler.getInstance().createFileStorage("demo").getRowsByTableName(table).getRows()) {
                backend.deleteEntry("demo", old.get("_id").toString(), false);
            }
        }
        DtRow set = new DtRow();
        set.put("name", new DtText("visit"));
        // The set is inserted before the questions because they must point at its stored _id.
        backend.insertRow("questionnaireSets", set);
        DtPointer visit = new DtPointer();
        // The set's _id is found by querying questionnaireSets for name "visit"; get(0) depends on
        // the tables having been emptied above.
        visit.setId((DtText) StorageHandler.getInstance().createFileStorage("demo").queryRowsByFields("questionnaireSets", Arrays.asList("name"),
                Arrays.asList(new DtText("visit")), null, QueryType.REGULAR, 0, 0, null).getRows().get(0).get("_id"));
        // The pointer carries both the id and the value "visit"; the save test reads that value
        // back as the configuration set name.
        visit.setValue(new DtText("visit"));
        // Page 1 asks for a required single-line Name and page 2 for an optional number Age;
        // helper question reuses the page number as the sequence number.
        backend.insertRow("questionnaireConfiguration", question(visit, 1, "text single line", "Name", true));
        backend.insertRow("questionnaireConfiguration", question(visit, 2, "number", "Age", false));

        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_toLayoutClick", "questionnaire.xml"), activity.getWindow().getDecorView());
        AppRun.idle(500);
        ViewGroup screen = (ViewGroup) activity.pager.getCurrentView();
        // The load click reads the questions into the widget; the idle lets page 1 appear before
        // the field is captured.
        LayoutUtils.findViewByTagId(screen, "load").performClick();
        AppRun.idle(500);
        questionnaire = AppRun.find(screen, GnQuestionnaire.class);
    }

    @Test
    public void pagesGoForwardAndBackARequiredAnswerHoldsThePageAndResultsAreKept() throws Exception {
        assertEquals("1/2", status(questionnaire));

        // Next with the required Name still empty keeps the questionnaire on page 1.
        questionnaire.findViewById(R.id.btnNext).performClick();
        AppRun.idle(300);
        assertEquals("1/2", status(questionnaire));

        // Each page shows one GnEditText, so find returns the field of the current page.
        AppRun.find(questionnaire, GnEditText.class).getEditText().setText("Eva");
        questionnaire.findViewById(R.id.btnNext).performClick();
        AppRun.idle(300);
        assertEquals("2/2", status(questionnaire));
        AppRun.find(questionnaire, GnEditText.class).getEditText().setText("33");

        // Back from page 2 returns to page 1, and the Name field still shows "Eva".
        questionnaire.findViewById(R.id.btnBack).performClick();
        AppRun.idle(300);
        assertEquals("1/2", status(questionnaire));
        assertEquals("Eva", AppRun.find(questionnaire, GnEditText.class).getEditText().getText().toString());
        // The results hold both answers in page order, including the Age typed on page 2, which
        // was left through Back rather than Next.
        assertEquals("[Eva, 33]", questionnaire.getResults().values().toString());
    }

    @Test
    public void aClickSavesEachAnswerAsARowOfTheResultsTable() throws Exception {
        AppRun.find(questionnaire, GnEditText.class).getEditText().setText("Eva");
        questionnaire.findViewById(R.id.btnNext).performClick();
        AppRun.idle(300);
        AppRun.find(questionnaire, GnEditText.class).getEditText().setText("33");
        // The visitor field and the save button sit beside the questionnaire in its parent screen,
        // so they are looked up there.
        View screen = (View) questionnaire.getParent();
        ((GnEditText) LayoutUtils.findViewByTagId((ViewGroup) screen, "visitor")).getEditText().setText("Kai");
        LayoutUtils.findViewByTagId((ViewGroup) screen, "save").performClick();
        AppRun.idle(300);

        List<String> rows = new ArrayList<>();
        // Each saved row is rendered as "question=answer set visitor"; the question and set are
        // pointers shown by their display values.
        for (DtRow row : StorageHandler.getInstance().createFileStorage("demo").getRowsByTableName("questionnaireResults").getRows()) {
            rows.add(((DtPointer) row.get("questionnaireResults_question")).getValueAsString() + "=" + row.get("questionnaireResults_answer")
                    + " " + ((DtPointer) row.get("questionnaireResults_configurationSetName")).getValueAsString() + " " + row.get("questionnaireResults_visitor"));
        }
        // Sorting makes the check independent of the order in which the rows are stored.
        Collections.sort(rows);
        assertEquals("[Age=33 visit Kai, Name=Eva visit Kai]", rows.toString());
    }

    /** The pager's page text (the pager is built again with each page). */
    private static String status(GnQuestionnaire questionnaire) {
        return ((TextView) questionnaire.findViewById(R.id.txtStatus)).getText().toString();
    }

    /**
     * Builds one questionnaireConfiguration row tied to the given set; its language is the app's
     * current locale code, and the required flag is stored as a DtStatus.
     */
    private static DtRow question(DtPointer set, int page, String widget, String label, boolean required) {
        DtRow row = new DtRow();
        row.put("questionnaireConfiguration_configurationSetName", set);
        row.put("questionnaireConfiguration_page", new DtNumber(page));
        row.put("questionnaireConfiguration_sequenceNumber", new DtNumber(page));
        row.put("questionnaireConfiguration_language", new DtText(ObrolioLauncherApplication.getLocaleCode()));
        row.put("questionnaireConfiguration_widget", new DtText(widget));
        row.put("questionnaireConfiguration_labelValue", new DtText(label));
        row.put("questionnaireConfiguration_required", new DtStatus(required));
        return row;
    }
}
