/*
 * Drives device, intent, file, mail and geo actions through ActionHandler and checks what they
 * leave behind. The evidence is the activities and services recorded by Robolectric's application
 * shadow, values written to variables set up with TestVariables, files in a temporary folder,
 * queued mail, and geocoding results from a local HTTP server. setUp registers four empty text
 * variables, and tests add others as they need them. Address lookups run off the main thread and
 * post their results back, so those tests call settle before reading.
 */
package app.action;

import static app.action.TestVariables.data;
import static app.action.TestVariables.variable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.services.EmailService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.actions.DeviceSerial;
import app.backup.EmailMessage;
import app.backup.EmailRepository;
import app.diagnostics.PrefsHelper;
import app.model.ActionSet;

/** Device, file and geo actions (gn:act_callPhone, fileExists, getGeofencedRows, geocode, …) run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorDeviceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LayoutActivity activity;
    private View view;

    @Before
    public void setUp() throws Exception {
        activity = AppRun.start();
        view = new View(activity);
        // The variables live in shared storage; resetting them to empty text gives every test
        // blank targets.
        for (String name : new String[] {"out", "phone", "path", "other"}) {
            variable(name, DataType.TEXT, new DtText(""));
        }
    }



    private boolean run(String type, String value) {
        ActionHandler.getInstance().executeAction(new ActionSet(type, value), view);
        return ActionHandler.getInstance().lastResult;
    }

    /** Gives the address service's thread its time, then runs what it posted to the main looper. */
    private static void settle() throws InterruptedException {
        AppRun.idle(1000);
        AppRun.idle(10);
    }

    private Intent nextActivity() {
        // Robolectric removes the intent it returns from its queue, so each call yields the next
        // activity that was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void phoneMailAndSettingsActionsStartTheirApps() {
        variable("phone", DataType.TEXT, new DtText("+43 316 123"));
        // Without the CALL_PHONE permission the action opens the dialer. The number is URL-encoded
        // into the tel: URI, with "+" as %2B and each space as %20.
        run("gn:act_callPhone", "@variable/phone");
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B43%20316%20123", dial.getData().toString());

        // Once the permission is granted, the same action places the call directly.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        run("gn:act_callPhone", "@variable/phone");
        assertEquals(Intent.ACTION_CALL, nextActivity().getAction());

        // Recipients are split on ";" and trimmed. Only the first two commas separate parameters,
        // so the body keeps its own comma.
        run("gn:act_sendEmailIntent", "ann@x.org; bob@x.org,Hello,Dear Bob, see you");
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"ann@x.org", "bob@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dear Bob, see you", mail.getStringExtra(Intent.EXTRA_TEXT));

        run("gn:act_showAndroidSetting", "wifi");
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        // The coordinates go into the geo: URI both as the position and as the query.
        run("gn:act_openGPSWithExternalApp", "47.07,15.43");
        assertEquals("geo:47.07,15.43?q=47.07,15.43", nextActivity().getData().toString());
    }

    @Test
    public void deviceAndUserFactsAreWrittenToTheirTargets() {
        // The Robolectric battery shadow reports a capacity of 57, and the action writes it as
        // text.
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        run("gn:act_getAndroidBatteryLevel", "@variable/out");
        assertEquals("57", data("out").toString());

        DeviceSerial.setSerial("273000000000042");
        run("gn:act_serialToTarget", "@variable/out");
        assertEquals("273000000000042", data("out").toString());

        // The setting is looked up by its key and copied into the target variable.
        PrefsHelper.putDefaultString("PREF_KEY_NOMINATIM", "http://127.0.0.1:1/");
        run("gn:act_getLauncherSetting", "PREF_KEY_NOMINATIM,@variable/out");
        assertEquals("http://127.0.0.1:1/", data("out").toString());

        activity.setLoginData(new LoginData("ann", "", "04A1B2"));
        run("gn:act_isNFCLogin", "@variable/out");
        assertEquals("true", data("out").toString());
    }

    @Test
    public void fileConditionsAndFileInfo() throws Exception {
        File a = temp.newFile("a.txt");
        File b = temp.newFile("b.txt");
        // Both files hold the same text, so the identity check compares contents rather than
        // names; changing b below makes it fail.
        Files.writeString(a.toPath(), "same");
        Files.writeString(b.toPath(), "same");
        variable("path", DataType.TEXT, new DtText(a.getPath()));
        variable("other", DataType.TEXT, new DtText(b.getPath()));

        assertTrue(run("gn:act_fileExists", "@variable/path"));
        // A parameter can also be a literal path instead of a variable reference.
        assertFalse(run("gn:act_fileExists", new File(temp.getRoot(), "none.txt").getPath()));
        assertTrue(run("gn:act_isIdenticalFile", "@variable/path,@variable/other"));
        Files.writeString(b.toPath(), "else");
        assertFalse(run("gn:act_isIdenticalFile", "@variable/path,@variable/other"));

        // The target starts with no data, and the action fills it with one row. Files.writeString
        // uses UTF-8, so "same" is 4 bytes, which is the size expected below.
        variable("info", DataType.ROWS, null);
        assertTrue(run("gn:act_storeFileInfo", "@variable/path,@variable/info"));
        DtRow info = ((DtRows) data("info")).getRows().get(0);
        assertEquals("a.txt", info.get("filename").toString());
        assertEquals("4", info.get("size").toString());
    }

    @Test
    public void loadedMediaFileIsRenamedKeepingItsExtension() throws Exception {
        File photo = temp.newFile("IMG_1.jpg");
        variable("photos", DataType.PICTURES, null);
        // loadMedia adds the file to the picture list; the rename gives it the new base name,
        // keeps the ".jpg" extension and moves it within the same folder, so the old name no
        // longer exists.
        run("gn:act_loadMedia", "@variable/photos," + photo.getPath());
        run("gn:act_renameMediaFile", "@variable/photos,meter_7");

        DtMedia media = (DtMedia) data("photos");
        File renamed = new File(temp.getRoot(), "meter_7.jpg");
        assertEquals(renamed.getPath(), media.getMediaAddress().get(0).getMediaAddress());
        assertTrue(media.getMediaAddress().get(0).isFileRenamed());
        assertTrue(renamed.isFile());
        assertFalse(photo.exists());
    }

    @Test
    public void mailIsQueuedAndTheMailServiceStarted() {
        // Recipients separated by ";" are queued joined with ",". The body keeps its comma, and
        // the action starts EmailService to send the queue.
        run("gn:act_sendEmail", "ann@x.org;bob@x.org,Report,Counter 7, read today");

        // The pending mails are copied into a list so they can be counted and indexed.
        List<EmailMessage> queued = new java.util.ArrayList<>(EmailRepository.getPendingEmails());
        assertEquals(1, queued.size());
        assertEquals("ann@x.org,bob@x.org", queued.get(0).getTo());
        assertEquals("Counter 7, read today", queued.get(0).getBody());
        assertEquals(EmailService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void geofencedRowsAreThoseWhosePolygonHoldsThePosition() {
        DtRows zones = new DtRows();
        // Each polygon lists longitude before latitude, so "15.3 47.0" is longitude 15.3, latitude
        // 47.0. The position (lon 15.43, lat 47.07) lies inside the first box (15.3–15.5,
        // 47.0–47.1) and the third (14.0–16.2, 46.6–47.8), but not the second (16.2–16.5), and the
        // result keeps the rows' order.
        zones.addRow(zone("Graz", "POLYGON((15.3 47.0,15.5 47.0,15.5 47.1,15.3 47.1))"));
        zones.addRow(zone("Wien", "POLYGON((16.2 48.1,16.5 48.1,16.5 48.3,16.2 48.3))"));
        zones.addRow(zone("Styria", "POLYGON((14.0 46.6,16.2 46.6,16.2 47.8,14.0 47.8))"));
        variable("zones", DataType.ROWS, zones);
        variable("inside", DataType.ROWS, null);
        DtGps position = new DtGps();
        position.setLatitude(47.07);
        position.setLongitude(15.43);
        variable("pos", DataType.GPS, position);

        run("gn:act_getGeofencedRows", "@variable/zones,@variable/pos,area,@variable/inside");
        List<DtRow> inside = ((DtRows) data("inside")).getRows();
        assertEquals(2, inside.size());
        assertEquals("Graz", inside.get(0).get("name").toString());
        assertEquals("Styria", inside.get(1).get("name").toString());

        // The position can be given as a literal "lat:lon". 48.2:16.37 falls within the second box
        // (lat 48.1–48.3, lon 16.2–16.5), and that zone's name field is written to the target.
        run("gn:act_getGeofence", "@variable/zones,48.2:16.37,area,name,@variable/out");
        assertEquals("Wien", data("out").toString());
    }

    @Test
    public void aZoneAcrossLongitudeZeroOrOneEightyHoldsThePositionInIt() {
        DtRows zones = new DtRows();
        // The first ring crosses longitude 0, from -0.5 to 0.3. The second goes from 170 to -170,
        // so it spans 20 degrees across 180 rather than 340 degrees the other way, and longitude
        // 175 at latitude -15 lies inside it.
        zones.addRow(zone("London", "POLYGON((-0.5 51.3,0.3 51.3,0.3 51.7,-0.5 51.7))"));
        zones.addRow(zone("Fiji", "POLYGON((170 -20,-170 -20,-170 -10,170 -10))"));
        variable("zones", DataType.ROWS, zones);
        DtGps position = new DtGps();
        position.setLatitude(51.5);
        position.setLongitude(0.1);
        variable("pos", DataType.GPS, position);

        run("gn:act_getGeofence", "@variable/zones,@variable/pos,area,name,@variable/out");
        assertEquals("London", data("out").toString());

        position.setLatitude(-15);
        position.setLongitude(175);
        run("gn:act_getGeofence", "@variable/zones,@variable/pos,area,name,@variable/out");
        assertEquals("Fiji", data("out").toString());
    }

    private static DtRow zone(String name, String polygon) {
        DtRow row = new DtRow();
        row.put("name", new DtText(name));
        row.put("area", new DtText(polygon));
        return row;
    }

    @Test
    public void geocodingFindsAPlaceOfTheStandInServer() throws Exception {
        // The servers AppRun starts for this test are closed when the try block ends. The
        // address-service URL is set to the serial-service URL from that same setup.
        try (AutoCloseable standIns = AppRun.standIns(temp.newFolder())) {
            PrefsHelper.putDefaultString("PREF_KEY_NOMINATIM", PrefsHelper.getDefaultString("PREF_KEY_SERIAL_SERVICE", ""));
            variable("pos", DataType.GPS, null);
            run("gn:act_geocode", "Marienplatz 8 München,@variable/pos");
            settle();
            // The longitude is compared within 1e-9, so a small rounding error in parsing still
            // passes.
            assertEquals(11.57549, ((DtGps) data("pos")).getLongitude(), 1e-9);
        }
    }

    @Test
    public void addressServiceFindsPlacesAndAddresses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the service
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getQuery returns the decoded query, so the space in the searched text is matched as
            // written.
            String query = exchange.getRequestURI().getQuery();
            // /search returns one place only for the first searched text and an empty array
            // otherwise. Any other path is a reverse lookup, which answers with a display name and
            // a city only for the coordinates in eight-decimal form.
            String answer = exchange.getRequestURI().getPath().equals("/search")
                    ? (query.contains("q=Hauptplatz 1") ? "[{\"lat\":\"47.0707\",\"lon\":\"15.4386\"}]" : "[]")
                    : query.contains("lat=47.07070000&lon=15.43860000")
                    ? "{\"display_name\":\"Hauptplatz 1, Graz\",\"address\":{\"city\":\"Graz\"}}" : "{}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, which is known before writing, so no
            // chunked encoding is used.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PrefsHelper.putDefaultString("PREF_KEY_NOMINATIM", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The view's tag map holds its event scripts: a successful geocode runs the found
            // script and a failed one runs the not-found script. The keys are written here exactly
            // as the actions look them up.
            HashMap<String, String> tag = new HashMap<>();
            tag.put("gn:act_setOnGeocodeFound", "[gn:act_setVariable]|[@variable/other,found]");
            tag.put("gn:act_setOnGeoCodeNotFound", "[gn:act_setVariable]|[@variable/other,missing]");
            view.setTag(tag);
            variable("pos", DataType.GPS, null);

            run("gn:act_geocode", "Hauptplatz 1,@variable/pos");
            settle();
            assertEquals("found", data("other").toString());
            assertEquals(15.4386, ((DtGps) data("pos")).getLongitude(), 1e-9);

            // With no field name, the lookup writes the display name; with "city", it writes that
            // field of the address.
            run("gn:act_getNominatimData", "@variable/pos,@variable/out");
            run("gn:act_getNominatimData", "@variable/pos,@variable/path,city");
            settle();
            assertEquals("Hauptplatz 1, Graz", data("out").toString());
            assertEquals("Graz", data("path").toString());

            // The search for this text gets an empty array, so the not-found script overwrites
            // "other".
            run("gn:act_geocode", "Nowhere 9,@variable/pos");
            settle();
            assertEquals("missing", data("other").toString());
        } finally {
            // Stopping with a delay of 0 closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
