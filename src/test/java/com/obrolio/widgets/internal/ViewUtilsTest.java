package com.obrolio.widgets.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void disablingAWidgetDisablesItsChildrenAndEnablingRestoresThem() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout widget = new LinearLayout(context);
        Button child = new Button(context);
        widget.addView(child);

        ViewUtils.Companion.disableWidget(widget);
        assertTrue(ViewUtils.Companion.isWidgetDisabled(widget));
        assertFalse(child.isEnabled());

        ViewUtils.Companion.enableWidget(widget);
        assertFalse(ViewUtils.Companion.isWidgetDisabled(widget));
        assertTrue(child.isEnabled());
    }
}
