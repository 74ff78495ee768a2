package app.resources;

import android.text.TextUtils;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.ObrolioApp;

import java.io.File;
import java.util.Locale;

import app.diagnostics.ConnectivityUtil;
import files.AppStorage;
import files.FileExporter;

/**
 * The app resources the screens use: texts, string arrays, styles, drawables and layouts, read
 * from the files of the current app (or of the app given) by an AppResourceProvider, with the
 * locale, density and "$defaultApp" fallbacks it applies. Callers reach it under several names;
 * each group below means one provider method.
 */
public class ResourceManager {

    /** The languages the launcher runs in. */
    public enum LocaleCode {
        ENGLISH("en"), GERMAN("de");

        private final String code;

        LocaleCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The locale of the given language code; English for a code it doesn't know. */
        public static LocaleCode fromCode(String code) {
            for (LocaleCode locale : values()) {
                if (locale.code.equalsIgnoreCase(code)) {
                    return locale;
                }
            }
            return ENGLISH;
        }
    }

    /** The languages of an app's values folders; the unqualified values/ folder is German. */
    public enum Language {
        GERMAN("de"), ENGLISH("en");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The device's own language, used when the app follows the system locale. */
    public static final LocaleCode defaultLocale = LocaleCode.fromCode(Locale.getDefault().getLanguage());
    public static final Language DEFAULT_LANGUAGE = Language.GERMAN;
    /** The density whose folder a configuration set always carries. */
    public static final ConnectivityUtil.DensityLevel DEFAULT_DENSITY = ConnectivityUtil.DensityLevel.HDPI;

    public static final ResourceManager instance = new ResourceManager();

    private final AppResourceProvider provider = new AppResourceProvider(this);

    ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return instance;
    }

    public static ResourceManager getManager() {
        return instance;
    }

    public static ResourceManager getCurrent() {
        return instance;
    }

    private static ObrolioApp currentApp() {
        return ObrolioLauncherApplication.getInstance().getObrolioApp();
    }

    // ---- texts of the current app: "@string/id" gives the translated text, anything else itself

    public String getString(String id) {
        return provider.loadString(currentApp(), id);
    }

    public String resolve(String id) {
        return getString(id);
    }

    public String resolveString(String id) {
        return getString(id);
    }

    public String loadString(String id) {
        return getString(id);
    }

    public String translate(String id) {
        return getString(id);
    }

    public String getStringResource(String id) {
        return getString(id);
    }

    // ---- texts of the given app

    public String getString(ObrolioApp app, String id) {
        return provider.loadString(app, id);
    }

    public String resolveString(ObrolioApp app, String id) {
        return getString(app, id);
    }

    public String getAppString(ObrolioApp app, String id) {
        return getString(app, id);
    }

    public String getStringForApp(ObrolioApp app, String id) {
        return getString(app, id);
    }

    public String getLocalizedString(ObrolioApp app, String id) {
        return getString(app, id);
    }

    public String resolveAppString(ObrolioApp app, String id) {
        return getString(app, id);
    }

    public String getStringFor(ObrolioApp app, String id) {
        return getString(app, id);
    }

    // ---- string arrays: the items as written (their string ids) and their texts

    public String[] getArrayKeys(String arrayId) {
        return provider.loadStringArray(arrayId);
    }

    public String[] getResourceIds(String arrayId) {
        return getArrayKeys(arrayId);
    }

    public String[] getArrayValues(String arrayId) {
        return provider.getStringArray(arrayId);
    }

    public String[] getResourceValues(String arrayId) {
        return getArrayValues(arrayId);
    }

    // ---- layouts: the text of a layout file, or null when no app has it

    public String getLayoutXml(String name) {
        return provider.loadLayout(name);
    }

    public String getLayoutContent(String name) {
        return getLayoutXml(name);
    }

    public String readLayout(String name) {
        return getLayoutXml(name);
    }

    public String loadXml(String name) {
        return getLayoutXml(name);
    }

    public String getLayoutPath(String name) {
        return getLayoutXml(name);
    }

    public String findString(String name) {
        return getLayoutXml(name);
    }

    public String readFile(String name) {
        return getLayoutXml(name);
    }

    /** The text of the layout file getLayoutXml reads (its callers inflate it), or null when no app has it. */
    public String getAlternativeXmlPath(String name) {
        AppStorage storage = AppStorage.INSTANCE;
        ObrolioApp defaultApp = new ObrolioApp("$defaultApp");
        for (File file : new File[] {storage.getDefaultDirectory().child(name.trim()),
                storage.getSharedDirectory().child(name.trim()),
                storage.getAppRootDirectory(defaultApp).child(name.trim()),
                storage.getAppFileDirectory(defaultApp).child(name.trim())}) {
            if (file.exists()) {
                return getLayoutXml(name);
            }
        }
        return null;
    }

    public String findResourceFile(String name) {
        return getAlternativeXmlPath(name);
    }

    /**
     * Where the current app keeps the drawable ("@drawable/logo"): its file in the density
     * folder, named with the extension the file there has (or "null" when it has none yet).
     */
    public String resolveFileName(String drawableId) {
        String name = ResourceUtils.getLastSegment(drawableId);
        File dir = AppStorage.INSTANCE.getDensityDirectory(currentApp(), ConnectivityUtil.getDefaultDensity());
        return new File(dir, name + FileExporter.INSTANCE.findSuffix(dir.getPath(), name)).getAbsolutePath();
    }

    // ---- drawables

    public GnDrawable getDrawable(String id) {
        return provider.getDrawable(id);
    }

    public GnDrawable getDrawableRef(String id) {
        return getDrawable(id);
    }

    public GnDrawable loadDrawable(String id) {
        return getDrawable(id);
    }

    public GnDrawable getImage(String id) {
        return getDrawable(id);
    }

    public GnDrawable getResource(String id) {
        return getDrawable(id);
    }

    public GnDrawable getDrawableByName(String id) {
        return getDrawable(id);
    }

    public GnDrawable getDrawable(ObrolioApp app, String id) {
        return provider.loadDrawable(app, id);
    }

    public GnDrawable loadDrawable(ObrolioApp app, String id) {
        return getDrawable(app, id);
    }

    public GnDrawable getDrawableFor(ObrolioApp app, String id) {
        return getDrawable(app, id);
    }

    // ---- styles

    public GnStyle getStyle(String id) {
        return provider.getStyle(id);
    }

    public GnStyle getStyle(ObrolioApp app, String id) {
        return provider.getStyle(app, id);
    }

    // ---- text direction of the current language

    public boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(new Locale(ObrolioLauncherApplication.getLocaleCode()))
                == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isRightToLeft() {
        return isRtl();
    }
}
