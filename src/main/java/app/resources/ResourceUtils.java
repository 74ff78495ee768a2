package app.resources;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import app.diagnostics.ConnectivityUtil;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;

import files.AppDirectory;
import files.AppStorage;

public abstract class ResourceUtils {
    // handy constants for frequently used type prefixes
    public static String STRING_PREFIX = "@string/";
    public static String ARRAY_PREFIX = "@array/";
    public static String DRAWABLE_PREFIX = "@drawable/";
    public static String ID_PREFIX = "@+id/";
    public static String LAYOUT_PREFIX = "@layout/";
    public static String ASSETS_PREFIX = "@assets/";
    public static String STYLE_PREFIX = "@style/";
    public static String VIEW_PREFIX = "@view/";
    public static String VARIABLE_PREFIX = "@variable/";
    public static String EXTERNAL_TABLE_PREFIX = "@externalTable/";

    /**
     * Example: would return "bsc" for "@style/bsc/s_LightBlue.text"
     *
     * @param slashedValue
     * @return the segment between the first and the last slash, or null if there is only one slash
     */
    public static String getInnerSegment(String slashedValue) {
        // Without any slash, both indexes are -1 and the result is null. "@style/a/b/c" gives
        // "a/b".
        int first = slashedValue.indexOf("/");
        int last = slashedValue.lastIndexOf("/");

        if (last != first) {
            return slashedValue.substring(first + 1, last);
        } else {
            // ok, so it wasn't a qualified style name. there is only one segment.
            return null;
        }
    }

