/*
 * Exercises the layout activity under Robolectric in three areas: handing its pause and resume on
 * to an NFC service built on it, the automation calls that set a variable and feed a QR scan into
 * a loaded screen, and loading an app's variables.xml. Each test starts the activity through
 * AppRun. Each then works through the singletons StorageHandler, ActionHandler and AppStorage, so
 * the variables and layout files written here are the ones the activity reads.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.action.ActionHandler;
import app.model.ActionSet;
import files.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class LayoutActivityTest {

    /** A service built on the activity hears its pause and resume: NFC dispatch is switched off and on. */
    @Test
    public void servicesOfTheActivityArePausedAndResumedWithIt() throws Exception {
        // The package manager must report NFC before the default adapter is fetched below. The
        // adapter's shadow then records which activity had dispatch enabled or disabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LayoutActivity activity = AppRun.start();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // The adapter is marked enabled before the service is built on the activity.
        nfc.setEnabled(true);
        NfcService service = new NfcService(activity);
        AtomicInteger resumes = new AtomicInteger();
        // Counts resume callbacks: a pause must leave it at 0, and one resume must raise it to
        // exactly 1.
        service.addResumeListener(resumes::incrementAndGet);

        // The pause goes through the instrumentation into the activity's own onPause, so the test
        // never calls the service directly; the adapter must still see this activity disabled.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertSame(activity, nfc.getDisabledActivity());
        assertEquals(0, resumes.get());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertSame(activity, nfc.getEnabledActivity());
        assertEquals(1, resumes.get());
    }

    /** The automation calls set a text variable, and scan a code through the screen's QR emulator into its QR field. */
    @Test
    public void automationSetsAVariableAndScansThroughTheEmulator() throws Exception {
        LayoutActivity activity = AppRun.start();
        // The variable is put into StorageHandler's map under the same id the automation call is
        // given, and the same object is read back afterwards.
        Variable out = new Variable();
        out.setId("out");
        out.setDataType(DataType.TEXT);
        StorageHandler.getInstance().getVariables().put("out", out);
        activity.automationSetVariable("out", "set");
        assertEquals("set", out.getData().toString());

        // A layout named qr.xml is written into the default app's file directory so the layout
        // action can load it as @layout/qr.xml; it holds an edit field with source type qr next to
        // an emulator with id emulator.
        Files.writeString(AppStorage.INSTANCE.getAppFileDirectory(new ObrolioApp("$defaultApp")).child("qr.xml").toPath(),
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:gn=\"http://schemas.android.com/apk/res-auto\""
                        + " android:id=\"@+id/qr\"><com.obrolio.widgets.GnEditText android:id=\"@+id/code\" gn:s_sourceType=\"qr\" />"
                        + "<com.obrolio.widgets.GnQrEmulator android:id=\"@+id/emulator\" /></LinearLayout>");
        ActionHandler.getInstance().executeAction(new ActionSet("gn:act_toLayoutClick", "@layout/qr.xml"), activity.pager.getCurrentView());
        // Gives the screen switch 100 ms before the scan is fed in.
        AppRun.idle(100);
        // QR-7 enters through the emulator's id and must end up as the text of the screen's
        // GnEditText.
        activity.automationQRScan("@+id/emulator", "QR-7");
        assertEquals("QR-7", AppRun.find(activity.pager.getCurrentView(), GnEditText.class).getText());
    }

    /** An app's variables.xml is read as its session starts: a counter holding a fraction gets no value, the others load. */
    @Test
    public void aCounterVariableHoldingAFractionLeavesTheOtherVariablesLoaded() throws Exception {
        AppRun.start();
        // The current app is set to demo first, because the directory that variables.xml is
        // written to is taken from the current app.
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("demo"));
        Files.writeString(AppStorage.INSTANCE.getCurrentAppDirectory().getOutputFile("variables.xml").toPath(),
                "<variables><variable id=\"visits\" type=\"counter\">1.5</variable><variable id=\"name\" type=\"text\">Ann</variable></variables>");
        // visits holds 1.5 under type counter and name holds Ann under type text; the load must
        // keep Ann even though the fraction is rejected.
        StorageHandler.getInstance().loadVariables();
        assertEquals("Ann", StorageHandler.getInstance().getVariables().get("name").getData().toString());
        // get("visits") is not null here, or getData would throw, so the counter entry exists with
        // its value left empty.
        assertNull(StorageHandler.getInstance().getVariables().get("visits").getData());
    }
}
