/*
 * Tests click buttons on a screen inflated from inline XML, let the app idle, and read what their
 * scripts wrote into the "out" text view. setUp starts the activity, gives it a user read from
 * RowCycleTest.USER and a "demo" app, then inflates three buttons whose gn:act_setClick scripts
 * make a report request, convert HTML to PDF and call an action that nothing handles. The report
 * test reads the stored request back with gn:act_sqlQuery. The PDF test checks the file in the
 * cache directory, and the last test checks the latest alert dialog.
 */
package app.action;

import static app.action.TestVariables.data;
import static app.action.TestVariables.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.LayoutUtils;
import app.model.ActionSet;
import app.query2.RowCycleTest;

/** Report, PDF and missing actions, run from a click on an inflated screen of the demo app. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorReportsTest {

    private LayoutActivity activity;
    private ViewGroup screen;

    @Before
    public void setUp() throws Exception {
        // The activity has to exist first, since the user is set on it and the inflater below
        // takes it as its context.
        activity = AppRun.start();
        // The report test expects the stored request's userId to read "7".
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue(RowCycleTest.USER, AgUserAndroid.class);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        // In the report script, gn:act_if uses generateReport as its condition. The test shows
        // that the part after "--" runs when the request is made ("stored") and the part after
        // "::" runs when it is not ("refused"). The pdf button also carries a completion
        // attribute, spelled as it stands, which writes "done".
        screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("r.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/r\">"
                        + "<TextView android:id=\"@+id/out\" />"
                        + button("report", "[gn:act_if]|[([gn:act_generateReport]|[monthly,from=1.12.2026,to=31.12.2026])"
                                + "--[gn:act_changeText]|[@+id/out,stored]::[gn:act_changeText]|[@+id/out,refused]]", "")
                        + button("pdf", "[gn:act_convertHtmlToPdf]|[@variable/html,@variable/pdf]",
                                " gn:act_onConverHtmlToPdfComplete=\"[gn:act_changeText]|[@+id/out,done]\"")
                        + button("tour", "[gn:act_meditaFindEarliestTour]|[today][gn:act_changeText]|[@+id/out,after]", "")
                        + "</LinearLayout>");
    }

    /**
     * The script goes inside double quotes without escaping, so it must not hold a double quote.
     * `more` is pasted in raw, so it must start with a space or be empty.
     */
    private static String button(String id, String script, String more) {
        return "<Button android:id=\"@+id/" + id + "\" gn:act_setClick=\"" + script + "\"" + more + " />";
    }

    /**
     * The idle between the click and the read gives queued action work time to finish before "out"
     * is read.
     */
    private String click(String id) throws InterruptedException {
        LayoutUtils.findViewByTagId(screen, id).performClick();
        AppRun.idle(100);
        return ((TextView) LayoutUtils.findViewByTagId(screen, "out")).getText().toString();
    }

    @Test
    public void reportRequestIsStoredForTheUser() throws Exception {
        assertEquals("stored", click("report"));
        // Declared with null data so the query has a ROWS target to fill.
        variable("found", DataType.ROWS, null);
        // The stored request splits the generateReport arguments at the first comma. From
        // "monthly,from=1.12.2026,to=31.12.2026", reportId becomes "monthly" and params holds the
        // rest as one text.
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_sqlQuery", "@variable/found,SELECT reportId, params, userId"
                + " FROM demo WHERE requestType = 'reportGenerator'"), screen);
        DtRows found = (DtRows) data("found");
        assertEquals(1, found.getRows().size());
        assertEquals("monthly", found.getRows().get(0).get("reportId").toString());
        assertEquals("from=1.12.2026,to=31.12.2026", found.getRows().get(0).get("params").toString());
        assertEquals("7", found.getRows().get(0).get("userId").toString());

        // With no user the condition fails, so the same click now takes the "::" branch.
        activity.agUser = null;
        assertEquals("refused", click("report"));
    }

    @Test
    public void htmlIsDrawnIntoAPdfAndTheCompleteEventRuns() throws Exception {
        variable("html", DataType.TEXT, new DtText("<h1>Invoice 7</h1><p>Total: <b>12 EUR</b></p>"));
        // Starts empty. After the conversion it holds the path of the written file.
        variable("pdf", DataType.TEXT, new DtText(""));

        assertEquals("done", click("pdf"));
        File pdf = new File(data("pdf").toString());
        assertEquals(activity.getCacheDir(), pdf.getParentFile());
        // The header is checked as ASCII text; its "%pages 1" line shows the short HTML came out
        // as one page.
        assertTrue(Files.readString(pdf.toPath(), StandardCharsets.US_ASCII).startsWith("%PDF-1.4\n%pages 1\n"));
    }

    @Test
    public void actionWithNothingBehindItWarnsAndTheScriptGoesOn() throws Exception {
        // Even with no handler for the tour action, the next action in the script still writes
        // "after", and a dialog names the unhandled action at the end of its message.
        assertEquals("after", click("tour"));
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith("gn:act_meditaFindEarliestTour"));
    }
}