    public static String getArraysFilePath(String appId, ValuesFolder type) {
        // Returns null when arrays.xml is absent from the chosen directory.
        String subDir = null, currLang = ObrolioLauncherApplication.getLocaleCode();

        // use the subDir only if current language is not German
        // the default (non-qualifier) directory is in German
        if (!currLang.equals(ResourceManager.Language.GERMAN.getCode())) {
            subDir = currLang;
        }

        // this will return the arrays.xml contained in the locale directory
        switch (type) {
            // "values-xx" -> locale directory
            case VALUES_XX: {
                File arrayFile = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), subDir).child
                    ("arrays.xml");
                if (arrayFile.exists()) {
                    return arrayFile.getAbsolutePath();
                }
                break;
            }
            // "values" -> default directory
            case VALUES: {
                // VALUES uses the DEFAULT_LANGUAGE code as subdirectory, unlike getStylesFilePath,
                // which passes null.
                File arrayFile = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId),
                    ResourceManager.DEFAULT_LANGUAGE.getCode()).child("arrays.xml");
                if (arrayFile.exists()) {
                    return arrayFile.getAbsolutePath();
                }
                break;
            }
        }
        return null;
    }


    /**
     * Returns the path to the requested drawable in the density directory of the application.
     *
     * @param appId      of the application
     * @param drawableId is the identifier of the requested resource "@drawable/noprofile"
     * @return the absolute path to the drawable found, or null
     */
    public static String getDrawablePath(String appId, String drawableId) {
        // The density comes from the value stored in StorageHandler, through getCurrentDensity.
        // The file name is the last segment plus whatever findMatchingFileName returns for it.
        // When nothing matches, Java concatenation appends "null", and that file will not exist.
        AppDirectory dir = AppStorage.instance.getDensityDirectory(
            new ObrolioApp(appId), getCurrentDensity(StorageHandler.getInstance().errorMessage));

        File iconFile = dir.child((getLastSegment(drawableId) + findMatchingFileName(dir.getPath(), getLastSegment(drawableId))));
        if (iconFile.exists()) {
            return iconFile.getAbsolutePath();
        } else {
            /**
             * image has not been found, trying again with 'hdpi' if no density is stored
             */
            dir = AppStorage.instance.getDensityDirectory(
                new ObrolioApp(appId),
                StorageHandler.getInstance().errorMessage == null ? ConnectivityUtil.DensityLevel.HDPI : getCurrentDensity(StorageHandler.getInstance().errorMessage));
            iconFile = dir.child((getLastSegment(drawableId) + findMatchingFileName(dir.getPath(), getLastSegment(drawableId))));
            if (iconFile.exists()) {
                return iconFile.getAbsolutePath();
            } else {
                // try all drawable folders until one works
                for (String drawableName : AppStorage.instance.getAppLocator(new ObrolioApp(appId)).listNames()) {
                    if (drawableName.startsWith("drawable")) {
                        dir = AppStorage.instance.getAppLocator(new ObrolioApp(appId)).child(drawableName);
                        iconFile = dir.child((getLastSegment(drawableId) + findMatchingFileName(dir.getPath(), getLastSegment(drawableId))));
                        if (iconFile.exists()) {
                            return iconFile.getAbsolutePath();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Names of the direct entries only. Gives an empty list when listFiles returns null, for
     * example for a missing directory.
     */
    private static ArrayList listFileNames (String path) {
        ArrayList arrayReturn = new ArrayList();
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i<files.length; i++) {
                arrayReturn.add(files[i].getName());
            }
        }
        return arrayReturn;
    }

    /**
     * Example: would return "bsc" for "@style/bsc/s_LightBlue.text"
     *
     * @param value
     * @return the app id contained in the value, or the id of the current app
     */
    public static String extractAppId(String value) {
        // styles support having an appId, check to make sure the requested id has one
        if (StringUtils.countMatches(value, "/") != 2) {
            return ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        } else {
            int first = value.indexOf("/");
            int last = value.lastIndexOf("/");

            return value.substring(first + 1, last);
        }
    }

    /**
     * Example: would return "@style/s_LightBlue.text" for "@style/bsc/s_LightBlue.text"
     *
     * @param value
     * @return the value without the segment between the first and the last slash
     */
    public static String stripQualifier(String value) {
        // The slash at j is kept: "@style" + "/s_LightBlue.text". Values with one slash or none
        // come back unchanged.
        int i = value.indexOf("/");
        int j = value.lastIndexOf("/");

        if (i != j) {
            return value.substring(0, i) + value.substring(j, value.length());
        }

        return value;
    }

    // returns the last segment of the given string (everything after last '/')
    public static String getLastSegment(String value) {
        String id = null;
        // Gives null when there is no slash, and "" when the value ends with one. The value must
        // not be null.
        int position = value.lastIndexOf("/");
        if (position != -1) {
            id = value.substring(position + 1);
        }
        return id;
    }

    public static String getStringsFilePath(String appId, ValuesFolder type, ValuesFile file) {
        // Same locale rule as getArraysFilePath: German reads the unqualified directory, and every
        // other locale reads the subdirectory named by its code.
        String subDir = null, initialLanguage = ObrolioLauncherApplication.getLocaleCode();

        // use the subDir only if current language is not German
        // the default (non-qualifier) directory is in German
        if (!initialLanguage.equals(ResourceManager.Language.GERMAN.getCode())) {
            subDir = initialLanguage;
        } else {
            subDir = null;
        }

        switch (type) {
            // "values-xx" -> locale directory
            case VALUES_XX: {
                File xxFile = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), subDir).child(file
                    .getFileName());

                if (xxFile.exists()) {

                    return xxFile.getAbsolutePath();
                }
                break;
            }
            // "values" -> default directory
            case VALUES: {
                File file2 = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), ResourceManager
                    .DEFAULT_LANGUAGE.getCode()).child(file.getFileName());

                if (file2.exists()) {
                    return file2.getAbsolutePath();
                }
                break;
            }
        }

        return null;
    }

    /**
     * Looks for styles.xml in the values folders.
     *
     * @param appId
     * @param type
     * @return the styles file, or null if it does not exist
     */
    public static File getStylesFilePath(String appId, ValuesFolder type) {
        String subDir = null, currLang = ObrolioLauncherApplication.getLocaleCode();

        // use the subDir only if current language is not German
        // the default (non-qualifier) directory is in German
        if (!currLang.equals(ResourceManager.Language.GERMAN.getCode())) {
            subDir = currLang;
        }

        // this will return the styles.xml contained in the locale directory
        switch (type) {
            // "values-xx" -> locale directory
            case VALUES_XX: {
                File stylesFile = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), subDir).child("styles.xml");
                if (stylesFile.exists()) {
                    return stylesFile;
                }
                break;
            }
            // "values" -> default directory
            case VALUES: {
                // VALUES uses the unqualified directory (null subDir), so for German both cases
                // check the same file.
                File stylesFile = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), null).child("styles.xml");
                if (stylesFile.exists()) {
                    return stylesFile;
                }
                break;
            }
        }

        return null;
    }

    /**
     * Checks whether the locale directory of the stored language exists for the given app.
     */
    public static boolean hasAppResources(String appId) {
        // get current language
        String subDir = null, initialLanguage = PrefsHelper.getDefaultString("PREF_KEY_LOCALE", ResourceManager.DEFAULT_LANGUAGE.getCode());

        // use the subDir only if current language is not German
        // the default (non-qualifier) directory is in German
        if (!initialLanguage.equals(ResourceManager.Language.GERMAN.getCode())) {
            subDir = PrefsHelper.getDefaultString("PREF_KEY_LOCALE", ResourceManager.DEFAULT_LANGUAGE.getCode());
        }

        File stringDirectoryXX = AppStorage.instance.getLocaleDirectory(new ObrolioApp(appId), subDir);

        return stringDirectoryXX.exists();
    }


    public static boolean isResourceReference(String val) {
        // val must not be null. Note that the id prefix is "@+id/", so "@id/" does not count.
        return val.startsWith(STRING_PREFIX) ||
            val.startsWith(ARRAY_PREFIX) ||
            val.startsWith(DRAWABLE_PREFIX) ||
            val.startsWith(ID_PREFIX) ||
            val.startsWith(LAYOUT_PREFIX) ||
            val.startsWith(ASSETS_PREFIX) ||
            val.startsWith(STYLE_PREFIX) ||
            val.startsWith(VIEW_PREFIX) ||
            val.startsWith(EXTERNAL_TABLE_PREFIX) ||
            val.startsWith(VARIABLE_PREFIX);
    }

    private static ConnectivityUtil.DensityLevel getCurrentDensity(String fallbackDensity) {
        ConnectivityUtil.DensityLevel density;
        // if no density has been stored yet, use the default density
        if (StorageHandler.getInstance().errorMessage == null || StorageHandler.getInstance().errorMessage.equals("")) {
            density = ConnectivityUtil.getDefaultDensity();

        } else {
            // retrieve DensityLevel from the stored value
            density = ConnectivityUtil.DensityLevel.fromName(StorageHandler.getInstance().errorMessage);
        }

        return density;
    }

    public enum ValuesFolder {
        VALUES_XX,
        VALUES
    }

    private static String findMatchingFileName(String directory, String drawableName) {
        // Returns the suffix part of the first file whose part before "." equals the drawable
        // name, or null when none does.
        ArrayList<String> folderContents = listFileNames(directory);
        for (String filename : folderContents) {
            String baseName = TagUtils.extractPart(".", TagUtils.TAG_PREFIX, filename);
            String extension = TagUtils.extractPartOrDefault(".", TagUtils.TAG_SUFFIX, filename, true);
            if (baseName != null && baseName.equals(drawableName)) {
                return extension;
            }
        }
        return null;
    }

    public enum ValuesFile {
        /**
         * Maps each constant to the file name read from a values directory.
         */
        STRINGS("strings.xml"), CONSTANTS("string_constants.xml");
        public final String fileName;

        private ValuesFile(String value) {
            this.fileName = value;
        }

        public String getFileName() {
            return this.fileName;
        }
    }
}
