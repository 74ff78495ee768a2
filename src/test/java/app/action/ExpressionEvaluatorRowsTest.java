/*
 * Tests run row actions as one gn:act_set script against the rows variable "people", which has
 * three rows: Ann 30 Graz, Bob 52 Wien and Cy 41 Graz. They then read the results from
 * StorageHandler's variables. setUp also declares the target variables with the types the actions
 * write: ROWS for row results, TEXT for joined output and NUMBER for the index. Each bracketed
 * action runs in turn and sees what earlier actions in the same script wrote.
 */
package app.action;

import static app.action.TestVariables.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obrolio.AppRun;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ActionSet;

/** Row actions (gn:act_forEach, filterRows, sortCollection, …) on a rows variable, run as a script. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorRowsTest {

    private View view;

    @Before
    public void setUp() throws Exception {
        // A plain View with the started activity as context is enough to run scripts against.
        view = new View(AppRun.start());
        DtRows people = new DtRows();
        addPerson(people, "Ann", 30, "Graz");
        addPerson(people, "Bob", 52, "Wien");
        addPerson(people, "Cy", 41, "Graz");
        variable("people", DataType.ROWS, people);
        // Declared with null data so each action creates the rows it writes.
        for (String name : new String[] {"sel", "rest", "cities", "one"}) {
            variable(name, DataType.ROWS, null);
        }
        // Starts as empty text because joinTextualValues keeps appending to it.
        variable("out", DataType.TEXT, new DtText(""));
        variable("idx", DataType.NUMBER, null);
    }

    private static void addPerson(DtRows rows, String name, int age, String city) {
        DtRow row = new DtRow();
        row.put("name", new DtText(name));
        row.put("age", new DtNumber(age));
        row.put("city", new DtText(city));
        rows.addRow(row);
    }


    /**
     * Wrapping the script in gn:act_set lets a chain of bracketed actions run in order as one
     * call.
     */
    private void run(String script) {
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_set", script), view);
    }

    /**
     * String.valueOf turns null data into "null" instead of throwing.
     */
    private static String text(String name) {
        return String.valueOf(StorageHandler.getInstance().getVariables().get(name).getData());
    }

    private static DtRows rows(String name) {
        return (DtRows) StorageHandler.getInstance().getVariables().get(name).getData();
    }

    @Test
    public void forEachRunsItsActionsPerRowKnowingWhereItIs() {
        // For each row, @variable/people yields that row's "name" value and idx gets the row's
        // index. isMiddleRow holds only for row 1 of 3 and isLastRow only for row 2, which gives
        // "Ann 0 Bob 1 mid Cy 2 end" with no leading space from the empty start.
        run("[gn:act_forEach]|[@variable/people,name,"
                + "[gn:act_getRowIndex]|[@variable/idx]"
                + "[gn:act_joinTextualValues]|[@variable/out,@variable/out,@variable/people,@variable/idx]"
                + "[gn:act_if]|[([gn:act_isMiddleRow]|[x])--[gn:act_joinTextualValues]|[@variable/out,@variable/out,mid]]"
                + "[gn:act_if]|[([gn:act_isLastRow]|[x])--[gn:act_joinTextualValues]|[@variable/out,@variable/out,end]]]");

        assertEquals("Ann 0 Bob 1 mid Cy 2 end", text("out"));
    }

    @Test
    public void rowsAreFilteredSortedComparedAndReshaped() {
        // Graz keeps Ann (30) and Cy (41). Sorting by age descending puts Cy first, so the name of
        // row 0 is "Cy".
        run("[gn:act_filterRows]|[@variable/people,city,Graz,@variable/sel]"
                + "[gn:act_sortCollection]|[@variable/sel,age,desc]"
                + "[gn:act_getRowValues]|[@variable/sel,0,name,@variable/out]");
        assertEquals("Cy", text("out"));
        assertEquals(2, rows("sel").getRows().size());
        // Filtering writes into sel and leaves people with all three rows.
        assertEquals(3, rows("people").getRows().size());

        // The distinct cities are Graz and Wien, so the size written as text is "2".
        run("[gn:act_filterDistinctRows]|[@variable/people,city,@variable/cities][gn:act_rowsSize]|[@variable/cities,@variable/out]");
        assertEquals("2", text("out"));

        // People minus sel by name leaves only Bob. getRow index 2 gives Cy as a one-row rows
        // value.
        run("[gn:act_getListDifferences]|[@variable/people,@variable/sel,@variable/rest,name]"
                + "[gn:act_getRow]|[@variable/people,2,@variable/one]");
        assertEquals(1, rows("rest").getRows().size());
        assertEquals("Bob", rows("rest").getRows().get(0).get("name").toString());
        assertEquals("Cy", rows("one").getRows().get(0).get("name").toString());

        // Every row gets a "seen" column from out ("2"), and then age and city are dropped, which
        // leaves the keys [name, seen] in that order.
        run("[gn:act_addRowsColumn]|[@variable/people,seen,@variable/out][gn:act_removeRowsColumn]|[@variable/people,age,city]");
        DtRow first = rows("people").getRows().get(0);
        assertEquals("[name, seen]", first.keySet().toString());
        assertEquals("2", first.get("seen").toString());
        // Each row gets its own value object rather than one shared instance.
        assertFalse(first.get("seen") == rows("people").getRows().get(1).get("seen"));
        // Removing columns from people does not reach the rows already copied into sel.
        assertTrue(rows("sel").getRows().get(0).containsKey("age"));
    }
}
