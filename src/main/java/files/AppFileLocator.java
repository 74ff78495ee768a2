package files;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import java.io.File;
import java.util.List;

/** Finds the files of the app currently active: its folder, its layouts, a file by its name. */
public class AppFileLocator {

    public static final AppFileLocator instance = new AppFileLocator();

    AppFileLocator() {
    }

    private static AppStorage storage() {
        return AppStorage.INSTANCE;
    }

    /** The given app's folder. */
    public File getAppFile(ObrolioApp app) {
        return storage().getAppFolder(app);
    }

    /** The current app's layouts folder. */
    public AppDirectory getFiles() {
        return storage().getAppFileDirectory(ObrolioLauncherApplication.getInstance().getObrolioApp());
    }

    public AppFileLocator getAppRegistry() {
        return this;
    }

    /** The current app's screens: the names of its layout files. */
    public List<String> listAppIds() {
        return getFiles().listNames();
    }

    /** A file of the current app, found by its name (see AppDirectory). */
    public AppDirectory getFile(String name) {
        return storage().getFile(name);
    }
}
