/*
 * Backs a list of downloadable apps, where each row shows an app's name and an install or
 * uninstall button, and runs the install and uninstall work behind that button. Rows are inflated
 * from an external XML layout. The id table of each inflation is kept, so row views are found by
 * their XML id, with compiled resource ids as the fallback. A static map keyed by app name marks
 * apps whose install or uninstall is running, and getView greys their button.
 * clickInstallUninstall either starts an uninstall task, or runs version, Wi-Fi and permission
 * checks and then starts a server registration thread alongside a package download or
 * configuration pull. UI updates from worker threads go through the main thread.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;

import app.resources.ResourceManager;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.MigrateToApkActivity;
import com.obrolio.entities.Apk;
import com.obrolio.entities.Configuration;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.update.DownloadOtaManager;

import com.obrolio.services.android.ObrolioService;
import app.actions.DeviceSerial;

import api.ApiPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.backup.UserStore;

import app.diagnostics.LayoutUtils;
import app.diagnostics.AppShortcuts;
import app.diagnostics.PrefsHelper;
import app.diagnostics.NetworkUtils;
import app.diagnostics.TagUtils;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DialogHelper;
import app.diagnostics.DocumentFields;

import app.backup.UserApplications;

import files.AppStorage;

public class GnAppManagerAdapter extends BaseAdapter {

    /**
     * Shared by every adapter instance and keyed by app name. A present entry means an operation
     * is running: getView shows the progress text, and clickInstallUninstall ignores further
     * clicks for that app. The uninstall tasks and the APK install fallbacks remove the entry.
     */
    public static HashMap<String, AppState> hmAppState = new HashMap<>();

    public enum AppState {
        INSTALL_PROGRESS, UNINSTALL_PROGRESS
    }

    public static final String ALL_APPS = "ALL_APPS";
    public static final String INSTALLED_APPS = "INSTALLED_APPS";

    public static final String TAG = GnAppManagerAdapter.class.getName();
    private static String FILTER = GnAppManagerAdapter.ALL_APPS;

    /**
     * Gets one id table per freshly inflated row and is searched in insertion order by
     * getViewById. It grows each time getView inflates a new row.
     */
    List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String, Integer>>();
    private LayoutXmlInflater parser;
    private ArrayList<AgAppAndroid> apps = new ArrayList<>();
    private Context context;

    String installProgressMessage = "";
    String unInstallProgressMessage = "";
    String installMessage = "";
    String uninstallMessage = "";

    /**
     * Serialises zip-app replication. An install thread waits while this is true, claims it, and
     * clears it once the configuration pull has been started.
     */
    public volatile boolean isReplicating = false;

    /**
     * Keeps the inflater used for every row and resolves the four status texts once from the
     * resource manager, so getView does no string lookups.
     */
    public GnAppManagerAdapter(Context context, LayoutXmlInflater parser, View parentView, int selectedAppIndex) {
        this.parser = parser;
        this.context = context;

        installProgressMessage = ResourceManager.getInstance().getString("@string/$appManagerInstallProgress");
        unInstallProgressMessage = ResourceManager.getInstance().getString("@string/$appManagerUninstallProgress");
        installMessage = ResourceManager.getInstance().getString("@string/$appManagerInstall");
        uninstallMessage = ResourceManager.getInstance().getString("@string/$appManagerUninstall");
    }

    /**
     * Returns true only for APK-type apps whose resolved package is present on the device; a zip
     * app always gets false here.
     */
    public static boolean checkIfAppApkInstalled(Context c, AgAppAndroid app) {
        boolean isInstalled = false;
        if (!app.isApk())
            return isInstalled;
        if (AppShortcuts.isPackageInstalled(c, AppShortcuts.resolvePackageName(app.getName())))
            isInstalled = true;

        return isInstalled;
    }

    /**
     * A zip app counts as installed when its local folder exists and lists at least one entry.
     * list() returns null when the path is not a readable directory, and that case gives false, as
     * does any exception.
     */
    public static boolean checkIfAppZipInstalled(AgAppAndroid app) {
        boolean isZipAppInstalled = false;
        File appFolder = AppStorage.fileLocator.locate(new ObrolioApp(app.getName()));
        if (appFolder.exists()) {
            try {
                if (appFolder.list() != null) {
                    if (appFolder.list().length > 0)
                        isZipAppInstalled = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return isZipAppInstalled;
    }

    /**
     * The APK check runs first and the zip check is the fallback, so an app is installed if either
     * its package or a non-empty local folder is present.
     */
    public static boolean checkIfAppInstalled(Context c, AgAppAndroid app) {
        boolean isInstalled = false;
        if (checkIfAppApkInstalled(c, app))
            isInstalled = true;
        else if (checkIfAppZipInstalled(app))
            isInstalled = true;

        return isInstalled;
    }

    /**
     * Does not notify the list; callers must call notifyDataSetChanged or sortApps, which
     * notifies, before the row appears.
     */
    public void addApp(AgAppAndroid app) {
        apps.add(app);
    }

    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps only the local apps that serverApps contains, using AgAppAndroid's equals. The
     * iterator's remove avoids a ConcurrentModificationException. No notify is sent, so the caller
     * must refresh the list.
     */
    public void clearRemovedApps(List<AgAppAndroid> serverApps) {
        Iterator<AgAppAndroid> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AgAppAndroid app = iterator.next();
            if (!serverApps.contains(app))
                iterator.remove();
        }
    }

    /**
     * Walks every view under the row and, for each one tagged with an android:id, strips the
     * "@+id/" prefix (for example "@+id/tvappManagerAppName" becomes "tvappManagerAppName"). It
     * resolves that id through the recorded id tables and returns the first view whose id string
     * equals idToFind, or null.
     */
    private View findExternalViewById(LayoutXmlInflater mParser, View parentView, String idToFind) {
        View foundView = null;
        ArrayList<View> allViews = new ArrayList<>();
        allViews = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) parentView, allViews);

        for (View v : allViews) {
            if (v.getTag() != null && TagUtils.hasTagKey("android:id", v.getTag())) {
                String idString = TagUtils.getTagValue("android:id", v.getTag()).replace("@+id/", "");

                View xx = getViewById(idString, parentView);
                if (xx != null && idString.equals(idToFind)) {
                    foundView = xx;
                    break;
                }
            }

        }
        return foundView;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    /**
     * Every position reports id 0, so row ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * A recycled row is reused as it is. Only a null convertView is inflated, and that inflation
     * is the only time an id table is added.
     */
    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        // find the views
        if (view == null) {
            // parser.getIds() is read right after this inflation, so the stored table maps the XML
            // ids that this inflation created.
            view = LayoutUtils.inflateLayoutView(parser, "", "widget_appmanager_row.xml", parent);
            if (view != null) {
                // A list child needs AbsListView.LayoutParams. The width and height from the
                // inflated layout are copied into that type.
                view.setLayoutParams(new AbsListView.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
                allIds.add(parser.getIds());
            }
        }

        // Each lookup tries the external layout id first and falls back to the compiled resource
        // id when the external layout lacks it.
        TextView tvAppName = (TextView) findExternalViewById(parser, view, "tvappManagerAppName");
        if (tvAppName == null) {
            tvAppName = (TextView) view.findViewById(R.id.tvappManagerAppName);
        }

        TextView tvInstalledApplicationText = (TextView) findExternalViewById(parser, view, "tvAppManagerInstalledApplicationText");
        if (tvInstalledApplicationText == null) {
            tvInstalledApplicationText = (TextView) view.findViewById(R.id.tvAppManagerInstalledApplicationText);
        }
        ImageView ivInstalledApplicationBackground = (ImageView) findExternalViewById(parser, view, "ivAppManagerInstalledApplicationBackground");
        if (ivInstalledApplicationBackground == null) {
            ivInstalledApplicationBackground = (ImageView) view.findViewById(R.id.ivAppManagerInstalledApplicationBackground);
        }

        // set the texts
        if (tvAppName != null) {
            tvAppName.setText(apps.get(pos).getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()));
        }
        if (tvInstalledApplicationText != null) {
            // A running install or uninstall takes precedence over the installed flag, so a row in
            // progress shows the progress text even if the flag has already changed.
            AppState appState = hmAppState.get(apps.get(pos).getName());
            if (appState != null && appState == AppState.INSTALL_PROGRESS) {
                tvInstalledApplicationText.setText(installProgressMessage);
                ivInstalledApplicationBackground.setBackgroundColor(Color.parseColor("#808080"));
                // Click sounds are muted while an operation is running. The listeners below are
                // still attached, and a repeated click is ignored in clickInstallUninstall because
                // the state entry exists.
                ivInstalledApplicationBackground.setSoundEffectsEnabled(false);
            } else if (appState != null && appState == AppState.UNINSTALL_PROGRESS) {
                tvInstalledApplicationText.setText(unInstallProgressMessage);
                ivInstalledApplicationBackground.setBackgroundColor(Color.parseColor("#808080"));
                ivInstalledApplicationBackground.setSoundEffectsEnabled(false);
            } else {
                // In the idle state, the label follows getIsInstalled: the install text for a
                // missing app and the uninstall text for an installed one. Both use the same
                // background.
                if (!apps.get(pos).getIsInstalled()) {
                    tvInstalledApplicationText.setText(installMessage);
                    ivInstalledApplicationBackground.setBackgroundColor(Color.parseColor("#46B4E7"));
                    ivInstalledApplicationBackground.setSoundEffectsEnabled(true);
                } else {
                    tvInstalledApplicationText.setText(uninstallMessage);
                    ivInstalledApplicationBackground.setBackgroundColor(Color.parseColor("#46B4E7"));
                    ivInstalledApplicationBackground.setSoundEffectsEnabled(true);
                }
            }
            // A new listener is attached on every bind and captures pos, so a recycled row acts on
            // the position it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For an APK app that still has a local app folder, the migration screen is
                    // opened. For an APK app without one, the installed package is launched. An
                    // installed zip app instead restarts the launcher with that app as its root.
                    if (apps.get(pos).isApk()) {
                        if (AppStorage.fileLocator.locate(new ObrolioApp(apps.get(pos).getName())).exists()) {
                            // The configuration lookup and the activity start run on a new worker
                            // thread rather than the UI thread.
                            new Thread(() -> {
                                Apk apk = DownloadOtaManager.INSTANCE.getConfigurationInfo(apps.get(pos).getName());
                                boolean isAppStoreGoogle = true;
                                // The flag stays true when there is no configuration or no store
                                // value, and for any store other than "obrolio". Only an exact
                                // "obrolio" match sets it to false.
                                if (apk == null || apk.getAppStoreToUse() == null || !apk.getAppStoreToUse().equals("obrolio"))
                                    isAppStoreGoogle = true;
                                else
                                    isAppStoreGoogle = false;

                                // The migration screen gets the app name and the store flag
                                // computed above. SINGLE_TOP reuses an instance already on top of
                                // the stack.
                                Intent launchIntent = new Intent(GnAppManagerAdapter.this.context, MigrateToApkActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                launchIntent.putExtra("appId", apps.get(pos).getName());
                                launchIntent.putExtra("isAppStoreGoogle", isAppStoreGoogle);
                                GnAppManagerAdapter.this.context.startActivity(launchIntent);
                            }).start();
                        } else {
                            if (apps.get(pos).getIsInstalled()) {
                                AppShortcuts.openApp(context, AppShortcuts.resolvePackageName(apps.get(pos).getName()));
                            }
                        }
                    } else if (apps.get(pos).getIsInstalled()) {
                        ((LayoutActivity) GnAppManagerAdapter.this.context).finish();

                        // Restart the launcher with the selected app as root
                        Intent mStartActivity = Intent.makeRestartActivityTask(GnAppManagerAdapter.this.context
                                .getPackageManager()
                                .getLaunchIntentForPackage(GnAppManagerAdapter.this.context.getPackageName())
                                .getComponent()
                        );
                        // The current activity is finished before this, and the launcher's own
                        // launch component is restarted as a fresh task. newRootPath is the
                        // filename with every ".zip" removed, for example "sales.zip" becomes
                        // "sales".
                        mStartActivity.putExtra("newRootPath", apps.get(pos).getFilename().replace(".zip", ""));
                        GnAppManagerAdapter.this.context.startActivity(mStartActivity);
                    }
                }
            });

            // The bounds check guards against the list having shrunk, through clearApps or
            // clearRemovedApps, after this row was bound. With 3 apps, pos 3 fails 2 >= 3 and the
            // click is dropped.
            ivInstalledApplicationBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (apps != null && apps.size() - 1 >= pos) {
                        AgAppAndroid app = apps.get(pos);
                        clickInstallUninstall(app);
                    }
                }
            });


        }


        // return the view
        return view;
    }

    /**
     * A network connection is required first. After that, an app with a running operation is
     * ignored, an installed app is uninstalled, and a missing app goes through the install checks.
     */
    public void clickInstallUninstall(AgAppAndroid agAppAndroid) {
        if (!NetworkUtils.isNetworkConnected()) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                    ResourceManager.getInstance().getString("@string/$msgBoxInstallApplicationInternetConnection"));
            return;
        }
        // A non-null state means an operation for this app is already running, and the click does
        // nothing. This prevents duplicate installs or uninstalls.
        AppState s = hmAppState.get(agAppAndroid.getName());
        if (s == null) {
            if (agAppAndroid.getIsInstalled()) {
                // The entry is set and the list refreshed before the task starts, so the row turns
                // to progress immediately.
                hmAppState.put(agAppAndroid.getName(), AppState.UNINSTALL_PROGRESS);
                GnAppManagerAdapter.this.notifyDataSetChanged();
                // Uninstalls run on the shared AsyncTask thread pool.
                new UninstallAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, agAppAndroid);
            } else {
                // This server call is started only once the Wi-Fi, version and permission checks
                // below have passed.
                Thread serverTablesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The context must be a LayoutActivity, because the SSO ticket used as the
                        // server credential is read from it when the thread runs.
                        generateServerTables((LayoutActivity) getContextFrom(GnAppManagerAdapter.this), ((LayoutActivity) getContextFrom(GnAppManagerAdapter.this)).getSsoUser().getTicket(), agAppAndroid);
                    }
                });
                // Zip apps go through the Wi-Fi and minimum-version checks, and these only apply
                // when a minimum launcher version is set.
                if (!agAppAndroid.isApk()) {
                    if (agAppAndroid.getMinLauncherVersion() != null) {
                        // Blocks the install only when the Wi-Fi-only preference is on, Wi-Fi is
                        // off and another network is connected.
                        if (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", Boolean.FALSE) && !ConnectivityUtil.isWifiConnected() && NetworkUtils.isNetworkConnected()) {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                                    ResourceManager.getInstance().getString("@string/$msgBoxWifiRequired"));
                            return;
                        } else if (Integer.parseInt(agAppAndroid.getMinLauncherVersion()) > AppShortcuts.getVersionCode()) {
                            // With OTA enabled, the user is offered the launcher's APK URL.
                            // Without it, the user is sent to the store page.
                            if (DownloadOtaManager.INSTANCE.isOtaEnabled()) {
                                DialogHelper.INSTANCE.showDialogWithButton(DialogHelper.DialogType.ERROR, null,
                                        ResourceManager.getInstance().getString("@string/$msgBoxMinimumLauncherVersionNotGoogle"),
                                        ResourceManager.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOkNotGoogle"),
                                        (dialog, i) -> {
                                            dialog.cancel();
                                            // The APK URL is fetched on a worker thread. Opening
                                            // it, finishing the activity and ending the process
                                            // are then posted to the main looper.
                                            new Thread(() -> {
                                                Uri webPage = Uri.parse(DownloadOtaManager.INSTANCE.getApkUrl());
                                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                                                        launchIntent.setData(webPage);
                                                        getContextFrom(GnAppManagerAdapter.this).startActivity(launchIntent);
                                                        ((Activity) StorageHandler.getInstance().getContext()).finish();
                                                        // The process is ended so that the launcher restarts
                                                        // only after the user has updated it.
                                                        System.exit(0);
                                                    }
                                                });

                                            }).start();
                                        },
                                        null);
                            } else {
                                DialogHelper.INSTANCE.showDialogWithButton(DialogHelper.DialogType.INFORMATION, null,
                                        ResourceManager.getInstance().getString("@string/$msgBoxMinimumLauncherVersion"),
                                        ResourceManager.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOk"),
                                        (dialog, i) -> {
                                            dialog.cancel();
                                            // Open the launcher's store page
                                            Intent i2;
                                            // The market: scheme opens the store's details page
                                            // for the launcher package. NEW_TASK is added because
                                            // the start goes through the storage handler's
                                            // context.
                                            i2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.obrolio"));
                                            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            StorageHandler.getInstance().getContext().startActivity(i2);
                                            ((Activity) StorageHandler.getInstance().getContext()).finish();
                                            System.exit(0);
                                        },
                                        null);
                            }
                            // Returning here means no install starts. The dialog's button decides
                            // what happens next.
                            return;
                        }
                    }

                    // Registration with the server, the progress state and the replication thread
                    // all start together. The state entry set here drives the grey row until it is
                    // cleared.
                    serverTablesThread.start();
                    hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                    GnAppManagerAdapter.this.notifyDataSetChanged();
                    new Thread(() -> {
                        // Install threads enter one at a time on the adapter's monitor. The thread
                        // inside polls isReplicating every second until it is false, then claims
                        // it before leaving the block.
                        synchronized (GnAppManagerAdapter.this) {
                            while (isReplicating) {
                                try {
                                    Logger.log(Logger.LogCategory.REPLICATION, TAG, "Replicating obrolio app in progress");
                                    Thread.sleep(1000);
                                } catch (
                                        InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            isReplicating = true;
                        }
                        // Polls every 300 ms, with no upper limit, until the background service is
                        // running, because the configuration pull is started through the storage
                        // handler's data service.
                        while (!ObrolioService.isServiceRunning(context, ObrolioService.class)) {
                            try {
                                Thread.sleep(300);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The flag is cleared as soon as startConfigurationSetPull returns, which
                        // lets the next waiting install proceed.
                        StorageHandler.getInstance().getDataService().startConfigurationSetPull(agAppAndroid.getName());
                        isReplicating = false;
                    }).start();

                } else {
                    // APK installs start only when the download manager's permission check passes.
                    // Otherwise nothing is started and no progress state is set.
                    if (DownloadOtaManager.INSTANCE.checkPermissions(LayoutActivity.instance)) {
                        serverTablesThread.start();
                        hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                        GnAppManagerAdapter.this.notifyDataSetChanged();
                        new Thread(() -> {
                            DownloadOtaManager _downloadOTAManager = DownloadOtaManager.INSTANCE;
                            Apk apk = _downloadOTAManager.getConfigurationInfo(agAppAndroid.getName());
                            if (apk != null) {
                                Configuration configurationAll = _downloadOTAManager.getConfigurationAll();
                                // The repository URL is built by plain concatenation: a repository
                                // base R and an APK name "reader" give R + "apks/reader.apk", so
                                // the base must already end with a separator.
                                if ("obrolio".equals(apk.getAppStoreToUse()) && configurationAll != null) {
                                    Uri uri = Uri.parse(configurationAll.getApkRepoUrl() + "apks/" + apk.getApkName() + ".apk");
                                    _downloadOTAManager.downloadApkFromObrolio((Activity) context, uri, agAppAndroid.getName());
                                } else {
                                    if (configurationAll != null) {
                                        // Without a per-app store match, the global repository's
                                        // store setting decides between the repository download
                                        // and the Play Store installer.
                                        if (configurationAll.getApkRepoAppStoreToUse().equals("obrolio")) {
                                            Uri uri = Uri.parse(configurationAll.getApkRepoUrl() + "apks/" + apk.getApkName() + ".apk");
                                            _downloadOTAManager.downloadApkFromObrolio((Activity) context, uri, apk.getApkName());
                                        } else {
                                            // After handing off to the store installer, the
                                            // progress entry is cleared on the UI thread, because
                                            // notifyDataSetChanged has to run there.
                                            _downloadOTAManager.startGooglePlayStoreInstaller(context, agAppAndroid.getName());
                                            ((Activity) context).runOnUiThread(() -> {
                                                hmAppState.remove(agAppAndroid.getName());
                                                GnAppManagerAdapter.this.notifyDataSetChanged();
                                            });
                                        }
                                    } else {
                                        // Without the global configuration there is no way to
                                        // build a download URL, so the attempt is logged and the
                                        // row returns to idle.
                                        Logger.log(Logger.LogCategory.CONNECTION, TAG, "Cannot reach configurationAll info!");
                                        ((Activity) context).runOnUiThread(() -> {
                                            hmAppState.remove(agAppAndroid.getName());
                                            GnAppManagerAdapter.this.notifyDataSetChanged();
                                        });
                                    }
                                }
                            } else {
                                // With no configuration for this app, the Play Store is used only
                                // when OTA is disabled. Otherwise the failure is logged and the
                                // progress entry is cleared.
                                if (!_downloadOTAManager.isOtaEnabled()) {
                                    _downloadOTAManager.startGooglePlayStoreInstaller(context, agAppAndroid.getName());
                                    ((Activity) context).runOnUiThread(() -> {
                                        hmAppState.remove(agAppAndroid.getName());
                                        GnAppManagerAdapter.this.notifyDataSetChanged();
                                    });
                                } else {
                                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "Cannot download apk for " + agAppAndroid.getName() + "!");
                                    ((Activity) context).runOnUiThread(() -> {
                                        hmAppState.remove(agAppAndroid.getName());
                                        GnAppManagerAdapter.this.notifyDataSetChanged();
                                    });
                                }
                            }
                        }).start();
                    }

                }
            }
        }
    }

    private View getViewById(String idToFind, View parentView) {
        View xx = null;
        for (Hashtable<String, Integer> allIds : allIds) {
            if (!allIds.containsKey(idToFind)) {
                continue;
            }
            xx = parentView.findViewById(allIds.get(idToFind));
            if (xx != null) {
                break;
            }
        }
        return xx;
    }

    /**
     * Returns the adapter's own list rather than a copy. Changes made through it bypass
     * notifyDataSetChanged.
     */
    public ArrayList<AgAppAndroid> getAllApps() {
        return apps;
    }

    /**
     * Linear search by exact app name. It returns the first match, or null when no app has that
     * name.
     */
    public AgAppAndroid getApp(String agAppName) {

        for (AgAppAndroid app : apps) {
            if (app.getName().equals(agAppName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * True when both lists have the same size, every app of the given list is in this one by name
     * and every app present in both has the same display name in the current locale.
     */
    public boolean checkIfListIsIdentical(List<AgAppAndroid> serverApps) {
        // A size mismatch ends the check at once; for example, 3 local apps against 4 server apps
        // returns false. Otherwise, names are checked first and then display names, comparing
        // every pair.
        if (apps.size() != serverApps.size())
            return false;
        else {
            for (AgAppAndroid appServer : serverApps) {
                if (getApp(appServer.getName()) == null)
                    return false;
            }
            for (AgAppAndroid app : apps) {
                for (AgAppAndroid appServer : serverApps) {
                    if (app.getName().equals(appServer.getName())) {
                        if (!app.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()).equals(appServer.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode())))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Static accessors that return this adapter's context and its live app list, which is a raw
     * ArrayList.
     */
    static Context getContextFrom(GnAppManagerAdapter gnAppManagerAdapter) {
        return gnAppManagerAdapter.context;
    }

    static ArrayList getAppsFrom(GnAppManagerAdapter gnAppManagerAdapter) {
        return gnAppManagerAdapter.apps;
    }

    /**
     * Deletes local files on a background thread, using the archive or plain delete routine chosen
     * by the filename, and removes the app's configuration set. It then uninstalls the package for
     * APK apps that are present. onPostExecute runs on the UI thread to refresh the row and
     * broadcast the change.
     */
    class UninstallAsyncTask extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... agAppAndroids) {
            if (AppStorage.fileLocator.locate(new ObrolioApp(agAppAndroids[0].getName())).exists()) {
                if (!AppShortcuts.isArchiveFilename(agAppAndroids[0].getFilename()))
                    AppShortcuts.deleteAppFiles(agAppAndroids[0].getName());
                else
                    AppShortcuts.deleteArchiveAppFiles(agAppAndroids[0].getName());
                ConfigurationSetHandler.deleteConfigSet(agAppAndroids[0].getName());
            }
            if (agAppAndroids[0].isApk())
                if (AppShortcuts.isPackageInstalled(GnAppManagerAdapter.this.context, AppShortcuts.resolvePackageName(agAppAndroids[0].getName())))
                    AppShortcuts.uninstallApp(GnAppManagerAdapter.this.context, AppShortcuts.resolvePackageName(agAppAndroids[0].getName()));

            return agAppAndroids[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid app) {
            // The installed flag is recomputed from disk and the package manager rather than being
            // set to false.
            if (app != null)
                app.setIsInstalled(GnAppManagerAdapter.checkIfAppInstalled(GnAppManagerAdapter.this.context, app));
            GnAppManagerAdapter.hmAppState.remove(app.getName());
            GnAppManagerAdapter.this.notifyDataSetChanged();
            // An explicit broadcast sent to the gateway receiver class with the uninstall action,
            // so other parts of the launcher can react.
            Intent intentUninstall = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
            intentUninstall.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            GnAppManagerAdapter.this.context.sendBroadcast(intentUninstall);
        }
    }

    /**
     * Performs the same removal steps as UninstallAsyncTask. Afterwards, when no APK package is
     * installed, it passes the app back to clickInstallUninstall. Since the progress entry has
     * just been removed and the flag recomputed, an app that is not installed then goes down the
     * install path.
     */
    class UninstallObrolioAppZip extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... agAppAndroids) {
            if (AppStorage.fileLocator.locate(new ObrolioApp(agAppAndroids[0].getName())).exists()) {
                if (!AppShortcuts.isArchiveFilename(agAppAndroids[0].getFilename()))
                    AppShortcuts.deleteAppFiles(agAppAndroids[0].getName());
                else
                    AppShortcuts.deleteArchiveAppFiles(agAppAndroids[0].getName());
                ConfigurationSetHandler.deleteConfigSet(agAppAndroids[0].getName());
            }
            if (agAppAndroids[0].isApk())
                if (AppShortcuts.isPackageInstalled(GnAppManagerAdapter.this.context, AppShortcuts.resolvePackageName(agAppAndroids[0].getName())))
                    AppShortcuts.uninstallApp(GnAppManagerAdapter.this.context, AppShortcuts.resolvePackageName(agAppAndroids[0].getName()));

            return agAppAndroids[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid app) {
            app.setIsInstalled(GnAppManagerAdapter.checkIfAppInstalled(GnAppManagerAdapter.this.context, app));
            GnAppManagerAdapter.hmAppState.remove(app.getName());
            GnAppManagerAdapter.this.notifyDataSetChanged();
            Intent intentUninstall = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
            intentUninstall.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            GnAppManagerAdapter.this.context.sendBroadcast(intentUninstall);

            if (!checkIfAppApkInstalled(GnAppManagerAdapter.this.context, app))
                GnAppManagerAdapter.this.clickInstallUninstall(app);
        }

    }

    /**
     * Registers the app install with the server through an authenticated GET and stores the
     * returned user. It returns true on a 200 response or for "$defaultApp", and false on any
     * other status or any exception. The ticket is sent as the Authorization header, and both
     * timeouts are 20 seconds.
     */
    public static boolean generateServerTables(Activity activity, final String rmsTicket, AgAppAndroid agAppAndroid) {
        boolean result = true;
        HttpsURLConnection conn = null;
        try {
            if (agAppAndroid.getName().equals("$defaultApp"))
                return true;
            // The launcher version, the device serial and the Android API level are added as query
            // parameters to the per-app install endpoint.
            URL url = new URL(ApiPaths.forPath("api/ag/user/install/" + agAppAndroid.getName() + "?launcherVersion=" + ConnectivityUtil.getLauncherVersion() + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT
            )
                    .build());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");


            conn.setRequestProperty("Authorization", rmsTicket);
            int timeout = 20000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            final long epochMillisecondsEstablishTheApiCall = System.currentTimeMillis();
            conn.connect();
            // Every non-200 status is logged and returns false. A 403 also shows a restart dialog,
            // while 404, 504 and 500 get their own log lines. HttpURLConnection caches the status,
            // so the repeated getResponseCode calls do not re-request.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "1. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                    HttpsURLConnection finalConn = conn;
                    (new Handler(activity.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DialogHelper.INSTANCE.showRestartDialog(DialogHelper.DialogType.ERROR,
                                        ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" +
                                                DocumentFields.fields.get("@string/$msgBoxDisabledUserException") + ")",
                                        ResourceManager.getInstance().getString("@string/$msgBoxDisabledUserException") + " Err # " + finalConn.getResponseCode());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "2. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());

                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "3. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "4. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                }
                Logger.log(Logger.LogCategory.CONNECTION, TAG, "Unexpected HTTP response code: " + conn.getResponseCode());
                // Elapsed time is logged in seconds; for example, 1530 ms since the call started
                // logs 1.53.
                Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTables END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);
                return false;
            }
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTablesApiCall: " + url + " END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTablesReadOutput END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);
            AgUserAndroid agRestUser = null;

            String userJson = sb.toString();
            try {
                // An empty body skips the mapping. Mapping errors are caught and printed, so the
                // method continues.
                if (!userJson.equals("")) {
                    agRestUser = ObrolioLauncherApplication.objectMapper.readValue(userJson, AgUserAndroid.class);
                    Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTablesMappingUserToAgUserAndroid END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);
                    Logger.log(Logger.LogCategory.OTHER, TAG, "AGUSER : " + agRestUser.toString());

                    // The activity is only told about the user when the id is non-empty and the
                    // activity is a LayoutActivity.
                    if (agRestUser.getUserId() != null && !agRestUser.getUserId().equals("") && activity instanceof LayoutActivity)
                        ((LayoutActivity) activity).onUserLoaded(agRestUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // print result
            Logger.log(Logger.LogCategory.OTHER, TAG, "Got: " + sb.toString());
            // The user id is also compared against the literal text "null". A user already in the
            // local store is updated and a new one is inserted, and both keep the raw JSON.
            if (agRestUser.getUserId() != null && !agRestUser.getUserId().equals("null")) {
                if (UserStore.findUser(agRestUser.getUserId().toString()) == null) {
                    UserStore.insertUser(agRestUser.getUserId().toString(), agRestUser.getUserName(), null, null, null, userJson);
                    Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTablesInsertingUserToSqlLiteDatabase END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);

                } else
                    UserStore.updateUser(agRestUser.getUserId().toString(), agRestUser.getUserName(), null, null, null, userJson);

                // Records the user-to-app link, with 1 for an APK app and 0 for a zip app.
                UserApplications.INSTANCE.saveUserApplication(agRestUser.getUserId(), agAppAndroid.getName(), agAppAndroid.isApk() ? 1 : 0);
                Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTablesInsertingUserAppSqlLiteDatabase END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);
            }
            Logger.log(Logger.LogCategory.SPEED, TAG, "signup_generateServerTables END: " + (System.currentTimeMillis() - epochMillisecondsEstablishTheApiCall) / 1000.0);
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "5. generatingServerTables ERROR: " + e.getMessage() + "\n" + ((e.getCause() != null) ? e.getCause().toString() : ""));
            result = false;
        } finally {
            // The connection is released on every path, including the early non-200 return. It
            // stays null when the "$defaultApp" shortcut returns before any connection is made.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }


    /**
     * Sorts in place by display name in the current locale code and then refreshes the list. The
     * collator always uses German rules, so accented letters sort next to their base letters
     * instead of after 'z'.
     */
    public void sortApps() {

        final Collator coll = Collator.getInstance(Locale.GERMAN);

        Collections.sort(apps, new Comparator<AgAppAndroid>() {
            @Override
            public int compare(AgAppAndroid o1, AgAppAndroid o2) {
                String langCode = ObrolioLauncherApplication.getLocaleCode();
                // The names look swapped, but the final compare puts o1 before o2, so the order is
                // ascending. Apps without a name are sorted last.
                String value1 = o2.getDisplayNameByLocale(langCode);
                String value2 = o1.getDisplayNameByLocale(langCode);
                if (value2 == null || value1 == null)
                    return value2 == value1 ? 0 : (value2 == null ? 1 : -1);
                return coll.compare(value2, value1);
            }
        });

        notifyDataSetChanged();
    }

}
