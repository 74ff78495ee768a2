/*
 * Tests run text and timestamp actions as one gn:act_set script and read the resulting variables
 * from StorageHandler. setUp switches the default time zone to UTC before starting the app and
 * declares five TEXT variables, and the actions replace their data with other types. tearDown
 * restores the zone saved when the test object was made, so the expected epoch values hold on any
 * machine.
 */
package app.action;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.obrolio.AppRun;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import app.model.ActionSet;

/** Text and timestamp actions (regex, formats, conversions, copies) writing into variables. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTextTest {

    /**
     * Captured at construction, before setUp replaces the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private View view;

    @Before
    public void setUp() throws Exception {
        // With UTC, "14.11.2023 22:13" parses to a fixed epoch value.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        view = new View(AppRun.start());
        // Every variable is declared as TEXT. The casts below show that the actions then store
        // numbers, dates and counters in them.
        for (String name : new String[] {"src", "a", "b", "ts", "day"}) {
            Variable variable = new Variable();
            variable.setId(name);
            variable.setDataType(DataType.TEXT);
            StorageHandler.getInstance().getVariables().put(name, variable);
        }
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void run(String script) {
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_set", script), view);
    }

    private static GnValue value(String name) {
        return StorageHandler.getInstance().getVariables().get(name).getData();
    }

    @Test
    public void regexTakesItsGroupAndMayHoldCommas() {
        StorageHandler.getInstance().getVariables().get("src").setData(new DtText("Order #4711, due 2026"));
        // The pattern "#(\d+), due" holds a comma yet arrives whole. With a group, group 1
        // ("4711") is kept; without one, the whole match ("2026") is kept.
        run("[gn:act_getTextByRegex]|[@variable/a,@variable/src,#(\\d+), due][gn:act_getTextByRegex]|[@variable/b,@variable/src,\\d{4}$]");
        assertEquals("4711", value("a").toString());
        assertEquals("2026", value("b").toString());

        // When nothing matches, the target becomes the empty string.
        run("[gn:act_getTextByRegex]|[@variable/a,@variable/src,x(\\d)]");
        assertEquals("", value("a").toString());
    }

    @Test
    public void timestampsAreReadWrittenAndCutToTheDay() {
        run("[gn:act_createTimestampFromDate]|[@variable/ts,14.11.2023 22:13,dd.MM.yyyy HH:mm]"
                + "[gn:act_convertTimestampToFormat]|[@variable/a,@variable/ts,yyyy-MM-dd, HH:mm]"
                + "[gn:act_convertTimestamp]|[@variable/day,@variable/ts,GMT]");

        // 1699999980000 ms is 2023-11-14 22:13:00 UTC, 20 seconds before 1700000000 seconds.
        assertEquals(1699999980000L, ((DtNumber) value("ts")).getNumber().longValue());
        assertEquals("2023-11-14, 22:13", value("a").toString());
        // Cut to the day: 1699999980000 minus 22 h 13 min (79980000 ms) gives 1699920000000, which
        // is midnight in GMT.
        assertEquals(1699920000000L, ((DtDate) value("day")).getDate());
    }

    @Test
    public void valuesAreConvertedFormattedAndCopied() {
        // The comma inside "#,##0.00" stays part of the pattern. copyDataNew copies the appName
        // string resource into b and a into src.
        run("[gn:act_convertDatatype]|[@variable/a,12.5,number][gn:act_setFormat]|[@variable/a,#,##0.00]"
                + "[gn:act_copyDataNew]|[@string/appName,@variable/b,@variable/a,@variable/src]");

        // The format changes only how the number reads; the stored value is still 12.5.
        assertEquals(12.5, ((DtNumber) value("a")).getNumber().doubleValue(), 0);
        assertEquals("12.50", value("a").toString());
        assertEquals("Obrolio", value("b").toString());
        // The copy takes the formatted text "12.50", not "12.5".
        assertEquals("12.50", value("src").toString());
    }

    @Test
    public void aFormattedThousandKeepsItsGroupingCommaInEnglish() {
        run("[gn:act_convertDatatype]|[@variable/a,1234.5,number][gn:act_setFormat]|[@variable/a,#,##0.00]");

        // The pattern's comma also groups thousands, so 1234.5 reads "1,234.50".
        assertEquals("1,234.50", value("a").toString());
    }

    @Test
    public void aFractionalNumberConvertedToACounterKeepsItsWholePart() {
        StorageHandler.getInstance().getVariables().get("src").setData(new DtNumber(2.5));
        run("[gn:act_convertDatatype]|[@variable/a,@variable/src,counter]");

        // 2.5 becomes the counter 2, and the fraction is dropped.
        assertEquals(2, ((DtCounter) value("a")).getLongNumber());
    }
}
