/*
 * Checks that GnQrEmulator builds its controls from a custom layout file named by
 * gn:s_customLayoutXml and found in the app's shared directory. The test writes that file first,
 * then inflates a screen holding a GnEditText with source type qr next to the emulator. It runs
 * setupWidgets over the whole screen before looking anything up. It then checks that the
 * emulator's bound views are the custom layout's EditText and Button, and that a click delivers
 * the typed code, trimmed, to the QR field.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutXmlInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import app.action.ActionHandler;
import files.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class GnQrEmulatorTest {

    /**
     * Appended to each root LinearLayout so that android: and gn: attributes resolve in both the
     * custom layout and the screen.
     */
    private static final String GN = " xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\"";

    /** The app's own control layout is inflated and bound; its button hands the typed code to the QR field as a scan. */
    @Test
    public void theAppsControlLayoutIsBoundAndItsButtonScansIntoTheQrField() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The directory is created before writing because Files.writeString throws when the parent
        // directory does not exist.
        AppStorage.INSTANCE.getSharedDirectory().mkdirs();
        Files.writeString(AppStorage.INSTANCE.getSharedDirectory().child("my_qr.xml").toPath(), "<LinearLayout" + GN
                + " android:orientation=\"horizontal\"><TextView android:text=\"Code\"/>"
                + "<EditText android:id=\"@+id/etQrId\"/><Button android:id=\"@+id/btnQrDispatch\"/></LinearLayout>");
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity).inflateLayout("qr.xml", "<LinearLayout" + GN + ">"
                + "<com.obrolio.widgets.GnEditText android:id=\"@+id/code\" gn:s_sourceType=\"qr\"/>"
                + "<com.obrolio.widgets.GnQrEmulator android:id=\"@+id/emulator\" gn:s_customLayoutXml=\"my_qr.xml\"/></LinearLayout>");
        ActionHandler.getInstance().setupWidgets(screen);
        GnEditText code = AppRun.find(screen, GnEditText.class);
        GnQrEmulator emulator = AppRun.find(screen, GnQrEmulator.class);

        ViewGroup custom = (ViewGroup) emulator.getChildAt(0);
        // Child 0 of the custom layout is the TextView, so children 1 and 2 are the EditText and
        // Button the emulator must hold.
        assertSame(custom.getChildAt(1), emulator.getEtQrId());
        assertSame(custom.getChildAt(2), emulator.getBtnQrDispatch());
        // The spaces around the code check that the value reaches the QR field trimmed, as
        // "QR-42".
        emulator.getEtQrId().setText(" QR-42 ");
        emulator.getBtnQrDispatch().performClick();
        assertEquals("QR-42", code.getEditText().getText().toString());
    }
}
