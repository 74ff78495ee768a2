/*
 * Inflates small layouts from XML strings with LayoutXmlInflater on a started LayoutActivity and
 * checks the widgets it builds. The tests cover the gn: attributes, the setup that
 * ActionHandler.setupWidgets adds afterwards, the scan button of GnEditText by source type, and
 * layout_gravity under different parents. inflateLayout returns the root view, which each test
 * casts to the expected class.
 */
package com.obrolio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action.ActionHandler;

@RunWith(RobolectricTestRunner.class)
public class LayoutXmlInflaterTest {

    /** The widget is built from its tag, gets its gn: attributes, and its setup masks the field. */
    @Test
    public void aWidgetFromLayoutXmlGetsItsAttributesAndSetup() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The hint is XML-escaped markup that parses to Your <b>PIN</b>. It is shown as styled
        // text, so its plain string is Your PIN.
        GnEditText pin = (GnEditText) new LayoutXmlInflater(activity).inflateLayout("pin.xml",
                "<com.obrolio.widgets.GnEditText xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/pin\""
                        + " gn:s_sourceType=\"input\" gn:s_hint=\"Your &lt;b&gt;PIN&lt;/b&gt;\" gn:isMasked=\"true\" />");

        assertEquals("Your PIN", pin.getEditText().getHint().toString());
        // gn:isMasked alone does not mask the field: the password transformation appears only
        // after setupWidgets runs.
        assertFalse(pin.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        ActionHandler.getInstance().setupWidgets(pin);
        assertTrue(pin.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);

        // The text is set with surrounding spaces, and getData is expected to return it trimmed,
        // as a DtText.
        pin.getEditText().setText(" 1234 ");
        assertEquals("1234", ((DtText) pin.getData()).getText());
    }

    /** A QR field shows its scan button, a keyboard field none. */
    @Test
    public void onlyAScanningFieldShowsItsScanButton() throws Exception {
        LayoutActivity activity = AppRun.start();
        // Shared opening of the tag; the two inflations differ only in the source-type value that
        // closes it.
        String field = "<com.obrolio.widgets.GnEditText xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/code\" gn:s_sourceType=";
        GnEditText qr = (GnEditText) new LayoutXmlInflater(activity).inflateLayout("qr.xml", field + "\"qr\" />");
        GnEditText input = (GnEditText) new LayoutXmlInflater(activity).inflateLayout("in.xml", field + "\"input\" />");

        // qr shows the button, while input sets it to GONE, so it takes no layout space either.
        assertEquals(View.VISIBLE, qr.getButton().getVisibility());
        assertEquals(View.GONE, input.getButton().getVisibility());
    }

    /** layout_gravity works on a LinearLayout child and then also on a RelativeLayout child. */
    @Test
    public void layoutGravityOnALinearAndThenARelativeChildKeepsParsing() throws Exception {
        LayoutActivity activity = AppRun.start();
        LayoutXmlInflater inflater = new LayoutXmlInflater(activity);
        // The inner TextView's layout_gravity sits under a RelativeLayout, whose layout params
        // have no gravity field. The inflater must still go on and build the sibling after the
        // RelativeLayout.
        LinearLayout root = (LinearLayout) inflater.inflateLayout("gravity.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/root\">"
                        + "<TextView android:id=\"@+id/inLinear\" android:layout_gravity=\"right\" />"
                        + "<RelativeLayout android:id=\"@+id/relative\">"
                        + "<TextView android:id=\"@+id/inRelative\" android:layout_gravity=\"right\" />"
                        + "</RelativeLayout><TextView android:id=\"@+id/after\" /></LinearLayout>");

        // Right gravity on the LinearLayout child reaches its LinearLayout.LayoutParams.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) root.getChildAt(0).getLayoutParams()).gravity);
        // Three children (inLinear, relative, after) and no error flag show that parsing carried
        // on past the RelativeLayout child.
        assertEquals(3, root.getChildCount());
        assertFalse(inflater.hasErrorFlag());
    }
}
