/*
 * Resolves resource references for apps (drawables, nine-patch images, styles, strings, string
 * arrays and layout files) by reading files from app storage. Most lookups try the requested app's
 * locale folder, then its default values folder, then the same folders of "$defaultApp".
 * Drawables, styles, loadString results and getStringArray results are kept in the ResourceCache
 * singleton, keyed by app id and resource id, with the locale code added for strings and arrays. A
 * cache hit skips all file reads. Methods without an app argument use the application singleton's
 * current app, and every file path comes from ResourceUtils.
 */
package app.resources;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.storage.StorageHandler;

import logging.Logger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

import app.diagnostics.BitmapUtils;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.XmlDocuments;
import utils.ResourceParser;

import files.AppStorage;
import files.FileExporter;

/**
 * Holds no cache of its own; every memoized value lives in ResourceCache, so the same entries are
 * shared with any other code that reads that singleton.
 */
public class AppResourceProvider implements ResourceProvider {

    private static String TAG = "c5.d";
    static Pattern STRING_REF_PATTERN = Pattern.compile("@string\\/\\w+");
    ResourceManager locale;

    /**
     * Stores the given ResourceManager in the locale field; the lookups below read language and
     * density through ResourceUtils and ConnectivityUtil instead.
     */
    public AppResourceProvider(ResourceManager resourceManager) {
        locale = resourceManager;
    }

    /*
     * Loads a drawable from the resource cache, or from file if not found in the cache.
     */
    @Override
    public GnDrawable loadDrawable(ObrolioApp app, String resourceId) {
        // Start time for the SPEED log lines; they report elapsed seconds, so 1500 ms is logged as
        // 1.5.
        final long LOAD_DRAWABLE_START = System.currentTimeMillis();
        if (resourceId == null) return null;

        String appId = app.getAppId();

        // try to load the drawable from resource cache
        GnDrawable drawable = ResourceCache.getInstance().getCachedDrawable(appId, resourceId);

        // loadNinePatchDrawable caches under the same (appId, resourceId) key, so a cached
        // nine-patch entry also satisfies this method. An entry holding neither kind of drawable
        // is treated as a miss and gets overwritten.
        if (drawable != null && (drawable.getDrawable() != null || drawable.getNinePatchDrawable() != null)) {
            /*
             * When a cached GnDrawable is found in ResourceCache, return it.
             */
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataCached END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
            return drawable;

        } else {

            // First attempt: the path from ResourceUtils.getDrawablePath, which already walks the
            // stored density folder, then hdpi, then every "drawable" folder of the app.
            BitmapDrawable bmpDrawable = (BitmapDrawable) BitmapUtils.toBitmapDrawable(ResourceUtils.getDrawablePath(appId, resourceId));

            /*
             * If loading fails, retry once and then once for every other density level,
             * remembering the density the image was found with.
             */
            if (bmpDrawable == null || bmpDrawable.getBitmap() == null) {
                String secondaryDensity = ConnectivityUtil.getCurrentDensityName();

                bmpDrawable = (BitmapDrawable) BitmapUtils.toBitmapDrawable(ResourceUtils.getDrawablePath(appId, resourceId));

                if (bmpDrawable == null) {
                    // Walks the enum in declaration order. secondaryDensity ends as the name of
                    // the last density for which a load was attempted before a bitmap appeared or
                    // the values ran out.
                    for (ConnectivityUtil.DensityLevel density : ConnectivityUtil.DensityLevel.values()) {

                        // DEFAULT_DENSITY is skipped before the found-check runs, so it is never
                        // recorded as secondaryDensity.
                        if (density.equals(ResourceManager.DEFAULT_DENSITY)) {
                            // skip the default density
                            continue;
                        } else if (bmpDrawable != null && bmpDrawable.getBitmap() != null) {
                            // stop iterating if bitmap is found
                            break;
                        } else {
                            // bitmap not found, retry and remember this density
                            bmpDrawable = (BitmapDrawable) BitmapUtils.toBitmapDrawable(ResourceUtils.getDrawablePath(appId, resourceId));
                            // Recorded after the load call, so when this attempt succeeds, the
                            // next pass breaks and this name is used for rescaling.
                            secondaryDensity = density.getName();
                        }
                    }
                }
                // bitmap is found with another density, rescale it to the current density
                if (bmpDrawable != null && bmpDrawable.getBitmap() != null && !secondaryDensity.equals(ConnectivityUtil.getCurrentDensityName())) {
                    // The factor comes from ConnectivityUtil for the recorded density name;
                    // BitmapUtils.scaleDrawable returns a new drawable that replaces the loaded
                    // one.
                    float scaleFactor = ConnectivityUtil.getScaleForDensity(secondaryDensity);
                    bmpDrawable = BitmapUtils.scaleDrawable(scaleFactor, bmpDrawable, resourceId);
                }
            }

            /*
             * If the stored density is not equal to the current density of the device, rescale the image.
             */
            ConnectivityUtil.DensityLevel primaryDensity = ConnectivityUtil.DensityLevel.fromName(StorageHandler.getInstance().errorMessage);
            // The stored density is read from StorageHandler's errorMessage field. If fromName
            // yields null, or the name equals the current density, the bitmap is kept at its
            // loaded size.
            if (bmpDrawable != null && bmpDrawable.getBitmap() != null && primaryDensity != null && !primaryDensity.getName().equals(ConnectivityUtil.getCurrentDensityName())) {
                float scaleFactor = ConnectivityUtil.getScaleForDensity(primaryDensity.getName());
                bmpDrawable = BitmapUtils.scaleDrawable(scaleFactor, bmpDrawable, resourceId);
            }

            if (bmpDrawable != null) {
                // The drawable is cached under the appId of this call. During the "$defaultApp"
                // fallback, that means it is stored under "$defaultApp", not under the app
                // originally asked for.
                drawable = new GnDrawable(bmpDrawable);
                // add to resource cache
                ResourceCache.getInstance().putDrawable(appId, resourceId, drawable);
                Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataLoaded END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
                return drawable;
            } else {
                // look in default app
                Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataNull END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
                // Recursion depth is at most one level. A miss for app "bsc" retries once as
                // "$defaultApp", and a miss there returns null because the appId check stops any
                // further call.
                return appId.equals("$defaultApp") ? null : loadDrawable(new ObrolioApp("$defaultApp"), resourceId);
            }
        }
    }

