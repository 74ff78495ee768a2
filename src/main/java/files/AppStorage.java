package files;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import java.io.File;
import java.util.List;

import app.diagnostics.ConnectivityUtil;
import app.resources.ResourceManager;

/**
 * Where the apps' files live. Each app ("configuration set") is unzipped into its own folder
 * under {@code <files>/apps}: layout/, control/, values[-xx]/, drawable-<density>/, settings/,
 * database/, assets/. Downloaded archives go to {@code <files>/configSets}, logs and crash
 * reports to {@code <files>/storage} (exports in storage/exports). Methods without an app argument
 * use the app currently active in ObrolioLauncherApplication.
 */
public class AppStorage {

    public static final AppStorage INSTANCE = new AppStorage();
    public static final AppStorage instance = INSTANCE;
    public static final AppStorage storage = INSTANCE;
    public static final AppStorage fileLocator = INSTANCE;
    public static final AppStorage Companion = INSTANCE;
    public static final AppFileLocator appFileLocator = AppFileLocator.instance;

    private static final String DEFAULT_APP = "$defaultApp";

    AppStorage() {
    }

    public static AppStorage fileLocator() {
        return INSTANCE;
    }

    public static AppFileLocator getAppFileLocator() {
        return appFileLocator;
    }

    public static File getExportRoot() {
        return INSTANCE.getExportDirectory();
    }

    public static File getCacheDir() {
        return ObrolioLauncherApplication.getInstance().getCacheDir();
    }

    /** The folder a support archive is packed from: the apps with their files. */
    public static File getZipSource() {
        return INSTANCE.getAppsRootFolder();
    }

    public AppStorage getFileLocator() {
        return this;
    }

    public AppStorage getLocator() {
        return this;
    }

    public AppStorage getStorage() {
        return this;
    }

    private static File filesDir() {
        return ObrolioLauncherApplication.getInstance().getFilesDir();
    }

    private static ObrolioApp currentApp() {
        return ObrolioLauncherApplication.getInstance().getObrolioApp();
    }

    // ---- the apps' folders

    public AppDirectory getAppsRootFolder() {
        return new AppDirectory(new File(filesDir(), "apps"));
    }

    public List<String> listAppNames() {
        return getAppsRootFolder().listNames();
    }

    /** The app's folder; a file asked of it is found in the sub-folder for its kind. */
    public AppDirectory getAppFolder(ObrolioApp app) {
        return new AppDirectory(new File(getAppsRootFolder(), app.getAppId()), true);
    }

    public AppDirectory getAppRoot(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory getAppRootDirectory(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory getAppDirectory(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory getAppDirectoryFor(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory getAppFiles(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory getAppLocator(ObrolioApp app) {
        return getAppFolder(app);
    }

    public AppDirectory locate(ObrolioApp app) {
        return getAppFolder(app);
    }

    /** A config set archive ("x.zip") in the config sets folder, else the folder of the app so named. */
    public AppDirectory locate(String name) {
        return name.endsWith(".zip") ? getConfigSetsFolder().child(name) : getAppFolder(new ObrolioApp(name));
    }

    /** The given app's folder, or the default app's for null. */
    public AppDirectory getGlobalFolder(ObrolioApp app) {
        return getAppFolder(app == null ? new ObrolioApp(DEFAULT_APP) : app);
    }

    // ---- the current app's folder

    public AppDirectory getAppDir() {
        return getAppFolder(currentApp());
    }

    public AppDirectory getAppDirectory() {
        return getAppDir();
    }

    public AppDirectory getCurrentAppDirectory() {
        return getAppDir();
    }

    public AppDirectory getAppFile() {
        return getAppDir();
    }

    public AppDirectory getDirectory() {
        return getAppDir();
    }

    public AppDirectory getBaseDir() {
        return getAppDir();
    }

    public AppDirectory getBaseDirectory() {
        return getAppDir();
    }

    public AppDirectory getRootDirectory() {
        return getAppDir();
    }

    public AppDirectory getCustomDirectory() {
        return getAppDir();
    }

    public AppDirectory getGlobalDirectory() {
        return getAppDir();
    }

    public AppDirectory getConfigDirectory() {
        return getAppDir();
    }

    /** A file of the current app, found by its name (see AppDirectory). */
    public AppDirectory getFile(String name) {
        return getAppDir().child(name);
    }

    public AppDirectory resolve(String name) {
        return getFile(name);
    }

    /** The text of a file of the current app, or null when it is missing. */
    public String readFile(String name) {
        return getAppDir().loadXml(name);
    }

    // ---- sub-folders of an app

    /** The current app's layouts. */
    public AppDirectory getDefaultDirectory() {
        return getAppFileDirectory(currentApp());
    }

    /** The current app's control layouts. */
    public AppDirectory getSharedDirectory() {
        return getAppDir().child("control");
    }

    public AppDirectory getAppFileDirectory(ObrolioApp app) {
        return getAppFolder(app).child("layout");
    }

    public AppDirectory getConfigDir() {
        return getAppDir().child("database");
    }

    public AppDirectory getAppSettings(ObrolioApp app) {
        return getAppFolder(app).child("settings");
    }

    public AppDirectory getAssetsDirectory() {
        return getAppDir().child("assets");
    }

    /** values/ for no language or the default language (German), else values-<language>/. */
    public AppDirectory getLocaleDirectory(ObrolioApp app, String language) {
        boolean plain = language == null || language.equals(ResourceManager.Language.GERMAN.getCode());
        return getAppFolder(app).child(plain ? "values" : "values-" + language);
    }

    public AppDirectory getDensityDirectory(ObrolioApp app, ConnectivityUtil.DensityLevel density) {
        return getAppFolder(app).child("drawable-" + density.getName());
    }

    /** The app's launcher icon, as a configuration set carries it. */
    public File getAppIconFolder(ObrolioApp app) {
        return getDensityDirectory(app, ConnectivityUtil.DensityLevel.HDPI).child("appIcon.png");
    }

    // ---- outside the apps

    public AppDirectory getConfigSetsFolder() {
        return new AppDirectory(new File(filesDir(), "configSets"));
    }

    /** Logs, crash reports and the device's own files. */
    public AppDirectory getStorageDirectory() {
        AppDirectory dir = new AppDirectory(new File(filesDir(), "storage"));
        dir.mkdirs();
        return dir;
    }

    public AppDirectory getFiles() {
        return getStorageDirectory();
    }

    public AppDirectory getExportDirectory() {
        AppDirectory dir = getStorageDirectory().child("exports");
        dir.mkdirs();
        return dir;
    }
}
