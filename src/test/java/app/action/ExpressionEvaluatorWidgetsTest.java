/*
 * Runs widget actions through the action handler on screens that Robolectric inflates from inline
 * layout XML, then checks the views' text, hint, visibility, enabled state, adapter count and
 * selection. Each test starts the activity with AppRun, inflates a layout for the "$defaultApp"
 * app, and finds views by their android:id through LayoutUtils.findViewByTagId or AppRun.find.
 * Most scripts go through run, which wraps several bracketed actions in one gn:act_set action so
 * they execute in order against the same root view. The dropdown tests first write an arrays.xml
 * into the default app's locale directory, so "@array/colors" resolves to two items. The date test
 * swaps the JVM default time zone and restores it in finally, so later tests keep the original
 * zone.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.TimeZone;

import app.diagnostics.LayoutUtils;
import app.model.ActionSet;
import files.AppStorage;

/** Widget actions run on an inflated screen: joined contents, attributes, states and cleaning. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorWidgetsTest {

    @Test
    public void widgetsAreJoinedChangedAndCleaned() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The inflater parses the inline string as though it were the file w.xml, and
        // LayoutUtils.findViewByTagId later finds each view by its android:id.
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("w.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/w\">"
                        + "<com.obrolio.widgets.GnTextView android:id=\"@+id/first\" android:text=\"Ann\" />"
                        + "<com.obrolio.widgets.GnTextView android:id=\"@+id/middle\" />"
                        + "<com.obrolio.widgets.GnTextView android:id=\"@+id/last\" android:text=\"Lee\" />"
                        + "<TextView android:id=\"@+id/out\" />"
                        + "<EditText android:id=\"@+id/note\" android:text=\"x\" />"
                        + "<EditText android:id=\"@+id/memo\" android:text=\"y\" />"
                        + "</LinearLayout>");
        // out is a plain TextView, not a Gn widget, and it can still be the target of the join.
        TextView out = (TextView) LayoutUtils.findViewByTagId(screen, "out");

        // Four chained actions: join the texts of first, middle and last into out with "/" between
        // them, set last's hint, hide middle and disable last. The assertion on the hint shows
        // that "a, b" stays one value even though it holds a comma.
        run(screen, "[gn:act_widgetContentJoin]|[@+id/out,/,@+id/first,@+id/middle,@+id/last]"
                + "[gn:act_updateWidgetAttribute]|[@+id/last,android:hint,a, b][gn:act_setViewState]|[@+id/middle,gone]"
                + "[gn:act_setViewState]|[@+id/last,disabled]");
        // middle has no text, so the join leaves it out and gives "Ann/Lee" rather than
        // "Ann//Lee".
        assertEquals("Ann/Lee", out.getText().toString());
        TextView last = (TextView) LayoutUtils.findViewByTagId(screen, "last");
        assertEquals("a, b", last.getHint().toString());
        assertEquals(View.GONE, LayoutUtils.findViewByTagId(screen, "middle").getVisibility());
        assertFalse(last.isEnabled());

        TextView note = (TextView) LayoutUtils.findViewByTagId(screen, "note");
        TextView memo = (TextView) LayoutUtils.findViewByTagId(screen, "memo");
        // Cleaning with one id empties only that widget, so memo keeps its "y".
        run(screen, "[gn:act_cleanWidgets]|[@+id/note]");
        assertEquals("", note.getText().toString());
        assertEquals("y", memo.getText().toString());
        // The action is executed directly with an empty value, not through run. With no target
        // list, the clean reaches memo as well and empties it.
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_cleanWidgets", ""), screen);
        assertEquals("", memo.getText().toString());
    }

    @Test
    public void aDropdownFilledFromAnArrayHasItsZeroItem() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The null locale argument selects the app's base locale directory. The array's two items,
        // red and green, make the list that gn:act_fill_dropdown loads.
        Files.writeString(AppStorage.INSTANCE.getLocaleDirectory(new ObrolioApp("$defaultApp"), null).child("arrays.xml").toPath(),
                "<resources><string-array name=\"colors\">\n<item>red</item>\n<item>green</item>\n</string-array></resources>");
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("f.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/f\">"
                        + "<com.obrolio.widgets.GnDropDown android:id=\"@+id/colors\" />"
                        + "<TextView android:id=\"@+id/out\" /></LinearLayout>");
        GnDropDown colors = AppRun.find(screen, GnDropDown.class);

        run(screen, "[gn:act_fill_dropdown]|[@+id/colors,@array/colors]");
        // The two array items plus the dropdown's zero item give a count of 3.
        assertEquals(3, colors.getAdapter().getCount());
        // Position 0 is the zero item and position 1 is red, so position 2 selects green.
        colors.setSelection(2);
        // Copies the array value at the selected position into out.
        run(screen, "[gn:act_copyDropdownSelectedArrayValue]|[@+id/colors,@array/colors,@+id/out]");
        assertEquals("green", ((TextView) LayoutUtils.findViewByTagId(screen, "out")).getText().toString());
    }

    @Test
    public void aPhoneNumberTypedKeyByKeyKeepsItsOrder() throws Exception {
        LayoutActivity activity = AppRun.start();
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("p.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/p\">"
                        + "<com.obrolio.widgets.GnEditText android:id=\"@+id/phone\" gn:s_sourceType=\"input\" gn:dataType=\"phoneNumbers\""
                        + " gn:act_validate=\"[name:RequiredValidator],[message=Phone missing]\" /></LinearLayout>");
        // setupWidgets is what attaches the field's behaviour, including phone formatting,
        // validation and the watchers the idle below waits for.
        ActionHandler.getInstance().setupWidgets(screen);
        // the field's watchers are attached 50 ms after the inflation
        AppRun.idle(100);
        EditText phone = AppRun.find(screen, GnEditText.class).getEditText();

        // "(" stops the phone formatting, so the field's space trimming alone places the caret
        for (String key : new String[] {"(", "0", "3", "0", ")"}) {
            // Each key goes in at the current caret. If a watcher left the caret in the wrong
            // place, the characters would come out in a different order than they were typed.
            phone.getText().insert(phone.getSelectionStart(), key);
        }
        assertEquals("(030)", phone.getText().toString());
    }

    @Test
    public void aDatePickerKeepsItsDayWhenItsDateIsSetBackWestOfGmt() throws Exception {
        // Keeps the original default zone so finally can put it back even when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        // New York is behind GMT. In such a zone, a date that passes through a UTC instant can
        // land on the previous calendar day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            LayoutActivity activity = AppRun.start();
            ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("d.xml",
                    "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/d\">"
                            + "<com.obrolio.widgets.GnDatePicker android:id=\"@+id/day\" /></LinearLayout>");
            GnDatePicker day = AppRun.find(screen, GnDatePicker.class);

            // As in Android's DatePicker, the month is zero-based, so this sets 15 March 2024.
            day.updateDate(2024, 2, 15);
            // Writes the picker's own value back into it. The day must survive that round trip
            // unchanged.
            day.setData(day.getData());
            assertEquals(15, day.getDayOfMonth());
        } finally {
            // Restoring the zone matters because TimeZone.setDefault changes the whole JVM, not
            // just this test.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRequiredDropdownWithoutZeroItemDoesNotPickItsSecondItem() throws Exception {
        LayoutActivity activity = AppRun.start();
        Files.writeString(AppStorage.INSTANCE.getLocaleDirectory(new ObrolioApp("$defaultApp"), null).child("arrays.xml").toPath(),
                "<resources><string-array name=\"colors\">\n<item>red</item>\n<item>green</item>\n</string-array></resources>");
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("f.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/f\">"
                        + "<com.obrolio.widgets.GnDropDown android:id=\"@+id/colors\" gn:isZeroItemEnabled=\"false\""
                        + " gn:act_validate=\"[name:RequiredValidator]\" /></LinearLayout>");
        // Unlike the other tests, this one adds the screen to the activity's content view before
        // filling the dropdown.
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GnDropDown colors = AppRun.find(screen, GnDropDown.class);

        run(screen, "[gn:act_fill_dropdown]|[@+id/colors,@array/colors]");
        // Runs the work queued on the main looper for 100 ms before the adapter and selection are
        // checked.
        AppRun.idle(100);
        // With gn:isZeroItemEnabled set to false there is no zero item, so the count is the
        // array's 2 items, not 3.
        assertEquals(2, colors.getAdapter().getCount());
        // The required validator must not move the selection to position 1, green. It stays at 0,
        // red.
        assertEquals(0, colors.getSelectedItemPosition());
    }

    /**
     * Every script runs against the view passed in, which acts as the root for its @+id lookups.
     */
    private static void run(View view, String script) {
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_set", script), view);
    }
}