    @Override
    public String getDrawablePath(String resourceId) {
        // Uses the current app's id only; there is no "$defaultApp" fallback and no caching, and
        // the result is null when no density folder holds the file.
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        return ResourceUtils.getDrawablePath(appId, resourceId);
    }

    @Override
    public GnStyle getStyle(String resourceId) {
        return getStyle(ObrolioLauncherApplication.getInstance().getObrolioApp(), resourceId);
    }

    @Override
    public GnDrawable getDrawable(String resourceId) {
        // Delegates with the current app, so the cache, rescaling and default-app fallback of
        // loadDrawable all apply.
        return loadDrawable(ObrolioLauncherApplication.getInstance().getObrolioApp(), resourceId);
    }

    @Override
    public GnStyle getStyle(ObrolioApp app, String id) {
        // The cache key is the full id, while the file lookup below uses only its last segment.
        String appId = app.getAppId();
        // if found in the resource cache, return it
        GnStyle foundStyle = ResourceCache.getInstance().getCachedStyle(appId, id);
        if (foundStyle != null) {
            return foundStyle;
        }

        // the style name is everything after the last slash
        String styleName = id.substring(id.lastIndexOf("/") + 1);

        // The style name is the text after the last slash: "@style/bsc/s_LightBlue.text" gives
        // "s_LightBlue.text". An id with no slash is used whole, because lastIndexOf returns -1
        // and the substring starts at 0.
        foundStyle =
            ResourceParser.loadStyle(appId, ResourceUtils.getStylesFilePath(appId, ResourceUtils.ValuesFolder.VALUES_XX), styleName);

        // The app's locale folder is tried before its default values folder, so a localized style
        // overrides the base one.
        if (foundStyle == null) {
            foundStyle =
                ResourceParser.loadStyle(appId, ResourceUtils.getStylesFilePath(appId, ResourceUtils.ValuesFolder.VALUES), styleName);
        }

        if (foundStyle == null) {
            foundStyle =
                ResourceParser.loadStyle("$defaultApp",
                    ResourceUtils.getStylesFilePath("$defaultApp",
                        ResourceUtils.ValuesFolder.VALUES_XX), styleName);
            if (foundStyle == null) {
                foundStyle =
                    ResourceParser.loadStyle("$defaultApp",
                        ResourceUtils.getStylesFilePath("$defaultApp",
                            ResourceUtils.ValuesFolder.VALUES), styleName);
            }
        }

        // Misses are not cached, so an unknown style id repeats all four file lookups on every
        // call.
        if (foundStyle != null) {
            // add to resource Cache for faster loading
            ResourceCache.getInstance().putStyle(appId, id, foundStyle);
        }
        return foundStyle;
    }

