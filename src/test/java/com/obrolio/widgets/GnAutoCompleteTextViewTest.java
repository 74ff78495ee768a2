/*
 * Exercises GnAutoCompleteTextView by inflating a layout that holds only that widget, built from
 * an XML string carrying the gn: attributes under test. Each test then finds the widget, runs its
 * setup and feeds it DropdownData lists built from plain strings. The dropdown helper calls
 * setupWidget right after inflation, so every test works on a widget already configured from its
 * attributes. The tests check selection by index and by DtNumber value, replacement of the shown
 * suggestions, a null value for enum dropdowns with nothing selected, and null data when no source
 * type is set.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.obrolio.AppRun;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnAutoCompleteTextViewTest {

    /**
     * Wraps the given attribute text into a root LinearLayout that declares the android and gn
     * namespaces, so callers can write gn: attributes directly; the widget's id is always ac.
     */
    private static GnAutoCompleteTextView dropdown(String attributes) throws Exception {
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(AppRun.start()).inflateLayout("ac.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\">"
                        + "<com.obrolio.widgets.GnAutoCompleteTextView android:id=\"@+id/ac\" " + attributes + "/></LinearLayout>");
        GnAutoCompleteTextView dropdown = AppRun.find(screen, GnAutoCompleteTextView.class);
        dropdown.setupWidget();
        return dropdown;
    }

    /**
     * Each string becomes one DropdownData whose two DtText parts both hold that string; with no
     * arguments the list is empty, which the suggestion-clearing test relies on.
     */
    private static List<DropdownData> items(String... values) {
        List<DropdownData> items = new ArrayList<>();
        for (String value : values) {
            items.add(new DropdownData(new DtText(value), new DtText(value)));
        }
        return items;
    }

    /** Items are picked by position and by a number value; a number no item holds selects nothing. */
    @Test
    public void itemsAreSelectedByPositionAndByNumber() throws Exception {
        GnAutoCompleteTextView dropdown = dropdown("gn:s_sourceType=\"local\" gn:dataType=\"number\"");
        dropdown.setDropdownData(items("1", "2", "3"));

        // Index 1 of the items "1", "2", "3" is "2"; with dataType number, getData returns a
        // DtNumber, here 2.0.
        assertTrue(dropdown.setSelectedItem(1));
        assertEquals(2.0, ((DtNumber) dropdown.getData()).getNumber().doubleValue(), 0);
        // Index 3 is one past the last item (valid indices are 0 to 2), so the selection is
        // refused and false comes back.
        assertFalse(dropdown.setSelectedItem(3));
        assertTrue(dropdown.setSelectedItem(new DtNumber(3.0)));
        assertEquals(3.0, ((DtNumber) dropdown.getData()).getNumber().doubleValue(), 0);
        // 7.0 matches none of 1, 2 or 3, so nothing is selected.
        assertFalse(dropdown.setSelectedItem(new DtNumber(7.0)));
    }

    /** New data replaces the suggestions shown, also when it holds none. */
    @Test
    public void emptyDataClearsTheSuggestions() throws Exception {
        GnAutoCompleteTextView dropdown = dropdown("gn:s_sourceType=\"local\"");
        dropdown.setDropdownData(items("a", "b"));
        dropdown.setDropdownData(items());

        // The count is read from the inner view's adapter, so it reflects what the user would see,
        // not just the stored list.
        assertEquals(0, dropdown.getAutoCompleteTextView().getAdapter().getCount());
    }

    /** An enum dropdown with nothing selected, local or from the database, has no value. */
    @Test
    public void anEnumDropdownWithNothingSelectedHasNoValue() throws Exception {
        // Each call inflates a separate widget, so the local and database source types are checked
        // independently.
        assertNull(dropdown("gn:s_sourceType=\"local\" gn:dataType=\"enum\"").getData());
        assertNull(dropdown("gn:s_sourceType=\"database\" gn:dataType=\"enum\"").getData());
    }

    /** A dropdown declared without a source type sets up and loads no local data. */
    @Test
    public void aDropdownWithoutSourceTypeSetsUp() throws Exception {
        assertNull(dropdown("gn:dataType=\"text\"").getDropdownData());
    }
}
