/*
 * Feeds a hand-built tag intent to NfcService and waits for the result it delivers to a registered
 * listener. It checks the tag id and the content of the text record.
 */
package com.obrolio.android.nfcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.service.ServiceResult;
import app.service.ServiceResultListener;
import nfc.NfcServiceData;

@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {

    /** A tag intent as the system delivers it: its action is an equal string, not the constant itself. */
    @Test
    public void aDeliveredTagReachesTheResultListeners() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NfcService service = new NfcService(activity);
        service.setFeedbackEnabled(false);
        final List<NfcServiceData> results = new ArrayList<>();
        service.addResultListener(new ServiceResultListener() {
            @Override
            public void onServiceResult(ServiceResult result) {
                results.add((NfcServiceData) result.getData());
            }
        });

        // The action is copied into a new String, so a comparison by reference against the
        // NfcAdapter constant would fail; only a comparison by equals matches.
        Intent intent = new Intent(new String(NfcAdapter.ACTION_TAG_DISCOVERED.toCharArray()));
        // The id bytes 0x12 and 0x34 are expected back as the tag id 1234, one two-digit hex pair
        // per byte.
        intent.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x12, 0x34});
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Badge 12"))});
        service.handleIntent(intent);

        // The result comes asynchronously. The loop polls up to 100 times, sleeping 20 ms and
        // running the main looper each round, about two seconds in all, and stops once a result is
        // in.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        assertNotNull(results.get(0));
        assertEquals("1234", results.get(0).getTagId());
        assertEquals("Badge 12", results.get(0).getContent());
    }
}
