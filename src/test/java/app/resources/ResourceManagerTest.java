/*
 * Deploys the bundled default launcher app, builds a small "shop" configuration set as a zip,
 * deploys it too, and then reads strings, arrays, styles and drawables through ResourceManager and
 * AttributeApplier, as screens read them. deployApps first clears ResourceCache so values cached
 * by another test do not carry over. It then makes shop the current app, so lookups try shop first
 * and fall back to the launcher app. The class runs at xhdpi density, which decides which drawable
 * folder wins. One test scans the main source tree for launcher string keys and fails with a list
 * of every key that has no text.
 */
package app.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.AttributeApplier;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.diagnostics.ComparisonHelper.ComparatorType;
import files.AppStorage;

/** Resources of a deployed configuration set, read as the screens read them (J24). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ResourceManagerTest {

    /**
     * The XML header and opening resources tag. Each file below appends its own entries and the
     * closing tag.
     */
    private static final String RES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";

    /**
     * The manager is shared, so every test reads through the same instance that deployApps'
     * deployments feed.
     */
    private final ResourceManager resources = ResourceManager.getInstance();

    @Before
    public void deployApps() throws Exception {
        ResourceCache.getInstance().clear();
        ConfigurationSetHandler.deployFromAssets("$defaultApp", false);
        // The archive is written straight into the config sets folder, where deployArchive takes
        // it from.
        File zip = AppStorage.INSTANCE.getConfigSetsFolder().getOutputFile("shop.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            text(out, "settings/common.xml", RES + "<string name=\"app_version\">1.0</string>\n</resources>");
            text(out, "values/strings.xml", RES + "<string name=\"greeting\">Willkommen</string>\n</resources>");
            // The English greeting refers to @string/appName, which shop does not define, so the
            // launcher app must supply it.
            text(out, "values-en/strings.xml", RES + "<string name=\"greeting\">Welcome to @string/appName</string>\n"
                    + "<string name=\"red\">Red</string>\n</resources>");
            // The first array item is a reference to @string/red, and the second is literal text.
            text(out, "values-en/arrays.xml", RES + "<string-array name=\"colors\">\n<item>@string/red</item>\n"
                    + "<item>Blue</item>\n</string-array>\n</resources>");
            // Title names Base as its parent and defines textColor again, so Title's red must win
            // over Base's black.
            text(out, "values/styles.xml", RES + "<style name=\"Title\" parent=\"Base\">\n"
                    + "<item name=\"android:textSize\">20sp</item>\n<item name=\"android:textColor\">#FF0000</item>\n</style>\n"
                    + "<style name=\"Base\">\n<item name=\"android:textColor\">#000000</item>\n"
                    + "<item name=\"android:padding\">4dp</item>\n</style>\n</resources>");
            // mdpi has a 2-pixel logo and xhdpi a 4-pixel one. badge exists only in hdpi, at 3
            // pixels. The widths reveal which folder a drawable came from.
            png(out, "drawable-mdpi/logo.png", 2);
            png(out, "drawable-xhdpi/logo.png", 4);
            png(out, "drawable-hdpi/badge.png", 3);
        }
        ConfigurationSetHandler.deployArchive(zip, "shop", false, false);
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp("shop"));
    }

    /** An archive that can't be unzipped is kept for another try. */
    @Test
    public void anUnreadableArchiveIsKept() throws Exception {
        File zip = AppStorage.INSTANCE.getConfigSetsFolder().getOutputFile("broken.zip");
        Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        ConfigurationSetHandler.deployArchive(zip, "broken", false, true);
        // Polls up to 20 times at 50 ms, about one second in all, and stops early if the archive
        // disappears.
        for (int i = 0; i < 20 && zip.exists(); i++) {
            Thread.sleep(50);
        }

        assertTrue(zip.exists());
    }

    @Test
    public void stringsFollowTheLocaleAndFallBackToTheLauncherApp() {
        ObrolioLauncherApplication.setLocale("en");
        // "@string/appName" inside the shop text resolves through the launcher app.
        assertEquals("Welcome to Obrolio", resources.getString("@string/greeting"));
        // This key exists only in the launcher app, so the lookup falls back to it.
        assertEquals("Error", resources.getString("@string/$msgBoxErrorTitle"));
        // An unknown key comes back unchanged. The source-scan test relies on this to spot missing
        // texts.
        assertEquals("@string/nowhere", resources.getString("@string/nowhere"));

        ObrolioLauncherApplication.setLocale("de");
        // Shop has no values-de folder, so German reads the default values folder.
        assertEquals("Willkommen", resources.getString("@string/greeting"));
    }

    /** Each "@string/$…" key in src/main/java (Kotlin: "@string/\\$…"), and the comparator names, has a launcher text. */
    @Test
    public void everyLauncherKeyTheCodeNamesHasAText() throws Exception {
        ObrolioLauncherApplication.setLocale("en");
        // Matches "@string/", an optional backslash for Kotlin's escaped "$", and captures "$"
        // plus the word characters. The lookahead skips a key followed by a closing quote and "+",
        // or by "...", because such a key is only a prefix built up by concatenation. The
        // possessive "\w++" stops backtracking to a shorter word that would get past the
        // lookahead. For example, "@string/$msgBoxErrorTitle" captures "$msgBoxErrorTitle".
        Pattern key = Pattern.compile("@string/\\\\?(\\$\\w++)(?!\"\\s*\\+|\\.\\.\\.)");
        TreeSet<String> unresolved = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast turns the stream's iterator method into an Iterable so a for-each loop can
            // walk the files.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher m = key.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    String id = "@string/" + m.group(1);
                    // A key counts as unresolved when the manager hands it back unchanged.
                    if (resources.getString(id).equals(id)) unresolved.add(id);
                }
            }
        }
        // Comparator names are checked as well, since their keys come from ComparatorType.toName
        // rather than from a string in the source.
        for (ComparatorType type : ComparatorType.values()) {
            String id = ComparatorType.toName(type);
            if (resources.getString(id).equals(id)) unresolved.add(id);
        }
        // The TreeSet keeps the failure message sorted.
        assertTrue("no text for " + unresolved, unresolved.isEmpty());
    }

    @Test
    public void arrayGivesItsItemsAndTheirTexts() {
        ObrolioLauncherApplication.setLocale("en");
        // The keys keep the "@string/red" reference, while the values resolve it to "Red".
        assertArrayEquals(new String[] {"@string/red", "Blue"}, resources.getArrayKeys("@array/colors"));
        assertArrayEquals(new String[] {"Red", "Blue"}, resources.getArrayValues("@array/colors"));
    }

    @Test
    public void styleTakesWhatItsParentAddsAndTheElementKeepsItsOwn() {
        Map<String, String> own = new HashMap<>();
        own.put("android:textSize", "12sp");
        // The element's own textSize of 12sp beats Title's 20sp. The result holds only what the
        // style chain adds: textColor from Title, which overrides Base, and padding from Base.
        HashMap merged = AttributeApplier.collectStyleAttributes("shop", new TextView(RuntimeEnvironment.getApplication()),
                "shop", new HashMap(), new HashMap(own), resources.getStyle("@style/Title"), false);

        Map<String, String> expected = new HashMap<>();
        expected.put("android:textColor", "#FF0000");
        expected.put("android:padding", "4dp");
        assertEquals(expected, merged);
    }

    @Test
    public void drawableComesFromTheScreenDensityElseFromAnotherDensity() {
        // StorageHandler is created with the application context before drawables are read.
        StorageHandler.getInstanceWithContext(RuntimeEnvironment.getApplication());
        // On the xhdpi screen, the 4-pixel xhdpi logo is picked over the 2-pixel mdpi one.
        assertEquals(4, ((BitmapDrawable) resources.getDrawable("@drawable/logo").getDrawable()).getBitmap().getWidth());
        // badge exists only in hdpi. It is still found and keeps its 3-pixel width.
        assertEquals(3, ((BitmapDrawable) resources.getDrawable("@drawable/badge").getDrawable()).getBitmap().getWidth());
    }

    private static void text(ZipOutputStream out, String name, String content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        // Closing the entry finishes it before the next putNextEntry or the close of the zip.
        out.closeEntry();
    }

    private static void png(ZipOutputStream out, String name, int size) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        // ImageIO writes a transparent PNG, size by size pixels, straight into the open zip entry.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        out.closeEntry();
    }
}
