/*
 * Tests drive the radio-sourced GnEditText fields of an inflated screen. Wi-Fi scan broadcasts
 * fill the "wifi" field and fire its gn:act_setOnWiFi action, and stop/startFingerprint switch
 * that on and off. query*Fingerprint compares a field's reading with the "fp" column of "places"
 * and keeps the nearest place. NFC tags reach fields through a started service with a listener, or
 * through fields sourced from nfc. setUp turns on the NFC system feature before starting the
 * activity, inflates and sets up the fields, and declares out, found and places. The shadow keeps
 * scan requests from answering themselves, so results arrive only through scan().
 */
package app.action;

import static app.action.TestVariables.data;
import static app.action.TestVariables.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import app.actions.WidgetDataChangeRegistry;
import app.model.ActionSet;

/** Radio fields: their scans fire gn:act_setOnWiFi/…, start/stopFingerprint switch scanning, query*Fingerprint finds the nearest place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpressionEvaluatorSensorsTest.ScanOnCallWifiManager.class)
public class ExpressionEvaluatorSensorsTest {

    /** Robolectric's Wi-Fi answers each scan request at once, so a scanner that asks again on each answer never lets go; here scans come when scan() says. */
    @Implements(WifiManager.class)
    public static class ScanOnCallWifiManager extends ShadowWifiManager {
        /**
         * Returning true reports each scan request as accepted, while no result is delivered.
         */
        @Implementation
        @Override
        protected boolean startScan() {
            return true;
        }
    }

    private LayoutActivity activity;
    private ViewGroup screen;

    @Before
    public void setUp() throws Exception {
        // Set before the activity starts. NfcAdapter.getDefaultAdapter, which the NFC tests use,
        // needs this feature to be present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = AppRun.start();
        // Both fields read "fp", the column name used in places. The wifi field copies its own
        // text into out on each scan, and the cell field, sourced from input, writes "tag read"
        // when an NFC tag is read.
        screen = (ViewGroup) new LayoutXmlInflater(activity).inflateLayout("radio.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/radio\">"
                        + "<com.obrolio.widgets.GnEditText android:id=\"@+id/wifi\" gn:s_sourceType=\"wifi\" gn:data_field=\"fp\""
                        + " gn:act_setOnWiFi=\"[gn:act_setVariable]|[@variable/out,@+id/wifi]\" />"
                        + "<com.obrolio.widgets.GnEditText android:id=\"@+id/cell\" gn:s_sourceType=\"input\" gn:data_field=\"fp\""
                        + " gn:act_setOnNfc=\"[gn:act_setVariable]|[@variable/out,tag read]\" />"
                        + "</LinearLayout>");
        // Runs on the inflated screen before any scan or tag is sent.
        ActionHandler.getInstance().setupWidgets(screen);
        variable("out", DataType.TEXT, new DtText(""));
        variable("found", DataType.ROWS, new DtRows());
        DtRows places = new DtRows();
        // Office holds Wi-Fi entries aa:01 at -50 and aa:02 at -70, plus a line of the same shape
        // the cell field is later given. Lab holds aa:03 and the line "2002;17;-60".
        places.addRow(place("office", "aa:01;Office;-50\naa:02;Hall;-70\n2001;17;-80"));
        places.addRow(place("lab", "aa:03;Lab;-55\n2002;17;-60"));
        variable("places", DataType.ROWS, places);
    }

    private static DtRow place(String name, String fingerprint) {
        DtRow row = new DtRow();
        row.put("name", new DtText(name));
        row.put("fp", new DtText(fingerprint));
        return row;
    }



    /**
     * findView takes the same "@+id/" form that the scripts use.
     */
    private GnEditText field(String id) {
        return (GnEditText) ExpressionEvaluator.findView(screen, "@+id/" + id);
    }

    /**
     * lastResult is read right after the action runs and serves as its success flag in the
     * assertions.
     */
    private boolean run(String type, String value, View view) {
        ActionHandler.getInstance().executeAction(new ActionSet(type, value), view);
        return ActionHandler.getInstance().lastResult;
    }

    private ShadowWifiManager wifi() {
        return shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /** The device hears these access points ("bssid:level"), and says its scan is done. */
    private void scan(String... accessPoints) {
        List<ScanResult> results = new ArrayList<>();
        for (String accessPoint : accessPoints) {
            ScanResult result = new ScanResult();
            result.SSID = "net";
            // "aa:01:-52" splits at each colon, so the BSSID keeps the first two parts ("aa:01")
            // and the third gives the level (-52). Every SSID is "net".
            result.BSSID = accessPoint.split(":")[0] + ":" + accessPoint.split(":")[1];
            result.level = Integer.parseInt(accessPoint.split(":")[2]);
            results.add(result);
        }
        wifi().setScanResults(results);
        // Idling the main looper after the broadcast lets its receiver run before the test reads
        // any field or variable.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void aWifiScanRunsTheFieldsSetOnWiFiActionsUntilFingerprintingStops() {
        scan("aa:01:-52", "aa:02:-69");
        // Each access point becomes an "ssid;bssid;level" line, and out holds the lines without a
        // trailing newline.
        assertEquals("net;aa:01;-52\nnet;aa:02;-69", data("out").toString());

        run("gn:act_stopFingerprint", "@+id/wifi", screen);
        // After stopping, the scan of aa:03 is not taken in: the field keeps the earlier two
        // lines, shown here with a trailing newline.
        scan("aa:03:-40");
        assertEquals("net;aa:01;-52\nnet;aa:02;-69\n", field("wifi").getText());

        run("gn:act_startFingerprint", "@+id/wifi", screen);
        // After restarting, the next scan reaches out again and replaces its text.
        scan("aa:03:-40");
        assertEquals("net;aa:03;-40", data("out").toString());
    }

    @Test
    public void queryFingerprintKeepsTheNearestPlaceAndFailsWhenNoneIsHeard() {
        scan("aa:01:-52", "aa:02:-69");
        // aa:01 at -52 and aa:02 at -69 lie nearest office's -50 and -70, so found gets that one
        // row while places keeps both rows.
        assertTrue(run("gn:act_queryWiFiFingerprint", "@+id/wifi,@variable/places,@variable/found", screen));
        DtRows found = (DtRows) data("found");
        assertEquals(1, found.getRows().size());
        assertEquals("office", found.getRows().get(0).get("name").toString());
        assertEquals(2, ((DtRows) data("places")).getRows().size());

        scan("bb:09:-40");
        // No place knows bb:09, so the query fails and empties found instead of keeping office.
        assertFalse(run("gn:act_queryWiFiFingerprint", "@+id/wifi,@variable/places,@variable/found", screen));
        assertTrue(((DtRows) data("found")).getRows().isEmpty());

        // Text set straight into the field. "2002;17;-62" lies nearest lab's "2002;17;-60".
        field("cell").getEditText().setText("2002;17;-62\n");
        assertTrue(run("gn:act_queryGSMFingerprint", "@+id/cell,@variable/places,@variable/found", screen));
        assertEquals("lab", ((DtRows) data("found")).getRows().get(0).get("name").toString());
    }

    @Test
    public void aListenerOfAnEmbeddedNfcReaderGetsTheTagsContent() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // Starts the NFC service with the embedded reader, then makes the cell field a listener of
        // it.
        run("gn:act_service", "nfc,start;sourceType=embedded", screen);
        run("gn:act_addServiceListener", "nfc,@+id/cell", screen);

        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x12, 0x34});
        // The tag carries both an id and an NDEF text record, so the assertion shows which of the
        // two a listener receives.
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Badge 12"))});
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tag);
        // Polls up to 50 times, idling between tries, because the tag's content reaches the field
        // after some delay.
        for (int i = 0; i < 50 && field("cell").getText().isEmpty(); i++) {
            AppRun.idle(20);
        }
        // A listener gets the NDEF text, not the tag id.
        assertEquals("Badge 12", field("cell").getText());
    }

    /** A progress message given before the reader starts is left out, and the start still runs. */
    @Test
    public void anNfcProgressMessageBeforeTheStartIsLeftOut() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // Clearing the map first means any NFC entry found afterwards comes from this start.
        WidgetDataChangeRegistry.getInstance().setDataMap(null);
        run("gn:act_service", "nfc,progressDialog=@string/$nfcServiceCancel;start", screen);

        assertTrue(WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC) != null);
    }

    @Test
    public void aScannedTagReachesEachNfcFieldOfAScreen() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // These two fields are sourced from nfc directly, with no listener.
        ViewGroup badges = (ViewGroup) new LayoutXmlInflater(activity).inflateLayout("badges.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/badges\">"
                        + "<com.obrolio.widgets.GnEditText android:id=\"@+id/in\" gn:s_sourceType=\"nfc\" />"
                        + "<com.obrolio.widgets.GnEditText android:id=\"@+id/out\" gn:s_sourceType=\"nfc\" />"
                        + "</LinearLayout>");
        ActionHandler.getInstance().setupWidgets(badges);

        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x12, 0x34});
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Badge 12"))});
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tag);
        // Waits on the second field, so both have had their chance to be filled.
        for (int i = 0; i < 50 && ((GnEditText) ExpressionEvaluator.findView(badges, "@+id/out")).getText().isEmpty(); i++) {
            AppRun.idle(20);
        }
        // Such fields get the tag id as hex: the bytes 0x12, 0x34 read "1234", while the NDEF text
        // is ignored.
        assertEquals("1234", ((GnEditText) ExpressionEvaluator.findView(badges, "@+id/in")).getText());
        assertEquals("1234", ((GnEditText) ExpressionEvaluator.findView(badges, "@+id/out")).getText());
    }

    @Test
    public void aTagReadRunsTheFieldsSetOnNfcActions() {
        // Runs the field's tag-read event with a tag value, which fires the field's own
        // gn:act_setOnNfc script.
        run("gn:act_setOnNfc", "04A1", field("cell"));
        assertEquals("tag read", data("out").toString());
    }
}
