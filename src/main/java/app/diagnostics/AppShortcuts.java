/*
 * Creates, refreshes and removes launcher shortcuts for locally stored apps, and wraps
 * package-manager queries and intents for launching, checking and uninstalling apps. A name is
 * accepted only when isObrolioApp finds its two layout files and a global string.
 * buildShortcutInfo then turns the name into a ShortcutInfo whose intent starts StartActivity with
 * the name as text. On API 26 and above shortcuts go through ShortcutManager for pinning, enabling
 * and dynamic lists; below it, installLegacyShortcut and removeLegacyShortcut send launcher
 * broadcasts instead. Almost every method reads the shared context from StorageHandler, so that
 * context must be set before they are called.
 */
package app.diagnostics;

import utils.ResourceParser;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.obrolio.activities.StartActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageHandler;

import logging.Logger;
import logging.ToastHelper;
import app.resources.ResourceManager;
import files.AppStorage;
import files.FileExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppShortcuts {
    public static final String TAG = "r5.l1";

    /**
     * A name is a obrolio app only when its app folder holds both start.xml and activity.xml and
     * the global strings.xml has a string keyed by that name.
     */
    private static boolean isObrolioApp(String name) {
        // Both checks build a fresh ObrolioApp for the same name. start.xml and activity.xml must
        // both exist before the global strings.xml is read at all, so a half-installed folder is
        // rejected without touching the strings file.
        File f1 = AppStorage.storage.getAppFolder(new ObrolioApp(name)).resolve("start.xml");
        File f2 = AppStorage.storage.getAppFolder(new ObrolioApp(name)).resolve("activity.xml");
        if (!f1.exists() || !f2.exists()) {
            return false;
        } else {
            File f3 = AppStorage.storage.getGlobalFolder(null).resolve("strings.xml");
            String title = ResourceParser.readStringFromFile(f3, name);
            return title != null;
        }
    }


    /**
     * Pins one app's shortcut to the home screen. On API 26+ the ShortcutInfo comes from
     * buildShortcutInfo, so every validation, icon lookup and toast there also runs here. Below 26
     * the legacy broadcast is sent and its boolean result is ignored.
     */
    public static void createPinnedShortcut(@androidx.annotation.NonNull final String m) {
        try {
            if (isSdkAtLeast(26)) {
                ShortcutManager sm = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
                final ShortcutInfo si = buildShortcutInfo(StartActivity.class.getName(), m);
                HashSet<String> ids = getPinnedShortcutIds();
                // Nothing is requested if the shortcut manager is missing, the name is not a
                // obrolio app, or its id is already pinned. The pin request is made only when the
                // launcher supports it. Any exception here is printed and swallowed.
                if (!(sm == null || si == null || ids.contains(si.getId()))) {
                    if (sm.isRequestPinShortcutSupported()) {
                        // The null callback means the app gets no notice of whether the user
                        // accepted the pin dialog.
                        sm.requestPinShortcut(si, null);
                    }
                }
            } else {
                installLegacyShortcut(StartActivity.class.getName(), m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds shortcuts for every name the storage lists, leaving updateShortcuts to filter out
     * reserved folders, modules and invalid apps.
     */
    public static void refreshShortcuts() {
        AppStorage storage = AppStorage.storage;
        updateShortcuts(storage.listAppNames());
    }

    /**
     * Resolves a name into a launcher ShortcutInfo or null. The steps run in this order: validate
     * the name, build the launch intent, find an icon, find a label, clear the ShortcutCleaner
     * cache, and build only if both the icon and the label were found.
     */
    public static ShortcutInfo buildShortcutInfo(@androidx.annotation.NonNull String activityClass, @androidx.annotation.NonNull final String appToCall) {
        BitmapDrawable icon;
        Bitmap iconBitmap = null;
        // Returns null for any name that is not a obrolio app, so callers must check for null. The
        // "files" entry is skipped silently. Every other name shows a warning dialog with the name
        // appended.
        if (!isObrolioApp(appToCall)) {
            if (!appToCall.equals("files")) {
                try {
                    String errorMsg = ResourceManager.getCurrent().getStringResource("@string/$msgBoxErrorBadObrolioAppShortcutError") + appToCall;
                    DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.WARNING, null, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        Logger.log(Logger.LogCategory.OTHER, TAG, "GENERATING SHORTCUT FOR : " + appToCall);
        // The ACTION_SEND given to the constructor is replaced by setAction on the next line. The
        // intent therefore carries the custom launch action, an explicit class and the app name in
        // EXTRA_TEXT for StartActivity to read.
        Intent shortcutIntent = new Intent(Intent.ACTION_SEND);
        shortcutIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        shortcutIntent.setClassName(StorageHandler.getInstance().getContext(), activityClass);
        shortcutIntent.putExtra(Intent.EXTRA_TEXT, appToCall);
        // SINGLE_TOP lets a StartActivity that is already on top receive the intent through
        // onNewIntent instead of stacking a second instance.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Icon lookup falls through three sources: the app's appIcon drawable, then its app_icon
        // drawable, then an image file in its icon folder. When neither drawable has a bitmap, the
        // labeled block still leaves icon set to the second drawable, so iconBitmap below is null
        // and the file fallback runs.
        BitmapDrawable icon_temp = (BitmapDrawable) ResourceManager.getCurrent().getDrawableFor(new ObrolioApp(appToCall), "@drawable/appIcon").getDrawable();
        bitmapCheck:
        {
            if (icon_temp.getBitmap() != null) {
                icon = icon_temp;
                break bitmapCheck;
            }
            icon_temp = (BitmapDrawable) ResourceManager.getCurrent().getDrawableFor(new ObrolioApp(appToCall), "@drawable/app_icon").getDrawable();
            if (icon_temp.getBitmap() != null) {
                icon = icon_temp;
                break bitmapCheck;
            }
            icon = icon_temp;
        }
        iconBitmap = icon.getBitmap();
        File iconFile = AppStorage.storage.getAppIconFolder(new ObrolioApp(appToCall));
        if (iconBitmap == null) {
            // The decoded image is stretched to exactly 128 by 128 pixels with filtering. A 256 by
            // 64 source ends up square, so its aspect ratio is not kept.
            Bitmap imgBitmap = BitmapFactory.decodeFile(FileExporter.instance.buildImagePath(iconFile.getAbsolutePath(), "image"));
            if (imgBitmap != null) {
                iconBitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
            }
        }
        try {
            if (iconBitmap == null) {
                // A missing icon is reported only while the shared context is an Activity that is
                // not destroyed. Otherwise nothing is reported. Either way no shortcut is built and
                // null is returned.
                if ((StorageHandler.getInstance().getContext() != null) && (StorageHandler.getInstance().getContext() instanceof Activity) && (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed())) {
                    ToastHelper.showToast(StorageHandler.getInstance().getContext(), "()", "Missing resource application icon that has same name as appId", 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The label is looked up even when the icon is missing, so one call can show the user both
        // toasts before null is returned.
        String appName = ResourceManager.getCurrent().getStringFor(new ObrolioApp(appToCall), "@string/appNameShortcut");
        if (appName == null) {
            try {
                // As with the icon, a missing label is reported only from a live Activity, and null
                // is returned instead of a shortcut.
                if ((StorageHandler.getInstance().getContext() != null) && (StorageHandler.getInstance().getContext() instanceof Activity) && (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed())) {
                    ToastHelper.showToast(StorageHandler.getInstance().getContext(), "()", "Missing resource application name that has same name as app appId in strings.xml", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cache is cleared on every path that passed validation, including the two that then
        // return null.
        ShortcutCleaner.clearCache();
        if (iconBitmap == null || appName == null) {
            return null;
        }
        // The same label serves as both short and long label. ShortcutInfoFactory receives the app
        // name, and hasShortcut looks shortcuts up by that name as their id.
        return ShortcutInfoFactory.create(StorageHandler.getInstance().getContext(), appToCall).setShortLabel(appName)
                .setLongLabel(appName)
                .setIcon(Icon.createWithBitmap(iconBitmap))
                .setIntent(shortcutIntent)
                .build();
    }

    /**
     * Pre-26 counterpart of buildShortcutInfo that installs the shortcut through a launcher
     * broadcast. It returns false only for names that fail isObrolioApp. Once a name passes, it
     * returns true even when the icon or label is missing; the broadcast then carries a null name
     * and no icon extra.
     */
    @SuppressLint("NewApi")
    private static boolean installLegacyShortcut(@androidx.annotation.NonNull String activityClass, @NonNull final String appToCall) {
        if (!isObrolioApp(appToCall)) {
            if (!appToCall.equals("files")) {
                try {
                    String errorMsg = ResourceManager.getCurrent().getStringResource("@string/$msgBoxErrorBadObrolioAppShortcutError") + appToCall;
                    DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.WARNING, null, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        Logger.log(Logger.LogCategory.OTHER, TAG, "GENERATING SHORTCUT FOR : " + appToCall);
        Intent shortcutIntent = new Intent(Intent.ACTION_SEND);
        shortcutIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        shortcutIntent.setClassName(StorageHandler.getInstance().getContext(), activityClass);
        shortcutIntent.putExtra(Intent.EXTRA_TEXT, appToCall);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses the same fallback order as buildShortcutInfo, written as plain null checks:
        // appIcon, then app_icon, then the icon-folder image scaled to 128 by 128.
        Drawable icon = ResourceManager.getCurrent().getDrawableFor(new ObrolioApp(appToCall), "@drawable/appIcon").getDrawable();
        BitmapDrawable ic = (BitmapDrawable) icon;
        // Transform to bitmap
        Bitmap iconBitmap = ic.getBitmap();
        if (iconBitmap == null) {
            Drawable icon_temp = ResourceManager.getCurrent().getDrawableFor(new ObrolioApp(appToCall), "@drawable/app_icon").getDrawable();
            BitmapDrawable bicTemp = (BitmapDrawable) icon_temp;
            // Transform to bitmap
            iconBitmap = bicTemp.getBitmap();
        }
        if (iconBitmap == null) {
            File iconFile = AppStorage.storage.getAppIconFolder(new ObrolioApp(appToCall));
            Bitmap imgBitmap = BitmapFactory.decodeFile(FileExporter.instance.buildImagePath(iconFile.getAbsolutePath(), "image"));
            if (imgBitmap != null) {
                iconBitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
            }
        }
        try {
            if (iconBitmap == null) {
                if ((StorageHandler.getInstance().getContext() != null) && (StorageHandler.getInstance().getContext() instanceof Activity) && (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed())) {
                    ToastHelper.showToast(StorageHandler.getInstance().getContext(), "()", "Missing resource application icon that has same name as folder", 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String appName = ResourceManager.getCurrent().getStringFor(new ObrolioApp(appToCall), "@string/appNameShortcut");
        if (appName == null) {
            try {
                if ((StorageHandler.getInstance().getContext() != null) && (StorageHandler.getInstance().getContext() instanceof Activity) && (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed())) {
                    ToastHelper.showToast(StorageHandler.getInstance().getContext(), "()", "Missing resource application name that has same name as app folder in strings.xml", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Ask the launcher to install the shortcut via broadcast
        Intent shortcutIntent1 = new Intent();
        shortcutIntent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcutIntent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        if (iconBitmap != null) {
            shortcutIntent1.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        }
        // With duplicate set to false, the launcher is asked not to add a second copy when the
        // same shortcut already exists.
        shortcutIntent1.putExtra("duplicate", false);
        shortcutIntent1.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // sendBroadcast returns at once and whether the launcher honors the request is not
        // observed, so the true result only means the broadcast was sent.
        StorageHandler.getInstance().getContext().sendBroadcast(shortcutIntent1);
        return true;
    }

    /**
     * Synchronises launcher shortcuts with a list of app names. Only names whose app root is a
     * directory are considered. Each such name first goes through clearFilesFolder; reserved names
     * and installed modules are then skipped, and the rest become shortcuts with any .zip suffix
     * removed.
     */
    public static void updateShortcuts(@androidx.annotation.NonNull List<String> appNames) {
        if (isSdkAtLeast(26)) {
            ShortcutManager shortcutManager = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
            // create shortcuts
            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
            HashSet<String> pinnedShortcutSet = getPinnedShortcutIds();
            for (String appName : appNames) {
                // The directory check uses the name as given, while buildShortcutInfo gets it with
                // .zip stripped. For example, "notes.zip" is checked through the app root for
                // "notes.zip" but built as "notes".
                File appFolder = AppStorage.storage.getAppRoot(new ObrolioApp(appName));
                if (appFolder.isDirectory()) {
                    // Remove files folder
                    clearFilesFolder(appName);
                    // Each literal has its slash stripped before the comparison, so the names
                    // skipped are $configSets, $defaultApp and $debug. isInstalledModule can also
                    // remove a stale module preference as a side effect.
                    if (("$configSets/".replace("/", "").equals(appName))
                            || ("$defaultApp/".replace("/", "").equals(appName))
                            || ("$debug/".replace("/", "").equals(appName))
                            || ((isInstalledModule(appName)))
                    ) {
                        continue;
                    }
                    // for each appName build shortcutInfo object.
                    final ShortcutInfo si = buildShortcutInfo(StartActivity.class.getName(), appName.replace(".zip", ""));
                    if (si == null)
                        continue;

                    shortcutInfoList.add(si);
                    // A shortcut the user has already pinned is not pinned again. It is only
                    // re-enabled if it is currently disabled, for example by removeShortcut.
                    if (pinnedShortcutSet.contains(si.getId())) {
                        ShortcutInfo temp = getPinnedShortcut(si.getId());
                        if ((shortcutManager != null) && (temp != null)) {
                            if (!temp.isEnabled()) {
                                shortcutManager.enableShortcuts(Arrays.asList(temp.getId()));
                            }
                        }
                    } else { // we're dealing with a non pinned shortcut.
                        // Every valid app without a pinned shortcut triggers its own pin request.
                        // A refresh over several unpinned apps can therefore prompt the user once
                        // per app.
                        if ((shortcutManager != null) && (shortcutManager.isRequestPinShortcutSupported())) {
                            try {
                                shortcutManager.requestPinShortcut(si, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

            //  BLOCK: particularly handles version of android with API >= 26
            //  add dynamic shortcuts
            if (shortcutInfoList.size() > 0) {
                if (shortcutManager != null) {
                    try {
                        // All collected shortcuts are published in one call. Any exception, not
                        // only one from hitting the dynamic-shortcut limit, is logged with that
                        // single message.
                        shortcutManager.addDynamicShortcuts(shortcutInfoList);
                    } catch (Exception e) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Max number of dynamic shortcuts exceeded");
                    }

                }
            }
        } else {
            // Below API level 26
            for (String appName : appNames) {
                // The pre-26 loop applies the same directory, files-folder and skip rules, but
                // each app gets a legacy broadcast instead of a ShortcutInfo. There is no check
                // for shortcuts already on the home screen beyond the broadcast's duplicate flag.
                File appFolder = AppStorage.storage.getAppRoot(new ObrolioApp(appName));
                if (appFolder.isDirectory()) {
                    clearFilesFolder(appName);
                    if (("$configSets/".replace("/", "").equals(appName))
                            || ("$defaultApp/".replace("/", "").equals(appName))
                            || ("$debug/".replace("/", "").equals(appName))
                            || ((isInstalledModule(appName)))
                    ) {
                        continue;
                    }
                    installLegacyShortcut(StartActivity.class.getName(), appName.replace(".zip", ""));
                }
            }

        }
    }

    /**
     * Uses the same mapping as resolvePackageName, except that "$defaultApp" becomes
     * "com.obrolio.$defaultApp".
     */
    public static String buildPackageName(@androidx.annotation.NonNull final String application) {
        // Only "qaPaidTest" gains the extra test segment. Every other name, including
        // "$defaultApp", is simply appended after the common prefix.
        if (application.equals("qaPaidTest")) {
            return "com.obrolio.test." + application;
        }
        return "com.obrolio." + application;
    }

    /**
     * Maps an app name to its Android package: "$defaultApp" becomes "com.obrolio.launcher",
     * "qaPaidTest" becomes "com.obrolio.test.qaPaidTest", and any other name n becomes
     * "com.obrolio.n".
     */
    public static String resolvePackageName(@androidx.annotation.NonNull final String applicationName) {
        if (applicationName.equals("$defaultApp"))
            return "com.obrolio.launcher";
        if (applicationName.equals("qaPaidTest")) {
            return "com.obrolio.test." + applicationName;
        }
        return "com.obrolio." + applicationName;
    }

    /**
     * Collects the ids of all currently pinned shortcuts into a set for constant-time contains
     * checks. Returns null rather than an empty set when no ShortcutManager is available.
     */
    private static HashSet<String> getPinnedShortcutIds() {
        ShortcutManager sm = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
        if (sm != null) {
            HashSet<String> ids = new HashSet<>();
            List<ShortcutInfo> si = sm.getPinnedShortcuts();
            for (ShortcutInfo i : si) {
                ids.add(i.getId());
            }
            return ids;
        } else {
            return null;
        }

    }

    /**
     * Linear search of the pinned list that returns the first entry whose id equals the argument.
     * Returns null when none matches or when the manager is absent.
     */
    private static ShortcutInfo getPinnedShortcut(@androidx.annotation.NonNull final String shortCutId) {
        ShortcutManager sm = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
        if (sm != null) {
            List<ShortcutInfo> si = sm.getPinnedShortcuts();
            for (ShortcutInfo i : si) {
                if (i.getId().equals(shortCutId))
                    return i;
            }
            return null;
        } else {
            return null;
        }

    }

    @SuppressLint("NewApi")
    public static int getVersionCode() {
        // versionCode is the int field of PackageInfo. The value -1 marks that the app's own
        // package info could not be read, and callers can test for it.
        PackageInfo packageInfo = null;
        try {
            packageInfo = StorageHandler.getInstance().getContext().getPackageManager().getPackageInfo(
                    StorageHandler.getInstance().getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return packageInfo.versionCode;
        } else {
            return -1;
        }
    }

    /**
     * Same lookup as getVersionCode, but returns the versionName string, or null when the package
     * info is unavailable.
     */
    public static String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = StorageHandler.getInstance().getContext().getPackageManager().getPackageInfo(StorageHandler.getInstance().getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return null;
        }
    }

    /**
     * Checks by app name, not by package name: the name goes through resolvePackageName first, so
     * passing "$defaultApp" checks the launcher package. A null context falls back to the shared
     * StorageHandler context. isPackageAvailable, by contrast, takes a package name as is.
     */
    public static boolean isPackageInstalled(Context context, @NonNull String packageName) {
        Context ctx;
        if (context == null)
            ctx = StorageHandler.getInstance().getContext();
        else ctx = context;
        PackageManager pm = ctx.getPackageManager();
        final String pn = resolvePackageName(packageName);
        try {
            pm.getPackageInfo(pn, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasCamera() {
        // FEATURE_CAMERA refers to a rear-facing camera, so a device with only a front camera
        // returns false.
        if (StorageHandler.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On API 26, isSdkAtLeast(26) is true and isSdkBelow(26) is false; for the same argument the
     * two are exact complements.
     */
    public static boolean isSdkAtLeast(final int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static boolean isSdkBelow(final int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Starts another app by its app name, resolved through resolvePackageName, and copies the
     * bundle into its launch intent.
     */
    public static void launchAppWithExtras(@NonNull final Context context,
                                           @NonNull final String app,
                                           @NonNull final Bundle extras) {
        PackageManager pm = context.getPackageManager();
        final String pkgName = resolvePackageName(app);
        try {
            Intent packageIntent;
            // get an intent for the package if it exists
            packageIntent = pm.getLaunchIntentForPackage(pkgName);
            if (packageIntent == null) {
                // A missing launch intent is turned into NameNotFoundException so that both
                // failures share the catch below, which prints the error and returns without
                // starting anything.
                throw new PackageManager.NameNotFoundException();
            }
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Object val = extras.get(key);
                // Only Boolean values keep their type. Every other value is sent in its toString
                // form, so an Integer 5 arrives as the string "5" and the receiver must parse it.
                if ((val instanceof Boolean)) {
                    packageIntent.putExtra(key, ((Boolean) val).booleanValue());
                } else
                    packageIntent.putExtra(key, val.toString());
            }
            // The launcher category is added on top of whatever getLaunchIntentForPackage
            // returned.
            packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(packageIntent);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Acts only on the name "files": its app root is deleted recursively, and deleteQuietly
     * ignores any failure. Every other name is left untouched.
     */
    private static void clearFilesFolder(String name) {
        if (name.equals("files")) {
            File appFolder = AppStorage.storage.getAppRoot(new ObrolioApp(name));
            if (appFolder.exists()) {
                org.apache.commons.io.FileUtils.deleteQuietly(appFolder);
            }
        }

    }

    /**
     * Module registrations are kept in default preferences under the key "$module:" plus the name.
     * The key is removed only after hasDefaultPrefix returns true for it.
     */
    public static void unregisterModule(@NonNull final String appName) {
        final String searchKey = "$module:" + appName;
        if (PrefsHelper.hasDefaultPrefix(searchKey))
            PrefsHelper.removeDefault(searchKey);
    }

    /**
     * A name counts as an installed module only when both of these hold: the package resolved from
     * the name, with .zip removed, is installed, and a preference under "$module:" plus that name
     * has a value. For example, "chat.zip" is checked as resolvePackageName("chat"). If the
     * package is missing, the preference is removed first, so later calls see the module as
     * unregistered.
     */
    public static boolean isInstalledModule(@NonNull final String appName) {
        final String module = appName.replace(".zip", "");
        if (!isPackageInstalled(null, module)) {
            unregisterModule(module);
            return false;
        }
        String path = PrefsHelper.getDefaultString("$module:" + module, null);
        return path != null;

    }

    //  Used to check if specific package is available on device.
    public static boolean isPackageAvailable(Context ctx, @NonNull String pkgName) {
        // Unlike isPackageInstalled, the name is used as a literal package name, and any
        // exception, not just NameNotFoundException, yields false.
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openMarketPage(@NonNull final Context context, @NonNull final String reference) {
        // The market details URI hands the package reference to whichever store app handles it.
        // NEW_TASK lets a non-Activity context start it. If no handler exists,
        // ActivityNotFoundException reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + reference));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openApp(@NonNull final Context context, @NonNull final String refPackageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Takes a raw package name. When the package has no launch intent nothing happens, and
            // exceptions from starting it are printed and swallowed.
            Intent intent = pm.getLaunchIntentForPackage(refPackageName);
            if (intent != null)
                context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void uninstallApp(@NonNull final Context context, @NonNull final String refPackageName) {
        // ACTION_DELETE with a package: URI opens the system uninstall confirmation, so the
        // removal itself is left to the user.
        Uri uri = Uri.parse("package:" + refPackageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(intent);
    }

    /**
     * Pre-26 removal by broadcast, with the inner intent built with the same action, class, extra
     * and flag as in installLegacyShortcut. Icon lookup runs in the opposite order to
     * installation: the icon-folder image first, then the drawable named after the app. The bitmap
     * only decides whether the duplicate extra is set and is never attached.
     */
    private static void removeLegacyShortcut(@androidx.annotation.NonNull String appToCall) {
        Intent shortcutIntent = new Intent(Intent.ACTION_SEND);
        shortcutIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        shortcutIntent.setClassName(StorageHandler.getInstance().getContext(), StartActivity.class.getName());
        shortcutIntent.putExtra(Intent.EXTRA_TEXT, appToCall);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bitmap iconBitmap = null;
        File iconFile = AppStorage.storage.getAppIconFolder(new ObrolioApp(appToCall));
        Bitmap imgBitmap = BitmapFactory.decodeFile(FileExporter.instance.buildImagePath(iconFile.getAbsolutePath(), "image"));
        if (imgBitmap != null) {
            iconBitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
        }
        if (iconBitmap == null) {
            Drawable icon = ResourceManager.getCurrent().getDrawableByName("@drawable/" + appToCall).getDrawable();
            BitmapDrawable ic = (BitmapDrawable) icon;
            // Transform to bitmap
            iconBitmap = ic.getBitmap();
        }
        String shortCutName = ResourceManager.getCurrent().getStringFor(new ObrolioApp(appToCall), "@string/appNameShortcut");

        Intent shortcutIntent1 = new Intent();
        shortcutIntent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcutIntent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
        if (iconBitmap != null) {
            shortcutIntent1.putExtra("duplicate", false);
        }
        shortcutIntent1.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        StorageHandler.getInstance().getContext().sendBroadcast(shortcutIntent1);
    }

    /**
     * On API 26+ the id is removed from the dynamic shortcuts and disabled, which leaves any
     * pinned copy on the home screen but disabled; updateShortcuts re-enables it if the app comes
     * back. Below 26 the id is treated as an app name for the uninstall broadcast.
     */
    public static void removeShortcut(@NonNull final String shortCutId) {
        if (AppShortcuts.isSdkAtLeast(26)) {
            ShortcutManager sm = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
            if (sm != null) {
                sm.removeDynamicShortcuts(Arrays.asList(shortCutId));
                sm.disableShortcuts(Arrays.asList(shortCutId));
            }
        } else {
            removeLegacyShortcut(shortCutId);
        }

    }

    /** True when an app is delivered as an archive (its file name ends with ".zip"). */
    public static boolean isArchiveFilename(String filename) {
        // The match ignores case, so "App.ZIP" also counts, and null gives false.
        return filename != null && filename.toLowerCase().endsWith(".zip");
    }

    /** Deletes an app's folder and its shortcut. */
    public static void deleteAppFiles(@NonNull final String appName) {
        // Folder deletion ignores failures, and the shortcut is removed afterwards whether or not
        // the folder is gone.
        org.apache.commons.io.FileUtils.deleteQuietly(AppStorage.storage.getAppFolder(new ObrolioApp(appName)));
        removeShortcut(appName);
    }

    /** Deletes an archive app: its folder, its archive in the configuration-set folder and its shortcut. */
    public static void deleteArchiveAppFiles(@NonNull final String appName) {
        deleteAppFiles(appName);
        // The archive is located only after the folder and shortcut are handled. deleteQuietly
        // ignores a missing or null archive path.
        org.apache.commons.io.FileUtils.deleteQuietly(AppStorage.storage.locate(appName + ".zip"));
    }

    /** True when the app has a pinned or dynamic shortcut (its id is the app name). */
    public static boolean hasShortcut(@NonNull final String appName) {
        // Below API 26 this is always false, even when a legacy broadcast shortcut exists on the
        // home screen. Dynamic shortcuts are searched first, then pinned ones through
        // getPinnedShortcut.
        if (!isSdkAtLeast(26)) {
            return false;
        }
        ShortcutManager sm = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
        if (sm == null) {
            return false;
        }
        for (ShortcutInfo i : sm.getDynamicShortcuts()) {
            if (i.getId().equals(appName)) return true;
        }
        return getPinnedShortcut(appName) != null;
    }

}
