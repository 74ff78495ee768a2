package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.obrolio.AppRun;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.widgets.internal.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inputs at the edge of what the widgets take: a coarser minute step, an empty number list, a tag set after inflation. */
@RunWith(RobolectricTestRunner.class)
public class WidgetInputsTest {

    /** A new minute step snaps the minute down to a step, so the picker shows what the widget reports. */
    @Test
    public void aMinuteStepSnapsTheShownAndTheReportedMinute() throws Exception {
        TimePicker picker = new TimePicker(AppRun.start());
        picker.setCurrentMinute(37);
        picker.setStepSize(15);

        assertEquals(30, picker.getCurrentMinute().intValue());
        assertEquals(2, ((NumberPicker) picker.findViewById(R.id.minute)).getValue());
    }

    /** A phone action given no number keeps nothing and says so. */
    @Test
    public void aPhoneActionWithoutNumbersTakesNoData() throws Exception {
        assertFalse(new GnPhoneAction(AppRun.start(), 0).setData(new DtPhoneNumbers()));
    }

    /** The NFC emulator built from attributes shows its fields once after its tag is set. */
    @Test
    public void theNfcEmulatorShowsItsFieldsOnceAfterItsTag() throws Exception {
        LayoutActivity activity = AppRun.start();
        GnNfcEmulator emulator = new GnNfcEmulator(activity, (AttributeSet) null);
        int views = emulator.getChildCount();
        emulator.onSetTagComplete(emulator.getTag());

        assertEquals(views, emulator.getChildCount());
    }
}