    /**
     * Loads a string from the XML files by looking first in the values-XX directory of the current language.
     * If not found, the values directory and then the default app are searched.
     * If nothing is found, the given id is returned.
     */
    @Override
    public String loadString(ObrolioApp app, String stringId) {
        // Start time for the PARSING log line at the end, which reports milliseconds rather than
        // seconds.
        final long INITIAL_TIME = System.currentTimeMillis();

        String ret = null;
        // Ids without the "@string/" prefix are returned unchanged before the cache is consulted,
        // so plain text passes straight through and is never cached.
        if (app == null) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "loadString obrolio appId must be provided. Returning null");
            return null;

        } else if (stringId == null) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "loadString stringId must be provided. Returning null");
            return null;

        } else if (!stringId.startsWith(ResourceUtils.STRING_PREFIX)) {
            // nothing to translate here
            return stringId;
        }

        // Cleared as soon as any lookup returns a non-empty value. It stays true only when every
        // lookup missed and the id itself is returned.
        boolean str_not_found = true;
        // The prefix check guarantees a slash, so id is never null here. "@string/welcome" gives
        // "welcome", and "@string/a/b" gives "b".
        String appId = app.getAppId(), id = ResourceUtils.getLastSegment(stringId.trim());

        // The cache key uses the untrimmed stringId together with the current locale code, so a
        // change of locale makes earlier entries unreachable rather than stale.
        String cached = (String) ResourceCache.getInstance().getCachedValue(appId, ObrolioLauncherApplication.getLocaleCode(), stringId);
        if (cached != null) {
            return cached;
        }

        // Non-default apps search eight files: their own files first, then the default app's.
        // Within each app, values-XX comes before values, and strings.xml comes before
        // string_constants.xml within each folder. The default app itself searches only its four
        // files.
        if (!app.getAppId().equals("$defaultApp")) {

            ret = ResourceParser.readStringResource(
                XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath(appId, ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.STRINGS)), id);
            // An empty string counts as not found, so a blank entry in a more specific file lets a
            // later file supply the value.
            if (ret != null && !ret.isEmpty()) {
                str_not_found = false;
            } else {
                ret = ResourceParser.readStringResource(
                    XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath(appId, ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.CONSTANTS)), id);
                if (ret != null && !ret.isEmpty()) {
                    str_not_found = false;
                } else {
                    ret = ResourceParser.readStringResource(
                        XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath(appId, ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.STRINGS)), id);
                    if (ret != null && !ret.isEmpty()) {
                        str_not_found = false;
                    } else {
                        ret = ResourceParser.readStringResource(
                            XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath(appId, ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.CONSTANTS)), id);
                        if (ret != null && !ret.isEmpty()) {
                            str_not_found = false;
                        } else {
                            // search for the value in the default app
                            ret = ResourceParser.readStringResource(
                                XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.STRINGS)), id);
                            if (ret != null && !ret.isEmpty()) {
                                str_not_found = false;
                            } else {
                                ret = ResourceParser.readStringResource(
                                    XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.CONSTANTS)), id);
                                if (ret != null && !ret.isEmpty()) {
                                    str_not_found = false;
                                } else {
                                    ret = ResourceParser.readStringResource(
                                        XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.STRINGS)), id);
                                    if (ret != null && !ret.isEmpty()) {
                                        str_not_found = false;
                                    } else {

                                        ret = ResourceParser.readStringResource(
                                            XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.CONSTANTS)), id);
                                        if (ret != null && !ret.isEmpty()) {
                                            str_not_found = false;
                                        } else {
                                            // if no string is found, return the original id string
                                            ret = stringId;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // The same four-file order as the default-app tail of the branch above, used when the
            // requested app already is "$defaultApp".
            ret = ResourceParser.readStringResource(
                XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.STRINGS)), id);
            if (ret != null && !ret.isEmpty()) {
                str_not_found = false;
            } else {
                ret = ResourceParser.readStringResource(
                    XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX, ResourceUtils.ValuesFile.CONSTANTS)), id);
                if (ret != null && !ret.isEmpty()) {
                    str_not_found = false;
                } else {
                    ret = ResourceParser.readStringResource(
                        XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.STRINGS)), id);
                    if (ret != null && !ret.isEmpty()) {
                        str_not_found = false;
                    } else {
                        ret = ResourceParser.readStringResource(
                            XmlDocuments.openInputSource(ResourceUtils.getStringsFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES, ResourceUtils.ValuesFile.CONSTANTS)), id);
                        if (ret != null && !ret.isEmpty()) {
                            str_not_found = false;
                        } else {
                            // if no string is found, return the original id string
                            ret = stringId;
                        }
                    }
                }
            }
        }

        // Skipped when the id itself was returned. Otherwise an unresolved id such as "@string/x"
        // would match the pattern and re-enter loadString for itself.
        if (!str_not_found) {
            // The matcher scans the text as first resolved; replacing in ret does not affect which
            // matches it reports.
            Matcher matcher = STRING_REF_PATTERN.matcher(ret);
            // Replace all occurrences of pattern in ret
            while (matcher.find()) {
                String refId = matcher.group(0);
                // Recursive resolution uses the same app, so a nested reference goes through the
                // same file order and the cache.
                String refString = loadString(app, refId);
                // String.replace substitutes every occurrence. With app_name resolving to "Demo",
                // "Hi @string/app_name, @string/app_name" becomes "Hi Demo, Demo" on the first
                // match, and the second match repeats the same replacement.
                ret = ret.replace(matcher.group(0), refString);
            }
        }

        if (ret != null) {
            // The fallback id is cached too, so a missing string is not searched for again under
            // the same locale.
            ResourceCache.getInstance().putCachedValue(appId, ObrolioLauncherApplication.getLocaleCode(), stringId, ret);
        }


        Logger.log(Logger.LogCategory.PARSING, TAG, "loadString(): " + stringId + " - " + (System.currentTimeMillis() - INITIAL_TIME));

        return ret;
    }

    @Override
    public String loadLayout(String layoutId) {
        // Search order for the trimmed layoutId: the storage default directory, the shared
        // directory, the default app's root directory, then the default app's file directory. The
        // first existing file wins.
        File layoutFile;
        AppStorage st = AppStorage.instance;
        layoutFile = st.getDefaultDirectory().child(layoutId.trim());
        if (!layoutFile.exists()) {
            layoutFile = st.getSharedDirectory().child(layoutId.trim());
        }
        if (!layoutFile.exists()) {
            layoutFile = st.getAppRootDirectory(new ObrolioApp("$defaultApp")).child(layoutId.trim());
        }
        if (!layoutFile.exists()) {
            layoutFile = st.getAppFileDirectory(new ObrolioApp("$defaultApp")).child(layoutId.trim());
        }
        // The result is the raw file content; nothing is cached, so each call reads the file
        // again.
        if (layoutFile.exists()) {
            return FileExporter.instance.readFileContent(layoutFile);
        } else {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "loadLayout(): "
                + "Layout " + layoutId + " not found!");
            return null;
        }
    }

    @Override
    public GnDrawable getNinePatchDrawable(String resourceId) {
        // Delegates with the current app; see loadNinePatchDrawable for cache and fallback rules.
        return loadNinePatchDrawable(ObrolioLauncherApplication.getInstance().getObrolioApp(), resourceId);
    }

    @Override
    public String loadControlLayout(String layoutId) {
        File layoutFile;
        AppStorage st = AppStorage.instance;
        // Only two locations are searched, and layoutId is used untrimmed, unlike loadLayout.
        layoutFile = st.getSharedDirectory().child(layoutId);
        if (!layoutFile.exists()) {
            layoutFile = st.getAppFileDirectory(new ObrolioApp("$defaultApp")).child(layoutId);
        }
        if (layoutFile.exists()) {
            return FileExporter.instance.readFileContent(layoutFile);
        } else {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "loadControlLayout(): "
                + "Layout " + layoutId + " not found!");
            return null;
        }
    }

    @Override
    public String[] loadStringArray(String arrayId) {
        if (arrayId == null) {
            return null;
        }

        // Nothing is read from or written to ResourceCache here, so every call parses the arrays
        // files. getStringArray is the cached variant that uses readStringArray.
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

        // search the arrays.xml in values-XX folder
        InputSource xmlInput = XmlDocuments.openInputSource(
            ResourceUtils.getArraysFilePath(appId, ResourceUtils.ValuesFolder.VALUES_XX));
        // Only the part after the last slash names the array, so "@array/colors" looks up
        // "colors".
        String[] resourceArray = ResourceParser.readStringArrayPlain(xmlInput, ResourceUtils.getLastSegment(arrayId));


        // if not found, try looking in values
        if (resourceArray == null || resourceArray.length == 0) {
            // Null and empty results both trigger the next location, in the order app values-XX,
            // app values, default values-XX, default values.
            xmlInput = XmlDocuments.openInputSource(
                ResourceUtils.getArraysFilePath(appId, ResourceUtils.ValuesFolder.VALUES));
            resourceArray = ResourceParser.readStringArrayPlain(xmlInput, ResourceUtils.getLastSegment(arrayId));

            // finally, look in the default app
            if (resourceArray == null || resourceArray.length == 0) {
                xmlInput = XmlDocuments.openInputSource(
                    ResourceUtils.getArraysFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX));
                resourceArray = ResourceParser.readStringArrayPlain(xmlInput, ResourceUtils.getLastSegment(arrayId));
                if (resourceArray == null || resourceArray.length == 0) {
                    xmlInput = XmlDocuments.openInputSource(
                        ResourceUtils.getArraysFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES));
                    resourceArray = ResourceParser.readStringArrayPlain(xmlInput, ResourceUtils.getLastSegment(arrayId));
                }
            }
        }

        // May be null or an empty array when every location misses, depending on what the last
        // read returned.
        return resourceArray;
    }

    @Override
    public File getDrawableFile(String resourceId) {
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        String filePath = ResourceUtils.getDrawablePath(appId, resourceId);
        // Only the current app's density folders are searched; there is no default-app fallback.
        return filePath == null ? null : new File(filePath);
    }

    /**
     * Returns the string array belonging to the id found in the arrays.xml file.
     * Language is accounted for here by returning the appropriate string array for the current language.
     * If none found, try loading from the default app.
     *
     * @param resourceId
     */
    @Override
    public String[] getStringArray(String resourceId) {

        if (resourceId == null) {
            return null;
        }

        // Shares the ResourceCache value store with loadString. The cast below relies on this id
        // having been stored as a String[].
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        // if found in the resource cache, return it
        Object cached = ResourceCache.getInstance().getCachedValue(appId, ObrolioLauncherApplication.getLocaleCode(), resourceId);
        // An empty cached array counts as a miss, so the files are read again.
        if (cached != null && ((String[]) cached).length > 0) {
            return (String[]) cached;
        }

        // search the arrays.xml in locale specific folder first
        InputSource xmlInput = XmlDocuments.openInputSource(
            ResourceUtils.getArraysFilePath(appId, ResourceUtils.ValuesFolder.VALUES_XX));
        // Same search order as loadStringArray, but it uses ResourceParser.readStringArray.
        String[] resourceArray = ResourceParser.readStringArray(xmlInput, ResourceUtils.getLastSegment(resourceId));


        // if not found, try looking in values folder
        if (resourceArray == null || resourceArray.length == 0) {
            xmlInput = XmlDocuments.openInputSource(
                ResourceUtils.getArraysFilePath(appId, ResourceUtils.ValuesFolder.VALUES));
            resourceArray = ResourceParser.readStringArray(xmlInput, ResourceUtils.getLastSegment(resourceId));

            // finally, look in the default app
            if (resourceArray == null || resourceArray.length == 0) {
                xmlInput = XmlDocuments.openInputSource(
                    ResourceUtils.getArraysFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES_XX));
                resourceArray = ResourceParser.readStringArray(xmlInput, ResourceUtils.getLastSegment(resourceId));
                if (resourceArray == null || resourceArray.length == 0) {
                    xmlInput = XmlDocuments.openInputSource(
                        ResourceUtils.getArraysFilePath("$defaultApp", ResourceUtils.ValuesFolder.VALUES));
                    resourceArray = ResourceParser.readStringArray(xmlInput, ResourceUtils.getLastSegment(resourceId));
                }
            }
        }

        if (resourceArray != null) {
            ResourceCache.getInstance().putCachedValue(appId, ObrolioLauncherApplication.getLocaleCode(), resourceId, resourceArray);
        }

        return resourceArray;
    }

    /*
* Loads a nine patch drawable from the resource cache, or from file if not found in the cache.
*/
    public GnDrawable loadNinePatchDrawable(ObrolioApp app, String resourceId) {
        final long LOAD_DRAWABLE_START = System.currentTimeMillis();
        if (resourceId == null) return null;

        String appId = app.getAppId();

        // try to load the drawable from resource cache
        GnDrawable drawable = ResourceCache.getInstance().getCachedDrawable(appId, resourceId);
        // Only an entry holding a nine-patch counts as a hit; a plain bitmap cached by
        // loadDrawable under this key is replaced below.
        if (drawable != null && (drawable.getNinePatchDrawable() != null)) {
            /*
             * When a cached nine patch drawable is found in ResourceCache, return it.
             */
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataNineCached END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
            return drawable;
        }

        // first, try to look in the resource folder
        Bitmap b = BitmapUtils.loadScaledBitmap(ResourceUtils.getDrawablePath(appId, resourceId));
        // loadScaledBitmap is followed by conversion; a bitmap that toNinePatchDrawable cannot
        // convert leaves d null and moves the lookup to the default app.
        NinePatchDrawable d = BitmapUtils.toNinePatchDrawable(b);

        // otherwise, try to look in the default folder
        if (d == null) {
            // The fallback reads the default app's file directly rather than recursing, so a hit
            // is cached under the requesting app's id.
            b = BitmapUtils.loadScaledBitmap(ResourceUtils.getDrawablePath("$defaultApp", resourceId));
            d = BitmapUtils.toNinePatchDrawable(b);
        }

        // if it loads, add the drawable to resource cache and return it
        if (d != null) {
            GnDrawable gnDrawable = new GnDrawable(d);
            // This overwrites any plain drawable previously cached for the same key, and
            // loadDrawable will then return this nine-patch entry.
            ResourceCache.getInstance().putDrawable(appId, resourceId, gnDrawable);
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataNineLoaded END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
            return gnDrawable;
        }

        Logger.log(Logger.LogCategory.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceDataNineNull1 END: " + (System.currentTimeMillis()-LOAD_DRAWABLE_START)/1000d);
        // Misses are not cached, so each call retries both file locations.
        return null;
    }

}
