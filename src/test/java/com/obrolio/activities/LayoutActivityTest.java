package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.AppRun;
import com.obrolio.android.nfcservice.NfcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LayoutActivityTest {

    /** A service built on the activity hears its pause and resume: NFC dispatch is switched off and on. */
    @Test
    public void servicesOfTheActivityArePausedAndResumedWithIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LayoutActivity activity = AppRun.start();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfc.setEnabled(true);
        NfcService service = new NfcService(activity);
        AtomicInteger resumes = new AtomicInteger();
        service.addResumeListener(resumes::incrementAndGet);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertSame(activity, nfc.getDisabledActivity());
        assertEquals(0, resumes.get());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertSame(activity, nfc.getEnabledActivity());
        assertEquals(1, resumes.get());
    }
}
