/*
 * Shows the signed-in user's applications as a filterable list with an "all" tab and an
 * "installed" tab, and installs an app once its configuration set finishes replicating. Inflation
 * and view binding run from the constructor; setupWidget fills the list, registers the download
 * and package receivers and starts a polling loop on the main looper. Every 5000 ms that loop
 * rebuilds the list and either logs in again through SSO or fetches the user with the current
 * ticket, and processFinish feeds the results back into the activity. Broadcasts and the static
 * ADAPTER_FILTER decide which rows setupAgAppsList keeps, and removeWidget undoes the
 * registrations and stops the loop.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import logging.Logger;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.SsoUser;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import app.actions.DeviceSerial;

import app.action.ActionHandler;

import app.diagnostics.AppShortcuts;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.LayoutUtils;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;

import async.SsoLoginTask;
import async.UserLoginTask;

import callbacks.AsyncResponse;
import callbacks.GinstrWidget;

import api.ApiPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import files.AppStorage;

public class GnAppManager extends LinearLayout implements GnWidgetLifeCycle, BroadcastedIntentEventListener, GnWidgetOrientationChange, AsyncResponse, GinstrWidget, LayoutActivity.LifecycleListener {

    private static final String TAG = "com.obrolio.widgets.GnAppManager";

    BroadcastReceiver downloadCompleteReceiver;
    BroadcastReceiver installationCompleteReceiver;

    /**
     * Holds either "ALL_APPS" or "INSTALLED_APPS"; being static, the chosen tab is shared by every
     * instance and outlives a single widget within the process.
     */
    private static String ADAPTER_FILTER = "ALL_APPS";

    private Context context;

    private int orientation;

    private String thisControlId;

    private ListView lstApps;

    private ImageView ivAllApplications;
    private ImageView ivInstalledApplications;

    private GnEditText gnSearchField;

    GnAppManagerAdapter gnAppManagerAdapter;

    Map layoutConfigurationMap;

    /**
     * Set by setupWidget and cleared by removeWidget; newBroadcastIntentArrived ignores every
     * broadcast while it is false.
     */
    public boolean isVisible;

    /**
     * Non-null exactly while the polling loop is meant to run; repRunnable returns without
     * reposting once it is null, which is how the loop stops.
     */
    private Handler replicationHandler;
    boolean isLayoutActivityVisible = true;

    /**
     * Delays the list refresh until typing pauses, using typingTimeInterval as the quiet period.
     */
    RefreshHandler rhTypingEnd;

    /**
     * Search text used for the last rebuild; starting as null means the first setupAgAppsList call
     * rebuilds whenever the field's text is non-null.
     */
    private String lastSearchedText = null;
    private Long typingTimeInterval = 1000L;
    private String onTypingEndAction = null;
    private boolean triggerOnTypingEndEmptyItem = true;
    private String onTypingStartAction = null;
    private boolean typingStartActionExecuted = false;


    /**
     * Constructor used for XML inflation; orientation keeps its default of 0 and is passed as such
     * to the adapter and the login tasks.
     */
    public GnAppManager(Context context, AttributeSet attrs) {
        super(context, attrs);


        this.context = context;

        createView();

    }


    /**
     * Constructor for code-created widgets; the orientation is stored before createView, because
     * the adapter built there receives it.
     */
    public GnAppManager(Context context, int orientation) {
        super(context);

        this.context = context;

        this.orientation = orientation;

        createView();
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void onAllMethodsInvoked(View controlView) {

    }


    /**
     * Inflates the widget's layout, binds its child views and wires the tab clicks; it runs from
     * both constructors, so the context must already be a LayoutActivity.
     */
    private void createView() {

        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        layoutConfigurationMap = layoutConfiguration();

        // Reverse-looks up this view's numeric id among the activity's screen ids to get the
        // string id that picks the layout variant.
        thisControlId = LayoutUtils.getKeyByValue(this.getId(), getLayoutActivity().getScreenIds());

        LayoutXmlInflater inflater = new LayoutXmlInflater(getLayoutActivity());



        View viewComponent = LayoutUtils.inflateLayoutView(inflater, thisControlId, "widget_en_app_manager.xml", this);

        // The manage-apps label only exists once the layout has been added, so this guard keeps a
        // second call from inflating and binding the views twice.
        if (findViewById(R.id.tvAppManagerManageApps) == null) {

            addView(viewComponent);

            bindExternalViews(inflater);

            // Highlights the tab matching the static filter, since a filter chosen earlier in the
            // process survives into a newly created widget.
            if(ADAPTER_FILTER.equals("ALL_APPS")) {
                ivAllApplications.setBackgroundColor(Color.parseColor("#46B4E7"));
                ivInstalledApplications.setBackgroundColor(Color.parseColor("#00000000"));
            }else {
                ivAllApplications.setBackgroundColor(Color.parseColor("#00000000"));
                ivInstalledApplications.setBackgroundColor(Color.parseColor("#46B4E7"));
            }

            // Built only after bindExternalViews, because the adapter needs the bound list view.
            gnAppManagerAdapter = new GnAppManagerAdapter(getLayoutActivity(), inflater, lstApps,orientation);


            // Click listener on the all applications icon
            if (ivAllApplications != null) {
                ivAllApplications.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Switching tabs empties the adapter and the search text before
                        // rebuilding, so rows from the other filter or an old search do not
                        // remain.
                        ADAPTER_FILTER = "ALL_APPS";

                        ivAllApplications.setBackgroundColor(Color.parseColor("#46B4E7"));
                        ivInstalledApplications.setBackgroundColor(Color.parseColor("#00000000"));


                        gnAppManagerAdapter.clearApps();

                        gnSearchField.getEditText().setText("");

                        setupAgAppsList();
                    }
                });
            }

            // Click listener on the installed applications icon
            if (ivInstalledApplications != null) {
                ivInstalledApplications.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ADAPTER_FILTER = "INSTALLED_APPS";

                        ivInstalledApplications.setBackgroundColor(Color.parseColor("#46B4E7"));
                        ivAllApplications.setBackgroundColor(Color.parseColor("#00000000"));


                        gnAppManagerAdapter.clearApps();

                        gnSearchField.getEditText().setText("");

                        setupAgAppsList();
                    }
                });
            }

            lstApps.setCacheColorHint(Color.TRANSPARENT);
            lstApps.setAdapter(gnAppManagerAdapter);


        }
    }

    /**
     * Returns the id of the pager's current view; RefreshHandler compares it to see whether the
     * user moved to another layout while a refresh was pending.
     */
    private int getCurrentLayout() {
        LayoutActivity layout = (LayoutActivity) context;
        int vPos = layout.pager.getCurrentView().getId();
        return vPos;
    }


    /**
     * Walks this view's subtree, reads each tagged "android:id" value without its "@+id/" prefix,
     * maps it through the inflater's id table and stores the four known controls in their fields;
     * any control not found leaves its field null.
     */
    private void bindExternalViews(LayoutXmlInflater inflater) {

        Hashtable hashtable = inflater.getIds();

        ArrayList<View> controls = new ArrayList<View>();
        controls = (ArrayList<View>) LayoutUtils.collectSubtree(this, controls);
        for (View control : controls) {

            if (control.getTag() != null && TagUtils.hasAttribute("android:id", control.getTag())) {
                String controlIdName = TagUtils.getAttribute("android:id", control.getTag()).replace("@+id/", "");
                if (hashtable.containsKey(controlIdName)) {
                    int controlId = (int) hashtable.get(controlIdName);
                    View externalControl = findViewById(controlId);

                    if (externalControl != null) {
                        if (controlIdName.equals("lstAppManagerAppsList")) {
                            lstApps = (ListView) externalControl;
                        }else if (controlIdName.equals("ivAppManagerInstalledApplicationBackground")) {
                            ivInstalledApplications = (ImageView) externalControl;
                        }else if (controlIdName.equals("ivAppManagerAllApplicationBackground")) {
                            ivAllApplications = (ImageView) externalControl;
                        }else if (controlIdName.equals("ivSearchField")) {
                            gnSearchField = (GnEditText) externalControl;
                        }
                    }
                }

            }

        }
    }

    /**
     * Attaches a watcher that, while the search field is focused, runs the start action at most
     * once and then restarts the debounce timer on each edit.
     */
    private void checkTypingTimeAction() {
        rhTypingEnd = new RefreshHandler();
        gnSearchField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text restarts the timer only when triggerOnTypingEndEmptyItem is true,
                // which is its default, so clearing the field also refreshes the list.
                if (gnSearchField.getEditText().isFocused() && (triggerOnTypingEndEmptyItem || s.toString().length() > 0)) {
                    if (!typingStartActionExecuted && onTypingStartAction != null && !onTypingStartAction.equals("")) {
                        executeTypingStartAction();
                    }
                    rhTypingEnd.sleep(typingTimeInterval);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    private void executeTypingStartAction() {
        typingStartActionExecuted = true;
    }

    /**
     * Needs createView to have built the adapter; it rebuilds the list from scratch, starts
     * polling and registers the listeners and receivers that removeWidget later removes.
     */
    @Override
    public void setupWidget() {
        isVisible = true;

        gnAppManagerAdapter.clearApps();
        setupAgAppsList();
        startContinuousUserChecks(this);

        getLayoutActivity().addLifecycleListener(this);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        // download complete broadcast receiver
        downloadCompleteReceiver = DownloadOtaManager.INSTANCE.getDownloadCompleteReceiver();
        // install complete broadcast receiver
        installationCompleteReceiver = DownloadOtaManager.INSTANCE.getInstallationCompleteReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);


        // From API 33 the flag argument of registerReceiver is available, and the receiver is
        // registered as exported.
        if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            context.registerReceiver(downloadCompleteReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadCompleteReceiver, intentFilter);
        }

        // Despite its name this filter matches package additions, and the "package" data scheme is
        // required for those broadcasts to match.
        IntentFilter intentFilterUninstall = new IntentFilter();
        intentFilterUninstall.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterUninstall.addDataScheme("package");

        if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            context.registerReceiver(installationCompleteReceiver, intentFilterUninstall, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(installationCompleteReceiver, intentFilterUninstall);
        }

    }

    /**
     * Reverses setupWidget: stops polling, drops both listeners, unregisters the receivers and
     * clears the shared per-app state.
     */
    @Override
    public void removeWidget() {

        isVisible = false;

        // The pending repRunnable is taken off the handler, so a setup that follows at once starts
        // the only polling loop.
        if (replicationHandler != null) {
            replicationHandler.removeCallbacks(repRunnable);
            replicationHandler = null;
        }

        ((LayoutActivity) context).removeLifecycleListener(this);
        BroadcastsIntentHandler.getInstance().removeBroadcastedIntentEventListener(this);

        // Detaching download complete and installation complete broadcast receivers
        if (downloadCompleteReceiver != null) {
            ((Activity) context).unregisterReceiver(downloadCompleteReceiver);
        }

        if (installationCompleteReceiver != null) {
            ((Activity) context).unregisterReceiver(installationCompleteReceiver);
        }

        // hmAppState is static, so clearing it here also affects every other adapter instance.
        GnAppManagerAdapter.hmAppState.clear();

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler eventHandlerReference) {

    }

    /**
     * Reacts to launcher broadcasts only while the widget is visible.
     */
    @Override
    public void newBroadcastIntentArrived(Intent intent) {

        if (isVisible) {
            switch (intent.getAction()) {

                case "com.obrolio.CONFIGURATION_REPLICATED":
                    if (intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME") != null) {
                        String filter = intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME");

                        // Only replication filters for configuration sets start an install; any
                        // other filter name is ignored without a log entry.
                        if (filter.startsWith("configurationSetReplicationFilter/configurationSet")) {
                            gnAppManagerAdapter.isReplicating = false;

                            // The prefix "configurationSetReplicationFilter/configurationSet" is
                            // 50 characters long, so for
                            // "configurationSetReplicationFilter/configurationSetnotes" this
                            // yields "notes".
                            String appId = filter.substring(50, filter.length());

                            AgAppAndroid app = gnAppManagerAdapter.getApp(appId);
                            if (app != null) {
                                InstallOperation installOperation = new InstallOperation();
                                // Each install gets its own new single-thread executor, so
                                // installs of different apps can run at the same time.
                                installOperation.executeOnExecutor(Executors.newSingleThreadExecutor(), app);
                            } else {
                                Logger.log(Logger.LogCategory.EXCEPTION, TAG, appId + " is missing in GnAppManagerAdapter! Installation aborted!");
                            }
                        }

                    } else {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Missing extra in filterName");
                    }

                    break;
                case "com.obrolio.APPLICATION_INSTALLED":
                case "com.obrolio.APPLICATION_UNINSTALLED":
                    // An install always rebuilds the list, but an uninstall rebuilds it only in
                    // the installed-only view, where the removed app's row has to go.
                    if (intent.getAction().equals("com.obrolio.APPLICATION_UNINSTALLED") && !ADAPTER_FILTER.equals("INSTALLED_APPS")) {
                        break;
                    }

                    gnAppManagerAdapter.clearApps();
                    setupAgAppsList();
                    break;

                default:
                    break;

            }
        }

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Refreshes every row's installed flag when the activity resumes, then does the same pass
     * again 1000 ms later on the main thread, so a status that changes within that second is also
     * shown.
     */
    @Override
    public void onResume() {

        for (AgAppAndroid app : gnAppManagerAdapter.getAllApps()) {
            app.setIsInstalled(checkIfAppInstalled(app));
        }
        gnAppManagerAdapter.notifyDataSetChanged();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (AgAppAndroid app : gnAppManagerAdapter.getAllApps()) {
                    app.setIsInstalled(checkIfAppInstalled(app));
                }
                gnAppManagerAdapter.notifyDataSetChanged();
            }
            },1000);
    }

    /**
     * Counts an app as installed if it is an APK whose resolved package is on the device, or
     * otherwise if its app folder exists and holds at least one entry; an exception while listing
     * the folder leaves the result false.
     */
    private boolean checkIfAppInstalled(AgAppAndroid app) {

        String pkg = app.getName();

        if (app.isApk() && AppShortcuts.isPackageInstalled(context, AppShortcuts.resolvePackageName(pkg))) {
            return true;
        }

        Boolean isInstalled = false;

        File applicationFolder = AppStorage.fileLocator.getAppFolder(new ObrolioApp(pkg));
        if (applicationFolder.exists()) {
            try {
                if (applicationFolder.list() != null && applicationFolder.list().length > 0) {
                    isInstalled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isInstalled;

    }

    @Override
    public boolean invokeObrolioMethod(String invokedMethod, View controlView, String userInput, String formId, LayoutXmlInflater inflater) {
        return false;
    }

    /**
     * One polling tick: it stops when the loop is cancelled or no SSO user exists, otherwise it
     * rebuilds the list, renews the session or fetches the user, and reschedules itself 5000 ms
     * later.
     */
    public Runnable repRunnable = new Runnable() {
        @Override
        public void run() {

            if (replicationHandler == null || getLayoutActivity().getSsoUser() == null) {
                return;
            }

            setupAgAppsList();

            // Without a ticket the saved login data is replayed, by user and password when its NFC
            // value is empty and by NFC otherwise; missing login data is only logged, and the loop
            // still continues.
            if (getLayoutActivity().getSsoUser().getTicket() == null) {
                if (getLayoutActivity().getLoginData() != null) {
                    if (getLayoutActivity().getLoginData().getNfc().equals("")) {
                        try {
                            new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, GnAppManager.this, orientation, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), getLayoutActivity().getLoginData());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            new SsoLoginTask(SsoLoginTask.LoginType.NFC, GnAppManager.this, orientation, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), getLayoutActivity().getLoginData());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Logger.log(Logger.LogCategory.EXCEPTION, TAG, "repRunnable: getLayoutActivity().getLoginData() is NULL... aborting!");
                }
            } else {
                httpGetAgUser(getLayoutActivity().getSsoUser().getTicket());
            }

            // Post the next repRunnable
            replicationHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Starts the loop only when no handler exists, so repeated setupWidget calls do not start
     * parallel loops; the first tick is posted through the given view and later ticks through
     * replicationHandler.
     */
    public void startContinuousUserChecks(View view) {
        if (!isUserChecksRunning() && replicationHandler == null) {
            replicationHandler = new Handler(Looper.getMainLooper());
            view.postDelayed(repRunnable, 0);
        }
    }


    public void stopContinuousUserChecks() {
        if (replicationHandler != null) {
            replicationHandler.removeCallbacks(repRunnable);
            replicationHandler = null;
        }
    }

    public boolean isUserChecksRunning() {
        if (replicationHandler != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Requests the user record with the launcher version, device serial and API level as query
     * parameters, adding the locale only when the PREF_KEY_LOCALE preference is non-empty; this
     * widget is passed as the callback, and AgUser outputs are handled in processFinish.
     */
    private void httpGetAgUser(String ticket) {
        try {
            UserLoginTask userLoginTask = new UserLoginTask(this, orientation, ticket, true);

            String url = ApiPaths.resolve("api/ag/user?launcherVersion=" + String.valueOf(ConnectivityUtil.getLauncherVersion()) + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT);

            if (!PrefsHelper.getString("PREF_KEY_LOCALE", "").equals("")) {
                userLoginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), url + "&locale=" + ObrolioLauncherApplication.getLocaleCode());
            } else {
                userLoginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the adapter in line with the user's visible apps, doing work only when the filtered
     * list differs from the adapter or the search text changed since the last rebuild.
     */
    private void setupAgAppsList() {

        // A copy is taken because filterListOfApps removes entries from the list it gets, which
        // would otherwise shrink the user's own application list.
        List<AgAppAndroid> tempList = new ArrayList<>(getLayoutActivity().getAgUser().getApplications());
        tempList = filterListOfApps(tempList);

        if (!gnAppManagerAdapter.checkIfListIsIdentical(tempList) || !gnSearchField.getText().equals(lastSearchedText)) {
            lastSearchedText = gnSearchField.getText();

            gnAppManagerAdapter.clearRemovedApps(tempList);

            // Existing rows are updated in place and new apps appended; in the installed-only
            // view, apps not installed are skipped after their flag is computed.
            for (AgAppAndroid app : tempList) {
                app.setIsInstalled(checkIfAppInstalled(app));

                AgAppAndroid adapterApp = gnAppManagerAdapter.getApp(app.getName());

                if (ADAPTER_FILTER.equals("INSTALLED_APPS") && !app.getIsInstalled()) {
                    continue;
                }

                if (adapterApp != null) {
                    // Update changes

                    adapterApp.setDisplayName(app.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()));
                    adapterApp.setFilename(app.getFilename());
                    adapterApp.setIsInstalled(app.getIsInstalled());
                    adapterApp.setName(app.getName());
                    adapterApp.setMinLauncherVersion(app.getMinLauncherVersion());
                } else {
                    // Add newly added row
                    gnAppManagerAdapter.addApp(app);
                }

            }


            // Sorting runs after all rows are added or updated, so new rows take their place in
            // the sorted order.
            if (lstApps.getAdapter() != null) {

                ((GnAppManagerAdapter) lstApps.getAdapter()).sortApps();
            }
        }
    }

    /**
     * Clearing first makes every row get re-added for the new orientation rather than only
     * updated.
     */
    @Override
    public void onOrientationChange() {
        gnAppManagerAdapter.clearApps();
        setupAgAppsList();
    }


    /**
     * Installs one app off the main thread by deploying its configuration set, then adds a
     * launcher shortcut if it is installed and has none, returning the app's name for
     * onPostExecute.
     */
    private class InstallOperation extends AsyncTask<AgAppAndroid, String, String> {
        @Override
        protected String doInBackground(final AgAppAndroid... app) {

            Logger.log(Logger.LogCategory.OTHER, TAG, app[0] + " - Install operation START!");

            try {

                // Deployment is skipped for an app already installed; exceptions are only printed,
                // and the installed check below still runs.
                if (!checkIfAppInstalled(app[0])) {

                    Logger.log(Logger.LogCategory.OTHER, TAG, app[0] + " - getConfigurationSetIdByAppId START!");

                    String appId = app[0].getName();

                    StorageHandler sh = StorageHandler.getInstance();
                    String userId = "system";

                    // The configuration set id is read from the document store of the fixed
                    // "system" user and not from the signed-in user's store.
                    String configSetId = sh.createDocumentStore(userId).getConfigurationSetId(appId);

                    Logger.log(Logger.LogCategory.OTHER, TAG, app[0] + " - getConfigurationSetIdByAppId END!");

                    Logger.log(Logger.LogCategory.OTHER, TAG, configSetId + " - deployConfigSets START!");

                    ConfigurationSetHandler.deployConfigSetById(configSetId, false, false);

                    Logger.log(Logger.LogCategory.OTHER, TAG, configSetId + " - deployConfigSets END!");

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (checkIfAppInstalled(app[0])) {
                if (!AppShortcuts.hasShortcut(app[0].getName())) {
                    try {
                        AppShortcuts.updateShortcuts(Arrays.asList(app[0].getName()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            Logger.log(Logger.LogCategory.OTHER, TAG, app[0] + " - Install operation END!");

            return app[0].getName();
        }

        @Override
        protected void onPostExecute(String appId) {

            gnAppManagerAdapter.hmAppState.remove(appId);

            AgAppAndroid app = gnAppManagerAdapter.getApp(appId);
            if (app != null) {
                app.setIsInstalled(checkIfAppInstalled(app));
            }


            gnAppManagerAdapter.notifyDataSetChanged();

            // Broadcast
            Intent intentInstalationComplete = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
            intentInstalationComplete.setAction("com.obrolio.APPLICATION_INSTALLED");
            context.sendBroadcast(intentInstalationComplete);

        }
    }

    /**
     * Refreshes the apps list once typing has paused, unless the current layout changed meanwhile.
     */
    class RefreshHandler extends Handler {
        /**
         * Pager view id recorded when the current wait began; -1 until sleep is first called.
         */
        int layoutAtStartOfSleep = -1;

        @Override
        public void handleMessage(Message msg) {
            // A refresh queued on one layout is dropped if the pager shows another view by the
            // time it fires.
            if (getCurrentLayout() != layoutAtStartOfSleep) {
                return;
            }
            setupAgAppsList();
        }

        /**
         * Removing any queued message before sending a new one debounces the refresh, so typing
         * "a", "b", "c" within 1000 ms triggers one refresh, 1000 ms after "c".
         */
        public void sleep(long delayMillis) {
            layoutAtStartOfSleep = getCurrentLayout();
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Apply filters on AgApps list
     */
    private List<AgAppAndroid> filterListOfApps(List<AgAppAndroid> apps) {
        Iterator<AgAppAndroid> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AgAppAndroid app = iterator.next();

            if (app.getShamVersion() != null || app.isHidden()) {
                iterator.remove();
            } else {
                if (gnSearchField.getText().length() == 0 || app.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()).trim().toLowerCase().contains(gnSearchField.getText().trim().toLowerCase())) {

                } else {
                    iterator.remove();
                }

            }
        }

        return apps;
    }


    @Override
    public void onSetTagComplete(Object appView) {

    }

    @Override
    public void processFinish(Bundle savedInstanceState) {

    }

    @Override
    public <T> void processFinish(T output, String stringResponse) {

    }

    /**
     * An AgUser with a null user id is ignored; any other AgUser is handed to the activity and the
     * list rebuilt from it.
     */
    @Override
    public <T> void processFinish(T output) {
        if (output instanceof AgUser) {

            AgUserAndroid tempUser = (AgUserAndroid) output;

            if (tempUser.getUserId() == null) {
                return;
            }

            getLayoutActivity().onUserLoaded(tempUser);

            setupAgAppsList();
        }

        // Storing the SSO user gives the next polling tick a ticket, so that tick fetches the user
        // instead of logging in again.
        if (output instanceof SsoUser) {
            getLayoutActivity().setSsoUser((SsoUser) output);
        }
    }

    /**
     * Casts the stored context, so the widget must be created with a LayoutActivity context or a
     * ClassCastException follows.
     */
    private LayoutActivity getLayoutActivity() {
        return ((LayoutActivity) context);
    }


}
