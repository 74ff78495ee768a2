package files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of the app storage. Its children are plain files of the folder, except for an app
 * folder (made by AppStorage), which places each named file in the sub-folder of the app that
 * holds files of its kind (see folderFor): "common.xml" is read from settings/,
 * "configuration.xml" from database/, a layout from layout/.
 */
public class AppDirectory extends File {

    private final boolean appFolder;

    public AppDirectory(File path) {
        this(path, false);
    }

    AppDirectory(File path, boolean appFolder) {
        super(path.getPath());
        this.appFolder = appFolder;
    }

    public AppDirectory child(String name) {
        if (appFolder) {
            String folder = folderFor(name);
            if ("layout".equals(folder) && !new File(this, "layout/" + name).exists()
                    && new File(this, "control/" + name).exists()) {
                folder = "control";
            }
            return new AppDirectory(new File(folder == null ? this : new File(this, folder), name));
        }
        return new AppDirectory(new File(this, name));
    }

    /**
     * The sub-folder of an app folder that holds the named file, as a configuration set is laid
     * out (an xml file not named here is a layout: layout/, or control/ where only that has it);
     * null for the app folder itself.
     */
    static String folderFor(String name) {
        switch (name) {
            case "common.xml":
                return "settings";
            case "configuration.xml":
            case "queries.xml":
            case "variables.xml":
            case "permissions.xml":
                return "database";
            case "strings.xml":
            case "string_constants.xml":
            case "arrays.xml":
            case "styles.xml":
            case "data.xml":
                return "values";
            default:
                return name.endsWith(".xml") ? "layout" : null;
        }
    }

    public AppDirectory getChild(String name) {
        return child(name);
    }

    public AppDirectory getFile(String name) {
        return child(name);
    }

    public AppDirectory resolve(String name) {
        return child(name);
    }

    public AppDirectory resolveFile(String name) {
        return child(name);
    }

    /** The named file, its folder created when missing, ready to be written. */
    public AppDirectory getOutputFile(String name) {
        mkdirs();
        AppDirectory file = child(name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The named file in the folder above this one, where older versions kept it. */
    public AppDirectory getFallbackFile(String name) {
        File parent = getAbsoluteFile().getParentFile();
        return new AppDirectory(new File(parent == null ? this : parent, name));
    }

    /** The text of the named file, or null when it is missing or unreadable. */
    public String loadXml(String name) {
        return FileExporter.INSTANCE.readFileContent(child(name));
    }

    public String readFile(String name) {
        return loadXml(name);
    }

    /** The names of the folder's entries, sorted; empty when the folder is missing. */
    public List<String> listNames() {
        String[] names = list();
        List<String> result = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        result.sort(null);
        return result;
    }

    public List<String> getNames() {
        return listNames();
    }
}
