/*
 * Hosts the screens of the currently selected app and routes everything that reaches them.
 * onCreate defers initializeSession and loadScreens by 200 ms. loadScreens inflates start.xml and
 * activity.xml into rootView, hands the screen ids in rootIds to the pager and starts a loader
 * thread. Back presses first run the configured back actions; goScreenBack then pops pager
 * positions from screenStack and drops screens from rootIds, screenIds and the view registry.
 * Activity results are routed by request code and NFC intents go to registered readers. Four
 * self-rescheduling handlers and a static Rx interval run sync, user checks, event tracking,
 * backups and device history posting until onDestroy.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.inviu.ag.user.NetworkEvent;
import com.talrovik.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EnSpecialViews;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutLoaderThread;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.layout.ScreenFragment;
import com.obrolio.layout.ViewIdStore;
import com.obrolio.layout.ViewRegistry;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.services.NetworkStatusChecker;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.VariablesLoader;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.utils.update.UpdateStatesListener;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnResetPassword;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;
import app.actions.AgUserClient;
import app.actions.AddressLocation;
import app.actions.DeviceSerial;
import app.actions.DocumentPickerService;
import app.actions.GpsLocationTracker;
import com.obrolio.android.nfcservice.NfcService;
import app.actions.NfcVariableReader;
import app.actions.PhotoCaptureService;
import app.actions.ReplicationDetailsStore;
import app.actions.SsoClient;
import app.actions.VideoCaptureService;
import app.actions.WidgetDataChangeRegistry;
import api.ApiPaths;
import api.DeviceSerialFetcher;
import api.StartupHelper;
import app.backup.AppDatabase;
import app.backup.BackupManager;
import data.NetworkEventStore;
import data.PendingNetworkEvent;
import app.backup.UserStore;
import app.backup.VariableStore;
import app.columns.ColumnDefinitions;
import app.model.ActionSet;
import files.AppStorage;
import files.FileExporter;
import app.diagnostics.AppInitializer;
import app.diagnostics.NetworkUtils;
import helpers.AppResumeHelper;
import app.diagnostics.AppShortcuts;
import app.diagnostics.BitmapUtils;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.CrashReporter;
import helpers.DeviceUtils;
import app.diagnostics.DialogHelper;
import app.diagnostics.DialogHelper.DialogType;
import app.diagnostics.LayoutUtils;
import helpers.LoginGuard;
import app.diagnostics.PermissionHelper;
import app.diagnostics.PrefsHelper;
import helpers.SyncRunner;
import app.diagnostics.XmlDocuments;
import utils.ResourceParser;
import listeners.LifecycleHost;
import app.service.ListenerHost;
import app.service.ResumeListener;
import listeners.ScanService;
import app.service.ServiceHost;
import app.service.ServiceLifecycle;
import app.service.ServiceReadyListener;
import logging.BuildInfo;
import logging.EventTracer;
import logging.Logger;
import logging.Logger.LogCategory;
import logging.ToastHelper;
import app.replication2.ReplicationSetup;
import app.query2.CouchbaseRequestDao;
import app.replication.ReplicatorRegistry;
import app.resources.ResourceCache;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import app.security.EncryptionMigration;
import app.security.StringCipher;
import async.SsoLoginTask;
import async.UserLoginTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Main activity of the launcher; loads and hosts the screens of the current app.
 */
public class LayoutActivity extends FragmentActivity implements BroadcastedIntentEventListener, ListenerHost, LifecycleHost, ServiceReadyListener {

    /**
     * The most recently created activity. onCreate finishes any earlier one and stores itself
     * here, and onDestroy uses it to restart the history sync on a newer instance. Being static,
     * it outlives the activity until the next one replaces it.
     */
    public static LayoutActivity instance;

    private static String TAG = "com.obrolio.activities.LayoutActivity";

    /**
     * Orientation the screens were inflated for, -1 until initializeSession reads the
     * configuration. loadScreens runs widget setup and setContentView only when its argument still
     * equals this value, and onConfigurationChanged overwrites it with the new orientation.
     */
    public int orientation = -1;
    /**
     * Copy of orientation taken in onPause. The photo result branch of dispatchActivityResult
     * applies it again for the time of processing when the device came back from the camera in
     * another orientation.
     */
    public int savedOrientation = -1;
    public View rootView;
    /**
     * Names of layout files passed through loadConfigXml. They are recorded only while this list
     * exists: initializeSession creates it and goScreenBackCleanup sets it to null.
     */
    public ArrayList loadedConfigFiles;
    /**
     * Screen view ids in pager order; a pager position is an index into this list. That is why
     * screenStack, which stores positions, is translated through indexOf. After each change the
     * list is handed to the pager again with setRootIds so both agree.
     */
    public ArrayList<Integer> rootIds;
    public FragmentViewPager pager;
    /**
     * The LayoutLoaderThread started at the end of loadScreens. It is interrupted when back leaves
     * the first screen and in onDestroy.
     */
    public Thread loaderThread;
    public AgUserAndroid agUser;

    /**
     * Lazily creates an empty user, so callers of this getter never get null. The field itself can
     * still be null, and startHistorySync and UserCheckHandler check it directly.
     */
    public SsoUser getSsoUser() {
        if (ssoUser == null) {
            ssoUser = new SsoUser();
        }

        return ssoUser;
    }

    public SsoUser ssoUser;
    public EnSpecialViews specialViews;
    /* the hashtable of screen name - view id pairs */
    public Hashtable<String, Integer> screenIds; public Hashtable<Integer, String> previousScreenIds;
    public String currentScreen, pendingScreen;
    public int pendingCount;
    /**
     * Main-looper handler created in onCreate. It runs the delayed session setup, is passed to
     * loadScreens, and is set to null by goScreenBackCleanup.
     */
    public Handler mainHandler;
    public GnLogin loginWidget;
    public boolean isPaused;

    /**
     * Cleared and dropped by goScreenBackCleanup together with the other screen tables.
     */
    public Hashtable tempScreenIds;

    /**
     * Built by loadScreens, which inflates both start.xml and activity.xml through this one
     * instance. Cleanup calls clearViews on it before releasing it.
     */
    public LayoutXmlInflater layoutBuilder;
    public String pendingSettings;
    /**
     * Filled through addServiceLifecycle, which appends without a duplicate check.
     */
    private ArrayList<ServiceLifecycle> serviceLifecycles = new ArrayList<>();

    /* locations gps listeners */
    private ArrayList<GpsLocationTracker> gpsListeners;
    /**
     * Receives QR code results. dispatchActivityResult hands it the OK result and calls finishScan
     * after both OK and other results, then clears the action handler extras.
     */
    private ScanService nfcService;
    /**
     * Each of these is set by the widget or action that started the matching external activity, so
     * dispatchActivityResult knows whom to give the result. Cleanup drops all of them except
     * mediaAction.
     */
    private GnCaptureSignature signatureWidget;
    private GnMediaAction mediaAction;
    private PhotoCaptureService photoService;
    private VideoCaptureService videoService;
    private DocumentPickerService documentService;

    /**
     * Lazily creates the holder. checkResetIntent replaces it with a new one carrying the reset
     * ticket. showPasswordReset reads the field directly, so it sees null when nothing created it.
     */
    public EnSpecialViews getSpecialViews() {
        if (specialViews == null) {
            specialViews = new EnSpecialViews();
        }

        return specialViews;
    }

    /**
     * Credentials of the current login. The history sync and UserCheckHandler read them to log in
     * again, and the account-disabled broadcast reads them too; each picks NFC or user/password
     * login from whether the nfc value is empty.
     */
    private LoginData loginData;
    /**
     * Wrapped in synchronized collections, so single add, remove and contains calls from the
     * worker threads started here are atomic. Iteration in notifyResume and notifyPause takes no
     * lock.
     */
    private List<ResumeListener> resumeListeners = Collections.synchronizedList(new ArrayList<ResumeListener>());
    private List<ServiceHost> serviceHosts = Collections.synchronizedList(new ArrayList<ServiceHost>());
    /**
     * NFC readers keyed by widget id, kept in ascending key order by the comparator, so a -1 entry
     * comes first in handleNfcIntent. Cleanup sets the map to null; addWidget then recreates it as
     * a plain HashMap without that ordering.
     */
    private Map<Integer, NfcVariableReader> nfcWidgets = Collections.synchronizedMap(new TreeMap<Integer, NfcVariableReader>(new Comparator<Integer>() {
        @Override
        public int compare(Integer first, Integer second) {
            return first.compareTo(second);
        }
    }));
    /**
     * Receive onResume, onPause and onDestroy through dispatchLifecycle. The list is cleared right
     * after the destroy dispatch.
     */
    private List<LifecycleListener> lifecycleListeners = Collections.synchronizedList(new ArrayList<LifecycleListener>());

    NetworkStatusChecker networkChecker;

    /**
     * Dialog shown for the database-unauthorized broadcast. It is kept so that a second broadcast
     * arriving while it is still showing opens no second dialog.
     */
    AlertDialog errorDialog;

    /**
     * Scope strings matched by dispatchLifecycle's switch. Any other string matches no case and
     * notifies nobody.
     */
    private static final String ON_PAUSE = "pause";
    private static final String ON_RESUME = "resume";
    private static final String ON_DESTROY = "destroy";

    /**
     * Each of these handlers reposts message 0 to itself. onDestroy removes that message and drops
     * the reference, which ends the chain.
     */
    private SyncScheduleHandler syncHandler;
    private UserCheckHandler userCheckHandler;
    private KeepAliveHandler keepAliveHandler;
    private RefreshHandler refreshHandler;
    public ViewGroup overlayContainer;
    /**
     * Becomes true when the string-replacement setting is applied, and a main-looper runnable
     * resets it to false 1000 ms later.
     */
    public static boolean replacingStrings;
    /**
     * Set false in initializeSession and true in onDestroy once cleanup has run.
     */
    public static boolean destroyed;

    /**
     * Data Handler used by actions to execute app actions
     */
    public AddressLocation dataHandler = null;

    /**
     * Set once the app update alarm has been executed for the loaded user
     */
    boolean updateScheduled = false;

    /**
     * Views per screen id whose visible area swallows touch events
     */
    HashMap touchableViews = new HashMap();

    /**
     * Set while a back navigation is in progress; cleared on touch release.
     */
    public boolean navigatingBack = false;

    /** While set, GnEditText's focus listener ignores focus changes. */
    public boolean suppressFocusHandling = false;

    /**
     * History of pager positions, used when going back - pop(), push()
     */
    public Stack<Integer> screenStack = new Stack<>();

    /**
     * Set when the last registered nfc widget has received the nfc intent
     */
    public boolean nfcDispatchComplete = false;
    /**
     * Static, so all instances share it. startHistorySync creates it only when null. onDestroy
     * disposes it and, when a newer instance already exists, starts it again on that instance,
     * because the running consumer reads this instance's login data.
     */
    private static Disposable historySubscription;

    /**
     * Applies the expressions of the currently shown screen
     */
    private void refreshCurrentView() {
        // Looks up the registered view of the pager's current page and reapplies its expressions.
        // A missing pager or page throws, and the exception is only printed.
        try
        {
            View targetView = ViewRegistry.getView(pager.getCurrentView().getId());
            if (targetView != null) {
                ExpressionEvaluator.applyToView(targetView);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void registerBroadcastReceiver() {

        // The gateway is created once and reused. Registration is skipped while it is already
        // registered, so onResume and the delayed session setup can both call this method without
        // registering twice.
        if (receiverGateway == null) {
            receiverGateway = new IntentBroadcastReceiverGateway();
        }

        if (!receiverGateway
                .isReceiverRegistered()) {
            receiverGateway
                    .registerReciever(StorageHandler.getInstance()
                            .getContext());
        }

    }

    /**
     * Looks up every screen id of the table inside the given view and starts the continuous user
     * checks of each GnAppManager found. Ids that are not inside that view give null and are
     * skipped. onResume calls this for the current page.
     */
    private void startUserChecks(final View viewToProcess,
                                 Hashtable screenIdTable) {
        try {
            Iterator it = screenIdTable.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                View appManagerView = viewToProcess.findViewById(((Integer) pair.getValue()));

                if (appManagerView != null
                        && appManagerView instanceof GnAppManager) {

                    ((GnAppManager) appManagerView)
                            .startContinuousUserChecks(appManagerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of startUserChecks: it stops the checks of the same GnAppManager widgets, and
     * onPause calls it for the current page.
     */
    private void stopUserChecks(final View viewToProcess,
                                Hashtable screenIdTable) {
        try {
            Iterator it = screenIdTable.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                View appManagerView = viewToProcess.findViewById(((Integer) pair.getValue()));

                if (appManagerView != null
                        && appManagerView instanceof GnAppManager) {

                    ((GnAppManager) appManagerView)
                            .stopContinuousUserChecks();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast receiver gateway which is used to register and unregister
     * listeners of broadcasted intents
     */
    public IntentBroadcastReceiverGateway receiverGateway = null;

    /**
     * Registers for OTA download completion with a listener that ignores both callbacks, then asks
     * the upgrade watchdog to look for a new version. onCreate calls it once.
     */
    private void setupUpdates()
    {
        DownloadOtaManager.INSTANCE.registerDownloadCompleteReceiver(this, new UpdateStatesListener()
        {
            @Override
            public void onDownloadStart() { }
            @Override
            public void onInstallStart() { }
        });

        WatchDogUpgrade.checkForNewVersion();
    }

    /**
     * Finds the entry of the current app in the user's application list and compares versions
     * parsed as doubles. For example, local 1.4 and remote 1.5 posts the update dialog and the
     * configuration pull. Only the first matching entry counts: the loop returns on an update and
     * breaks otherwise. A version that fails to parse is printed and also ends the loop.
     */
    private void checkAppUpdate(AgUserAndroid agUser) {

        for (AgAppAndroid agAppAndroid : agUser.getApplications()) {

            if (!agAppAndroid.getName().equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                continue;
            }

            try {

                String current = ResourceParser
                        .readValue(AppStorage.fileLocator.getBaseDir().resolve("common.xml"), "app_version");

                double currentAppVersion = Double.parseDouble(current);

                double remoteAppVersionNumber = Double.parseDouble(agAppAndroid.getVersion());

                if (remoteAppVersionNumber > currentAppVersion) {

                    // The history sync calls this from the Rx timer thread, so the dialog and the
                    // pull are posted to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.INSTANCE.showUpdateDialog(agAppAndroid.getName(), agAppAndroid.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()), agAppAndroid.getVersion());

                            StorageHandler.getInstance().getDataService().startConfigurationSetUpdatePull(agAppAndroid.getName());
                        }
                    });

                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            break;
        }

    }

    /**
     * Disposes the static subscription and nulls it, so a later startHistorySync can create a new
     * one.
     */
    private void disposeHistorySubscription() {
        try {
            if (historySubscription != null) {
                historySubscription.dispose();
                historySubscription = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void unregisterReceiver() {

        if (receiverGateway != null) {
            receiverGateway.unregisterReceiver();
        }

    }

    /**
     * Builds the overlay container over the root view on every load. A centred GnResetPassword is
     * added only when checkResetIntent stored a reset ticket. dismissOverlayImage later works on
     * this same container.
     */
    private void showPasswordReset(View rootView) {
        this.overlayContainer = LayoutUtils.createOverlay((ViewGroup) rootView);

        if (!(this.specialViews == null)) {
            if (!(this.specialViews.getTicketPwReset() == null)) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                GnResetPassword resetPw = new GnResetPassword(this, this.orientation);
                resetPw.setTicket(this.specialViews.getTicketPwReset());

                this.overlayContainer.addView(resetPw, rlp);
            }
        }
    }

    /**
     * Inflates start.xml first and activity.xml second, each after preloading its styles; a null
     * from either load shows the invalid configuration message and stops. Widget setup, the
     * beforeLoad and afterLoad actions and setContentView run only if the orientation argument
     * still equals the field. A call for another orientation therefore inflates without showing
     * anything. The pager is moved to position 0, and the loader thread is started last.
     */
    private void loadScreens(int orientation, Handler screenLoadHandler, final Handler viewLoadHandler) {
        String startJson = ResourceManager.getInstance().getLayoutXml("start.xml");
        LayoutUtils.preloadStyles(startJson);
        String startingScreen = loadConfigXml("start.xml", orientation);

        if (startingScreen == null) {
            DialogHelper.INSTANCE.showMessage(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"), AppStorage.fileLocator.getAppDir()
                    .getAbsolutePath() + ": " + ResourceManager.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet"));
            return;
        }


        // A fresh inflater per load; the start and activity layouts both go through this instance.
        this.layoutBuilder = new LayoutXmlInflater(this);

        this.layoutBuilder.inflateHierarchy("start.xml", startingScreen, false);

        String activityXml = this.loadConfigXml("activity.xml", orientation);

        if (activityXml == null) {
            DialogHelper.INSTANCE.showMessage(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"), AppStorage.fileLocator.getAppDir()
                    .getAbsolutePath() + ": " + ResourceManager.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet"));
            return;
        }

        String activityJson = ResourceManager.getInstance().getLayoutXml("activity.xml");
        LayoutUtils.preloadStyles(activityJson);

        this.rootView = this.layoutBuilder.inflateHierarchy("activity.xml", activityXml, false);

        // pager may still be null here; the check lets loading go on without one.
        if (pager != null) {
            pager.setRootIds(rootIds);
        }

        Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view: generateAppByOrientation() forced to " + 0 + "!");
        if (pager != null) {
            pager.setCurrentItem(0);
        }

        if (this.orientation == orientation) {
            ActionHandler.getInstance().setupWidgets(rootView);
            ActionHandler.getInstance().executeActionsForWidgets(rootView, "gn:act_beforeLoad", null);
            ActionHandler.getInstance().executeActionsForWidgets(rootView, "gn:act_afterLoad", null);
        }

        showPasswordReset(rootView);

        if (this.orientation == orientation) {
            this.setContentView(rootView);
        }

        // Runs on the main looper, so messages from the loader thread update the pager on the UI
        // thread. Each message, whatever it holds, just pushes rootIds to the pager again.
        Handler preloaderHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (pager != null) {
                    pager.setRootIds(rootIds);
                }
            }
        };

        this.loaderThread = new LayoutLoaderThread(this, preloaderHandler, viewLoadHandler);

        this.loaderThread.start();
    }

    /**
     * Walks a view tree depth first. GnLanguageChange views update themselves and are not
     * descended into. A TextView loses any error mark, then reloads the string named by the
     * android:text entry of its tag map and renders it as HTML. Other view groups recurse into
     * their children. A TextView whose tag is not a HashMap keeps its text.
     */
    public static void replaceStringResources(View view) {

        if (view instanceof GnLanguageChange) {
            GnLanguageChange gnLanguageChange = (GnLanguageChange) view;

            gnLanguageChange.onLanguageChange();

        } else if (view instanceof TextView) {

            TextView tv = (TextView) view;
            tv.setError(null);

            if (tv.getTag() == null || !(tv.getTag() instanceof HashMap)) {
                return;
            }

            HashMap<String, String> properties = (HashMap<String, String>) tv.getTag();

            String androidText = properties.get("android:text");

            /* Check if it is string resource, and replace with current language */
            if (androidText != null) {
                tv.setText(Html.fromHtml(ResourceManager.getInstance().getString(androidText)));
            }

        } else if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                replaceStringResources(vg.getChildAt(i));
            }
        }
    }

    /**
     * Runs the actions stored under the gn:event_onLauncherSettingChange entry of the view's tag
     * map. Views with no tag, or no such entry, are skipped.
     */
    public static void executeLauncherSettingChangeActions(View view) {

        HashMap<String, String> properties = (HashMap<String, String>) view.getTag();

        if (properties != null) {

            String onLauncherSettingChangeActions = properties.get("gn:event_onLauncherSettingChange");

            if (onLauncherSettingChangeActions != null) {

                ActionSet onLauncherSettingChange = new ActionSet("gn:event_onLauncherSettingChange", onLauncherSettingChangeActions);
                ActionHandler.getInstance().executeAction(onLauncherSettingChange, view);
            }
        }
    }

    /**
     * init of session params
     */
    private void initializeSession() {

        // Resets per-session state before any screen loads; onCreate runs it inside the delayed
        // runnable ahead of loadScreens. The document formats handed to ColumnDefinitions come
        // from the table templates loaded just before. The data service is reset and the sync
        // service restarted before all replicators are stopped.
        destroyed = false;

        LoginGuard.reset();

        // orientation gets its first real value here. The comparison in loadScreens therefore
        // holds when the device did not rotate between this call and loading.
        orientation = getResources().getConfiguration().orientation;

        this.screenIds = new Hashtable();
        this.loadedConfigFiles = new ArrayList();

        // Load variables table definitions from configuration.xml file
        TableTemplateRegistry.getInstance();
        TableTemplateRegistry.loadTableTemplates(this, AppStorage.fileLocator.getConfigDir().resolve("configuration.xml"));

        ColumnDefinitions.updateSupportedMimeTypes(TableTemplateRegistry.getDocumentFormats());

        StorageHandler.getInstance().getDataService().reset();

        // The sync service may be absent, so only the data service is reset unconditionally.
        if (StorageHandler.getInstance().getSyncService() != null) {
            StorageHandler.getInstance().getSyncService().restart();
        }

        ReplicatorRegistry.getInstance().stopAll();

        GpsLocationTracker.enableMockLocation(this);

        // we load variables which belongs to this app
        StorageHandler.getInstance().loadVariables();
        // restoreEnabled is read again, from the app loaded here
        BackupManager.restoreEnabledValue = null;

        VariablesLoader.load(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
    }


    /**
     * Releases the views, services and references held by this activity.
     */
    private void goScreenBackCleanup() {

        // Releases state in a fixed order: receiver, broadcast handler, root view bitmaps and
        // children, registry, root ids, screen tables, pager, inflater, overlay, service
        // references and login widget. The pager receives the emptied id list before either is
        // dropped, so it holds no released screens. Everything sits in one try, so an exception
        // skips the remaining steps and is only printed.
        try {
            touchableViews.clear();

            if (receiverGateway != null) {
                try {
                    receiverGateway.unregisterReceiver();
                    receiverGateway = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            BroadcastsIntentHandler.close();

            if (rootView != null) {
                BitmapUtils.clearBackgrounds((ViewGroup) rootView);
                ((ViewGroup) rootView).removeAllViews();

                rootView = null;
            }

            ViewRegistry.clear();

            if (rootIds != null) {
                rootIds.clear();
            }

            if (pager != null) {
                try {
                    pager.setRootIds(this.rootIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            rootIds = null;

            if (screenIds != null) {
                screenIds.clear();
                screenIds = null;
            }

            if (pager != null) {
                pager.removeAllViews();
                pager = null;
            }

            if (layoutBuilder != null) {
                layoutBuilder.clearViews();
                layoutBuilder = null;
            }

            if (overlayContainer != null) {
                BitmapUtils.clearBackgrounds(overlayContainer);
                overlayContainer.removeAllViews();
                overlayContainer = null;
            }

            // With the map null, hasPendingWidget returns false and handleNfcIntent skips to the
            // registry fallback until addWidget creates a new map.
            nfcWidgets = null;
            previousScreenIds = null;
            loadedConfigFiles = null;
            currentScreen = null;

            if (tempScreenIds != null) {
                tempScreenIds.clear();
                tempScreenIds = null;
            }

            nfcService = null;
            photoService = null;
            videoService = null;

            if (gpsListeners != null) {
                gpsListeners.clear();
                gpsListeners = null;
            }

            signatureWidget = null;
            documentService = null;
            mainHandler = null;
            specialViews = null;

            if (loginWidget != null) {
                BitmapUtils.clearBackgrounds(loginWidget);
                loginWidget.removeAllViews();
                loginWidget = null;
            }

            ResourceCache.getInstance().setAppId(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh LayoutActivity in a new, cleared task and finishes this one. onCreate uses it
     * when the system recreates the activity from saved state.
     */
    private void restartActivity() {
        Intent i = new Intent(this, LayoutActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    public void setNfcService(ScanService nfcService) {
        this.nfcService = nfcService;
    }

    public void setMediaAction(GnMediaAction gnMediaAction) {

        this.mediaAction = gnMediaAction;

    }

    public void setSignatureWidget(GnCaptureSignature signatureService) {

        this.signatureWidget = signatureService;

    }

    public void setVideoService(VideoCaptureService videoService) {

        this.videoService = videoService;

    }

    /**
     * Every 5 seconds checks whether the device data (network history, installed app version) should be
     * posted to the server, and does so at most every 75 seconds.
     */
    public void startHistorySync() {

        // Example of the 75000 ms gate: with the last post stored at 100000 ms, ticks up to 175000
        // ms return at once. The first tick after that with a network logs in again and posts. The
        // stored time is updated after any post that did not throw. Pending network events are
        // deleted, and the update check run, only when the server returned a user.
        if (historySubscription == null) {

            historySubscription = Observable.interval(0L, 5L, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long nmbr) {


                            try {
                                if (PrefsHelper.getLong("lastSystemDevicesTableUpdate", 0L) + 75000L > System.currentTimeMillis()
                                        || !NetworkUtils.isNetworkConnected()) {
                                    return;
                                }

                                // Log in again via SSO, so we still have the ticket in case it expired
                                if (getLoginData().getNfc() != null && !getLoginData().getNfc().equals("")) {

                                    setSsoUser(SsoClient.loginNfc(new SsoUser(), getLoginData()));

                                } else {

                                    setSsoUser(SsoClient.login(new SsoUser(), getLoginData()));

                                }

                                // setSsoUser ignores a result without a user id. The field may
                                // therefore still hold the previous user, or null when no login
                                // ever succeeded.
                                if (ssoUser == null) {
                                    return;
                                }

                                // Make sure ssoUser ticket is not empty
                                if (ssoUser.getTicket() == null || ssoUser.getTicket().equals("")) {

                                    return;
                                }

                                UserDeviceNetworkHistory history = new UserDeviceNetworkHistory();

                                // Only the events in this set are removed, by id, after a
                                // successful post.
                                Set<PendingNetworkEvent> events = NetworkEventStore.getAll();

                                for (PendingNetworkEvent pne : events) {

                                    // An event whose label or status cannot be resolved is printed
                                    // and left out of the history. It stays in the set, though,
                                    // and is still removed after a successful post.
                                    try {

                                        String name = ResourceManager.getInstance().getString(pne.getEvent().getLabelKey());
                                        Long stamp = pne.getTimestamp();
                                        String info = pne.getInfo();
                                        String status = ResourceManager.getInstance().getString(pne.getStatus().getLabelKey());

                                        history.add(new NetworkEvent(name, stamp, info, status));

                                    } catch (Exception e) {

                                        e.printStackTrace();

                                    }
                                }


                                Map<String, String> installedApps = new HashMap<>();

                                String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

                                // The default app is reported under its display name from the app
                                // strings rather than its id.
                                if (appId.equals("$defaultApp")) {
                                    appId = ResourceManager.getInstance().getAppString(new ObrolioApp("$defaultApp"), "@string/$inSettingsAppName");
                                }

                                // take the current version
                                String version = ResourceParser.readValue(AppStorage.fileLocator.getBaseDir().resolve("common.xml"), "app_version");

                                installedApps.put(appId, version);

                                history.setInstalledApps(installedApps);

                                String launcherVersion = String.valueOf(ConnectivityUtil.getLauncherVersion());
                                String deviceSerialNumber = DeviceSerial.getSerial();
                                String androidVersion = Build.VERSION.RELEASE;
                                int androidApiVersion = Build.VERSION.SDK_INT;
                                String manufacturer = Build.MANUFACTURER;
                                String model = Build.MODEL;

                                // The device model is upper-cased in the request but logged below
                                // in its original case.
                                String url = ApiPaths.buildUrl("api/ag/user?launcherVersion=" + launcherVersion + "&deviceSerialNumber=" + deviceSerialNumber
                                        + "&androidVersion=" + androidVersion + "&androidApiVersion=" + androidApiVersion
                                        + "&deviceModel=" + manufacturer.toUpperCase() + " " + model.toUpperCase() + "&doTrack=true").toUrl();

                                // Post data to system_devices table
                                AgUserAndroid user = AgUserClient.postAgUserWithHistory(url, history, ssoUser.getTicket());

                                Logger.log(Logger.LogCategory.INFO,
                                        LayoutActivity.TAG,
                                        "UpdateSystemDevicesTable: " + "api/ag/user?launcherVersion=" + String.valueOf(ConnectivityUtil.getLauncherVersion())
                                                + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidVersion=" + androidVersion
                                                + "&androidApiVersion=" + androidApiVersion + "&deviceModel=" + manufacturer + " " + model + "&doTrack=true");

                                PrefsHelper.putLong("lastSystemDevicesTableUpdate", System.currentTimeMillis());

                                if (user != null) {

                                    for (PendingNetworkEvent pne : events) {
                                        NetworkEventStore.remove(pne.getId());
                                    }

                                    checkAppUpdate(user);
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }
                    });
        }
    }

    /**
     * From API 16 on, this closes every activity of the task, below that only this one; then it
     * unregisters the receiver. goScreenBack calls it when leaving the first screen.
     */
    public void finishActivity() {

        if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
            finishAffinity();
        else
            finish();

        if (receiverGateway != null) {
            try {
                receiverGateway.unregisterReceiver();
                receiverGateway = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Keeps a per-user timestamp under the user id plus PASSWORD_CHANGE_SUFFIX. The first call
     * stores the current time and returns. Later, with 1000 stored and a server change time of
     * 2000, the warning is posted and 2000 is stored, so each change warns once. A user missing
     * from UserStore gets the current time stored instead of a warning, and a null change time
     * does nothing.
     */
    public void checkPasswordChange(SsoUser ssoUser) {

        if (ssoUser != null) {

            if (PrefsHelper.getLong(ssoUser.getUserId() + PrefsHelper.PASSWORD_CHANGE_SUFFIX, Long.valueOf(0)) == 0l) {

                PrefsHelper.putLong(ssoUser.getUserId() + PrefsHelper.PASSWORD_CHANGE_SUFFIX, System.currentTimeMillis());
                return;
            }

            if (ssoUser.getLastPasswordChange() == null) {

                return;
            }

            System.out.println("ssoUser.getLastPasswordChange(): " + ssoUser.getLastPasswordChange().getTimestamp());

            if (UserStore.findUser(ssoUser.getUserId().toString()) == null) {

                PrefsHelper.putLong(ssoUser.getUserId() + PrefsHelper.PASSWORD_CHANGE_SUFFIX, System.currentTimeMillis());
                return;

            }

            if (PrefsHelper.getLong(ssoUser.getUserId() + PrefsHelper.PASSWORD_CHANGE_SUFFIX, Long.valueOf(0)) < ssoUser.getLastPasswordChange().getTimestamp()) {

                // setSsoUser is reached from background threads, so the alert goes through the
                // main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.INSTANCE.showAlert(DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxPasswordChangeTitle"), ResourceManager.getInstance().getString("@string/$msgBoxPasswordChangeMessage"));

                    }
                });

                PrefsHelper.putLong(ssoUser.getUserId() + PrefsHelper.PASSWORD_CHANGE_SUFFIX, ssoUser.getLastPasswordChange().getTimestamp());
            }
        }

    }

    /**
     * When the launch intent's data string matches one of the reset markers, the stored resPwApp
     * default is removed. A new EnSpecialViews then replaces the old one, carrying the whole data
     * string as the ticket. showPasswordReset, called later from loadScreens, turns that ticket
     * into the overlay.
     */
    public void checkResetIntent() {

        Intent intent = getIntent();

        if(!(intent == null)) {
            if (!(intent.getData() == null)) {

                if (intent.getDataString().contains("sso.vendor.example") || intent.getDataString().contains("testsso.vendor.example") || intent.getDataString().contains("ticket")) {
                    PrefsHelper.removeDefault("resPwApp");

                    specialViews = new EnSpecialViews();
                    specialViews.setTicketPwReset(intent.getDataString());

                }

            }
        }

    }

    /**
     * Routes results by request code, as the log lines name them: 1 QR code, 2 photo, 3 video, 4
     * preference changes, 5 and 6 signature, 7 gallery, 8 document. Any other code only logs. Each
     * branch hands the result to the service or widget that a setter stored before the external
     * activity started.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2) {
            Logger.info(LayoutActivity.TAG, "Photo Activity result");

            if (resultCode == Activity.RESULT_OK) {

                // Example: a photo started in landscape that returns in portrait. The landscape
                // configuration is applied, the photo is processed, and portrait is applied again,
                // so processing happens against the layout the capture started from.
                int onOnActivityResultOriginalOrientation = this.getResources().getConfiguration().orientation;

                if (savedOrientation != this.getResources().getConfiguration().orientation) {
                    Configuration config = this.getResources().getConfiguration();
                    config.orientation = savedOrientation;
                    onConfigurationChanged(config);
                }

                if (photoService != null) {
                    photoService.processPhoto();
                } else {
                    Logger.info(LayoutActivity.TAG, "photoService is NULL!");
                }

                if (onOnActivityResultOriginalOrientation != this.getResources().getConfiguration().orientation) {
                    Configuration config = this.getResources().getConfiguration();
                    config.orientation = onOnActivityResultOriginalOrientation;
                    onConfigurationChanged(config);
                }

                Logger.info(LayoutActivity.TAG, "Photo Activity returned OK result");

            } else if (resultCode == Activity.RESULT_CANCELED) {

                if (photoService != null) {
                    photoService.cancelPhoto();
                } else {
                    Logger.info(LayoutActivity.TAG, "photoService is NULL!");
                }

            } else {

                if (photoService != null) {
                    photoService.cancelPhoto();
                } else {
                    Logger.info(LayoutActivity.TAG, "photoService is NULL!");
                }
            }

        } else if (requestCode == 1) {
            Logger.info(LayoutActivity.TAG, "QRcode Activity result");
            if (resultCode == Activity.RESULT_OK) {

                Logger.info(LayoutActivity.TAG, "QR_code Activity returned OK result");
                // Without a scan service, an OK result is dropped and no toast is shown.
                if (nfcService != null) {
                    nfcService.handleResult(requestCode, resultCode, data);

                    try {
                        if (!isDestroyed()) {
                            ToastHelper.showToastFromLauncher(this, "@string/$qrServiceCodeIsTakenToast", ResourceManager.getInstance()
                                    .getString("@string/$qrServiceCodeIsTakenToast"), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                }

            } else {
                try {
                    if (resultCode == Activity.RESULT_CANCELED) {

                        if (!isDestroyed()) {
                            ToastHelper.showToastFromLauncher(this, "@string/$qrServiceCodeIsNotTakenToast", ResourceManager.getInstance()
                                    .getString("@string/$qrServiceCodeIsNotTakenToast"), Toast.LENGTH_LONG);
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            ScanService scanService = nfcService;
            if (scanService != null) {
                scanService.finishScan();
            }

            // we clear variables registered for Action Handler. They are used for metadata.
            WidgetDataChangeRegistry.getInstance().getExtras().clear();

        } else if (requestCode == 3) {

            Logger.info(LayoutActivity.TAG, "Video Activity result");

            if (resultCode == Activity.RESULT_OK) {

                Logger.info(LayoutActivity.TAG, "Video Activity returned OK result");

                videoService.processVideo(data);

                try {
                    if (!isDestroyed()) {
                        ToastHelper.showToastFromLauncher(this, "@string/$videoServiceVideoTakenToast", ResourceManager.getInstance()
                                .getString("@string/$videoServiceVideoTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    if (!isDestroyed()) {
                        ToastHelper.showToastFromLauncher(this, "@string/$videoServiceVideoNotTakenToast", ResourceManager.getInstance()
                                .getString("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            } else {
                try {
                    if (!isDestroyed()) {
                        ToastHelper.showToastFromLauncher(this, "@string/$videoServiceVideoNotTakenToast", ResourceManager.getInstance()
                                .getString("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } else if (requestCode == 4) {
            Logger.info(LayoutActivity.TAG, "Preference change request result");

            // The preference screen leaves the ids of changed settings in a shared set. Sorting
            // them makes several changes run in ascending order, 401 before 402 before 403. The
            // set is reset to null afterwards, whether or not anything was in it.
            if (PreferencesActivity.Companion.getSharedSet() != null) {
                List<Integer> changedSettingsList = new ArrayList<Integer>(PreferencesActivity.Companion.getSharedSet());

                Collections.sort(changedSettingsList);

                for (Integer setting : changedSettingsList) {

                    switch (setting) {

                        case 401: {

                            // Replace any string resources across the launcher
                            replacingStrings = true;

                            // Every registered view is reprocessed, not only the visible screen,
                            // so screens kept in the registry already show the new strings when
                            // reached.
                            for (View view : (Collection<View>) ViewRegistry.getViews()) {
                                if (view != null) {

                                    replaceStringResources(view);

                                    executeLauncherSettingChangeActions(view);

                                }
                            }

                            final Handler languageChangeResetHandler = new Handler(Looper.getMainLooper());

                            languageChangeResetHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    replacingStrings = false;
                                }
                            }, 1000);

                            break;
                        }
                        case 402: {

                            // The activity finishes at once. 1000 ms later a main-looper runnable
                            // restarts the launch activity as a new task, carrying the current app
                            // id in EXTRA_TEXT.
                            finish();

                            try {
                                if (!isDestroyed()) {
                                    ToastHelper.showToastFromLauncher(getApplicationContext(), "@string/$inMsgCriticalPreferenceChanged", Html.fromHtml(ResourceManager
                                            .getInstance().getString("@string/$inMsgCriticalPreferenceChanged")), Toast.LENGTH_SHORT);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                            final Handler fixNavigationDelayHandler = new Handler(Looper.getMainLooper());

                            fixNavigationDelayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Intent mStartActivity = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName())
                                            .getComponent());
                                    mStartActivity.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

                                    startActivity(mStartActivity);
                                }
                            }, 1000);

                            break;
                        }

                        case 403: {
                            GpsLocationTracker.enableMockLocation(this);
                            break;
                        }

                    }
                }
            }

            PreferencesActivity.Companion.setSharedSet(null);

        } else if (requestCode == 5 || requestCode == 6) {

            Logger.info(LayoutActivity.TAG, "Signature request result");

            if (resultCode == Activity.RESULT_OK) {

                Logger.info(LayoutActivity.TAG, "Signature returned OK result");

                // Code 5 returns to the signature widget through the result intent. Code 6 returns
                // to a media action, which receives the KEY_SIGNATURE_PATH extra under
                // SIGNATURE_DATA.
                if (requestCode == 5) {

                    if (signatureWidget != null) {
                        signatureWidget.setIntPathToFile(data);
                        signatureWidget.processFinish(null);
                    }

                } else {

                    if (mediaAction != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("SIGNATURE_DATA", (String) data.getExtras().get("KEY_SIGNATURE_PATH"));
                        mediaAction.processFinish(bundle);
                    }

                }

                try {
                    if (!isDestroyed()) {
                        ToastHelper.showToastFromLauncher(this, "@string/$signatureServiceRecordedToast", ResourceManager.getInstance()
                                .getString("@string/$signatureServiceRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            } else {

                try {
                    if (!isDestroyed()) {
                        ToastHelper.showToastFromLauncher(this, "@string/$signatureServiceNotRecordedToast", ResourceManager.getInstance()
                                .getString("@string/$signatureServiceNotRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }

        } else if (requestCode == 7) {

            Logger.info(LayoutActivity.TAG, "Gallery request result");

            if (resultCode == Activity.RESULT_OK) {

                Logger.info(LayoutActivity.TAG, "Gallery returned OK result");

                // The gallery data URI is resolved to a file path before the photo service gets
                // it.
                String imagePath = XmlDocuments.resolveUriPath(this, data.getData());

                photoService.processGalleryImage(imagePath);

            } else {

                photoService.cancelGallery();
            }

        } else if (requestCode == 8) {

            Logger.info(LayoutActivity.TAG, "Document request result");

            // A cancelled or failed pick still reaches the document service as cancel, as long as
            // one is set.
            if (resultCode == Activity.RESULT_OK && documentService != null) {

                Logger.info(LayoutActivity.TAG, "Document returned OK result");
                String file_partial_path = data.getDataString();

                documentService.processDocument(file_partial_path);

            } else if (documentService != null) {
                documentService.cancel();
            }

        } else {
            Logger.info(LayoutActivity.TAG, "Log dump uri result NOT OK");
        }
    }

    /**
     * Returns the layout content from ResourceManager and records the file name in
     * loadedConfigFiles when that list exists, even when the content comes back null.
     */
    public String loadConfigXml(String filename, int dummy) {
        String jsonContent = ResourceManager.getInstance().getLayoutXml(filename);

        if (this.loadedConfigFiles != null) {
            this.loadedConfigFiles.add(filename);
        }

        return jsonContent;
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per event.
     */
    public void addLifecycleListener(LifecycleListener listener) {

        if (!lifecycleListeners.contains(listener)) {

            lifecycleListeners.add(listener);

        }

    }

    public void removeLifecycleListener(LifecycleListener listener) {

        if (lifecycleListeners.contains(listener)) {

            lifecycleListeners.remove(listener);

        }

    }

    public void resetNavigation() {

        // navigatingBack is cleared only while a pager exists.
        if (pager != null) {
            navigatingBack = false;
        }

    }

    /**
     * A reader that carries its own widget id, anything but -1, is stored under that id; otherwise
     * it goes under the id given here. A second reader with the same key replaces the first.
     */
    public void addWidget(int id, NfcVariableReader nfcService1) {

        if (nfcWidgets == null) {
            nfcWidgets = new HashMap<>();
        }

        int newWidgetId = nfcService1.getWidgetId() != -1 ? nfcService1.getWidgetId() : id;
        nfcWidgets.put(newWidgetId, nfcService1);
    }

    /**
     * If nothing is stored under the given id, the entry under key 0 is removed instead.
     */
    public void removeWidget(int id) {

        if (nfcWidgets != null) {

            NfcVariableReader dt = nfcWidgets.remove(id);

            if (dt == null) {
                nfcWidgets.remove(0);
            }
        }

    }

    /**
     * True as soon as one reader reports pending. False when the map is null or no reader is
     * pending.
     */
    public boolean hasPendingWidget() {

        if (nfcWidgets == null) {
            return false;
        }

        for (Map.Entry<Integer, NfcVariableReader> entry : nfcWidgets.entrySet()) {

            if (entry.getValue().isPending()) {
                return true;
            }

        }

        return false;
    }

    /**
     * Backups are not taken while a login screen shows: it holds no app state, and the screen
     * reloads the variables from storage when it is reached.
     */
    public boolean isBackupSuppressed() {
        return hasLoginWidget();
    }

    /**
     * Searches the descendants of the current page for a GnLogin. Any exception, such as no pager
     * yet, is printed and gives false, so a not yet loaded activity counts as having no login
     * screen.
     */
    public boolean hasLoginWidget() {

        try {
            View viewInternal = ViewRegistry.getView(pager.getCurrentView().getId());

            List<View> views = LayoutUtils.getChildrenOfAncestor(rootIds, viewInternal);

            for (View view : views) {

                if (view instanceof GnLogin) {
                    return true;
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Hides the current top image displayed on full-screen
     *
     * @return - returns true if a screen was dismissed, false if no image screen was active
     */
    public boolean dismissOverlayImage() {

        if (overlayContainer == null) {
            return false;
        }

        // Only an ImageView on top of the overlay counts; any other top child leaves the overlay
        // untouched and back handling continues. The cast assumes a BitmapDrawable. Its bitmap is
        // recycled before the view is detached.
        if (overlayContainer.getChildAt(overlayContainer.getChildCount() - 1) instanceof ImageView) {

            ImageView previous = (ImageView) overlayContainer.getChildAt(overlayContainer.getChildCount() - 1);
            if (((BitmapDrawable) previous.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) previous.getDrawable()).getBitmap().recycle();
            }

            previous.setImageDrawable(null);
            overlayContainer.removeViewAt(overlayContainer.getChildCount() - 1);

            return true;

        }

        return false;
    }

    public void dispatchLifecycle(String scope) {

        for (LifecycleListener listener : lifecycleListeners) {

            switch (scope) {
                case ON_RESUME:
                    listener.onResume();
                    break;
                case ON_PAUSE:
                    listener.onPause();
                    break;
                case ON_DESTROY:
                    listener.onDestroy();
                    break;
            }

        }
    }

    /**
     * Passes a new nfc intent to the registered nfc widgets and to the running nfc service.
     *
     * @param intent the nfc intent
     */
    public void handleNfcIntent(Intent intent) {
        // Marks dispatch incomplete, then walks the readers in map order. nfcDispatchComplete
        // turns true on reaching the last entry, before that reader handles the intent. A -1 key
        // is handled only while a login screen shows; other keys only when more than one reader is
        // registered. For example, {-1: A, 5: B} with a login screen passes the intent to both,
        // while {5: B} alone passes it to none.
        if (nfcWidgets != null) {

            int count = 0;

            nfcDispatchComplete = false;

            Iterator it = nfcWidgets.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry pair = (Map.Entry) it.next();

                count = count + 1;

                if (count == nfcWidgets.size()) {
                    nfcDispatchComplete = true;
                }

                if ((hasLoginWidget() && ((Integer) pair.getKey()) == -1) || (nfcWidgets.size() > 1 && !(((Integer) pair.getKey()) == -1))) {


                    // Before handling, a reader tied to a target widget gets that widget's current
                    // text, encrypted when the reader asks for encryption.
                    NfcVariableReader nfcService = ((NfcVariableReader) pair.getValue());

                    if (nfcService != null) {

                        if(nfcService.getTargetWidget() != null) {

                            String nfcValue = nfcService.getTargetWidget().getData().getValue(DtText.class).getText();

                            if(nfcService.isEncrypted()) {
                                nfcValue = StringCipher.INSTANCE.encrypt(nfcValue);
                            }

                            nfcService.setNfcValue(nfcValue);
                        }


                    } else {

                        // A null reader ends the whole method, so the registry fallback below is
                        // skipped too.
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "nfcService or nfcService.getValue() is NULL! Aborting!");

                        return;
                    }

                    nfcService.handleIntent(intent);

                }
            }
        }

        // Fallback for a running NFC service kept in the widget data registry under
        // ServiceKind.NFC, inside a map keyed by null. After that service handles the intent the
        // method returns; when there is none, the log below notes it.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null) {
            if (WidgetDataChangeRegistry.getInstance().getDataMap() != null) {
                if (WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC) != null) {

                    NfcVariableReader nfcService = (NfcVariableReader) ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC)).get(null);

                    if(nfcService != null) {

                        if(nfcService.getTargetWidget() != null) {

                            String nfcValue = nfcService.getTargetWidget().getData().getValue(DtText.class).getText();

                            if(nfcService.isEncrypted()) {
                                nfcValue = StringCipher.INSTANCE.encrypt(nfcValue);
                            }

                            nfcService.setNfcValue(nfcValue);
                        }
                    }


                    ((ScanService) ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC)).get(null)).handleIntent(intent);

                    return;
                }
            }

            Logger.info(LayoutActivity.TAG, "Currently NFC service is not running. Not passing nfc event to listeners of nfc");
        }

    }

    /**
     * onPause and a window focus loss both call notifyPause, and onResume and a focus gain both
     * call notifyResume. A host can therefore receive several pauses or resumes in a row.
     */
    public void notifyPause() {

        for (ServiceHost service : serviceHosts) {
            service.onPauseReceived();
        }

    }

    public void notifyResume() {

        for (ResumeListener listener : resumeListeners) {
            listener.onResumeReceived();
        }

    }

    @Override
    public void addResumeListener(ResumeListener listener) {

        if (!resumeListeners.contains(listener)) {
            resumeListeners.add(listener);
        }

    }

    @Override
    public void onServiceReady(ServiceHost serviceHost) {
        // Hosts are appended without a duplicate check, so one registered twice receives each
        // pause twice.
        serviceHosts.add(serviceHost);
    }

    @Override
    public void addServiceLifecycle(ServiceLifecycle serviceLifecycle) {
        serviceLifecycles.add(serviceLifecycle);
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public void setLoginData(LoginData loginData) {
        this.loginData = loginData;
    }

    /**
     * A user without an id is ignored, so a failed login keeps the previous user. An accepted user
     * goes through the password-change check at once.
     */
    public void setSsoUser(SsoUser user) {

        if (!(user.getUserId() == null)) {

            this.ssoUser = user;
            checkPasswordChange(user);

        }
    }

    public void addGpsListener(final GpsLocationTracker gpsLocationTracker) {
        if (this.gpsListeners == null) {
            this.gpsListeners = new ArrayList<>();
        }

        if (!this.gpsListeners.contains(gpsLocationTracker)) {
            this.gpsListeners.add(gpsLocationTracker);
        }
    }

    /**
     * A null tracker, or one that is not in the list, leaves the list unchanged.
     */
    public void removeGpsListener(final GpsLocationTracker gpsLocationTracker) {
        if (this.gpsListeners != null) {
            if (gpsLocationTracker == null) {
                return;
            }
            if (this.gpsListeners.contains(gpsLocationTracker)) {
                this.gpsListeners.remove(gpsLocationTracker);
            }

        }
    }

    public void setDocumentService(DocumentPickerService documentService) {

        this.documentService = documentService;

    }

    public void setLoginWidget(GnLogin loginWidget) {
        this.loginWidget = loginWidget;
    }

    public void setPhotoService(PhotoCaptureService photoService) {

        this.photoService = photoService;

    }

    /**
     * Automation code - set a date from the date picker.
     *
     * @param viewId WidgetId of the date picker added to some screen
     * @param date   Expected date format: MMM-dd-yyyy
     */
    public void automationGnDatePicker(String viewId, String date) {
        // Looks the widget up by name on the current page only. A missing widget, another widget
        // type, or a date that does not parse as MMM-dd-yyyy (month abbreviation of the default
        // locale) is logged and ignored.
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - automationGnDatePicker started");
        View viewToProcess = ViewRegistry.getView(pager.getCurrentView().getId());
        View targetWidget = LayoutUtils.findViewByName(viewToProcess, viewId);

        if (targetWidget == null) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - target widget not found, aborting.");
            return;
        }

        if (!(targetWidget instanceof GnDatePicker)) {

            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - target widget is not GnDatePicker, aborting.");
            return;
        }

        Date datePicked;
        try {
            datePicked = new SimpleDateFormat("MMM-dd-yyyy").parse(date);
        } catch (ParseException e) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - invalid date value, aborting.");
            e.printStackTrace();
            return;
        }

        GnDatePicker gdp = (GnDatePicker) targetWidget;
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - GnDatePicker widget found, changing the value");

        gdp.setData(new DtDate(Long.valueOf(datePicked.getTime())));
    }

    /**
     * Automation - emulate the scan of an nfc card
     *
     * @param nfcId        ID of the NFC card
     * @param nfcContent   Data stored on the NFC card
     */
    public void automationNfcScan(String nfcId, String nfcContent) {
        // Hands the card id and content to GnNfcEmulator together with this activity's class.
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - automationNfcScan started");
        GnNfcEmulator.nfcScanSimulate(this, LayoutActivity.class, nfcId, nfcContent);
    }

    /**
     * Automation - type a qr code into the first qr emulator of the screen and dispatch it
     *
     * @param qrCode      content of the scanned QR code
     */
    public void automationQRScan(String qrCode) {
        // Uses the first GnQrEmulator among the current page's descendants. With none, only a log
        // line is written.
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - automationQRScan(qrCode) started");

        View viewToProcess = ViewRegistry.getView(pager.getCurrentView().getId());

        List<View> views = LayoutUtils.getChildrenOfAncestor(rootIds, viewToProcess);

        GnQrEmulator qrEmulator = null;

        for (View view : views) {
            if (view instanceof GnQrEmulator) {
                qrEmulator = (GnQrEmulator) view;
                break;
            }
        }

        if (qrEmulator != null) {

            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - GnQrEmulator widget found, executing qr scan");
            qrEmulator.getEtQrId().setText(qrCode);

            // Both overloads click the dispatch button, which holds the emulator's click listener.
            qrEmulator.getBtnQrDispatch().callOnClick();
        } else {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - no GnQrEmulator widget found");
        }

    }

    /**
     * Automation - type a qr code into the given qr emulator and dispatch it
     *
     * @param screenWidgetId id of the qr emulator widget
     * @param qrCode         content of the scanned QR code
     */
    public void automationQRScan(String screenWidgetId, String qrCode) {
        // Targets a named widget on the current page and aborts, with a log line, when the name is
        // missing or names another widget type.
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - automationQRScan(screenWidgetId,qrCode) started");
        View targetWidget = LayoutUtils.findViewByName(ViewRegistry.getView(pager.getCurrentView().getId()), screenWidgetId);

        if (targetWidget == null) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - target widget not found, aborting.");
            return;
        }

        if (!(targetWidget instanceof GnQrEmulator)) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - target widget is not GnQrEmulator, aborting.");
            return;
        }

        GnQrEmulator qrEmulator = (GnQrEmulator) targetWidget;
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - GnQrEmulator widget found, executing qr scan");
        qrEmulator.getEtQrId().setText(qrCode);
        qrEmulator.getBtnQrDispatch().callOnClick();
    }

    /**
     * Automation - set a text variable to a value
     *
     * @param variableName     - name of the variable to set
     * @param textValue    - the text value to set to the variable
     */
    public void automationSetVariable(String variableName, String textValue) {
        // Only existing TEXT variables are changed. The new value is written through
        // ValueConverter to the target named by the variable prefix plus the name.
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - automationSetVariable started");

        Variable variable = StorageHandler.getInstance().getVariables().get(variableName);
        if (variable == null) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - variable not found, aborting.");
            return;
        } else if (variable.getDataType() != DataType.TEXT) {
            Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - supported variables only of type TEXT, aborting.");
            return;
        }
        DtText value = new DtText(textValue);
        ValueConverter.setValueToTarget(ResourceUtils.VARIABLE_PREFIX + variableName, value);
        Logger.log(LogCategory.OTHER, LayoutActivity.TAG, "automation - variable \"" + variableName + "\" value changed to: " + textValue);
    }


    /**
     * getScreenIds and getScreenIdTable return the same table.
     */
    public Hashtable getScreenIds() {

        return this.screenIds;

    }

    public Hashtable getScreenIdTable() {

        return this.screenIds;

    }

    /**
     * Returns -1 when the pager or its current page is missing, because that exception is caught.
     */
    public int getCurrentViewId() {

        try {
            return this.pager.getCurrentView().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public FragmentViewPager getPager(int id) {

        return pager;

    }

    public ArrayList getRootIds() {

        return this.rootIds;
    }

    public HashMap getTouchableViews() {

        return this.touchableViews;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // F1 toggles the visibility of the automation emulators
        if (PrefsHelper.getBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE) && event.getKeyCode() == KeyEvent.KEYCODE_F1 && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Acts only while the automation input preference is on and only on key down, so one
            // press toggles once. Each emulator on the current page flips between VISIBLE and GONE
            // on its own, and the key is still dispatched normally.
            try {
                View viewToProcess = ViewRegistry.getView(pager.getCurrentView().getId());
                List<View> views = LayoutUtils.getChildrenOfAncestor(rootIds, viewToProcess);
                List<View> emulators = new ArrayList<>();

                for (View view : views) {
                    if (view instanceof GnNfcEmulator || view instanceof GnQrEmulator) {
                        emulators.add(view);
                    }
                }

                for (View view : emulators) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Works in three stages: ACTION_UP ends a back navigation, views in touchableViews for the
     * current screen swallow touches inside their visible area, and ACTION_DOWN adjusts focus
     * before normal dispatch. Exceptions from the framework dispatch are caught and the event is
     * reported as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (pager != null && event.getAction() == MotionEvent.ACTION_UP) {
            navigatingBack = false;
        }

        try {
            // touchableViews maps a screen id to a HashSet of views. A shown view whose global
            // rect contains the touch returns true, so the touch never reaches the screen below
            // it.
            if (touchableViews.containsKey(pager.getCurrentView().getId())) {
                for (View view : (HashSet<View>) touchableViews.get(pager.getCurrentView().getId())) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);

                    if (view.isShown() && rect.contains((int) event.getX(), (int) event.getY())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            View currentFocus = getCurrentFocus();

            // A focused LinearLayout just loses focus. A focused EditText keeps normal handling if
            // the touch lands inside it, or if it does not sit two levels below a GnEditText.
            if (currentFocus instanceof LinearLayout) {
                currentFocus.clearFocus();
            } else if (currentFocus instanceof EditText) {

                Rect rect = new Rect();
                currentFocus.getGlobalVisibleRect(rect);

                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    try {
                        return super.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        return false;
                    }
                }

                if (!(currentFocus.getParent().getParent() instanceof GnEditText)) {
                    try {
                        return super.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        return false;
                    }
                }

                GnEditText gnEditText = (GnEditText) currentFocus.getParent().getParent();

                // touching outside of the widget removes the focus and hides the keyboard
                if (gnEditText.isActionSetOnFocusLost()) {
                    Rect widgetRect = new Rect();
                    gnEditText.getGlobalVisibleRect(widgetRect);

                    // The widget rect is in screen coordinates, so raw coordinates are compared
                    // here. The checks above use the window-relative getX and getY.
                    if (!widgetRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        gnEditText.clearFocus();
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }
        }

        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Goes to the previous screen, or closes the app when the first screen is shown.
     */
    public void goScreenBack() {

        // At position 0 it tears down the first screen and leaves the app. At any other position
        // it drops the current screen unless that screen is kept or still on screenStack, then
        // shows the popped position, or 0 when the stack is empty, and starts a backup. Both paths
        // then reapply the current page's expressions.
        try {

            Integer currentId = -1;

            if (pager != null) {

                // previousScreenIds is keyed by view id. The pager learns which screen led to the
                // current one before that screen is removed.
                this.pager.setPreviousScreenId(previousScreenIds
                        .get(this.pager
                                .getCurrentView().getId()));

                if (this.pager.getCurrentItem() == 0) {

                    try {

                        if (loaderThread.isAlive()) {
                            loaderThread.interrupt();
                        }

                        currentId = pager.getCurrentView().getId();

                        if (!ViewRegistry.isKept(currentId)) {
                            ViewRegistry.removeView(currentId);
                        }

                        // currentId is an Integer, so remove takes the object overload and deletes
                        // the id itself, not the element at that index.
                        rootIds.remove(currentId);
                        previousScreenIds.remove(currentId);
                        pager.setRootIds(rootIds);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The loop breaks right after removing through the table itself, because
                    // continuing the fail-fast iterator after that change would throw
                    // ConcurrentModificationException. Only the first name mapped to the id is
                    // removed.
                    if (!ViewRegistry.isKept(currentId)) {
                        Iterator it = screenIds.entrySet().iterator();
                        while (it.hasNext()) {

                            Map.Entry pair = (Map.Entry) it.next();

                            if (((Integer) pair.getValue()).intValue() == currentId) {

                                String screenName = ((String) pair.getKey());

                                screenIds.remove(screenName);
                                break;
                            }
                        }
                    }

                    // The kiosk app name is cleared before super.onBackPressed closes the
                    // activity. finishActivity then also finishes the rest of the task.
                    KioskActivity.setCurrentAppName(null);

                    // Close app and open Launcher
                    super.onBackPressed();

                    try {
                        finishActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {


                    try {

                        navigatingBack = true;

                        currentId = this.pager.getCurrentView().getId();

                        if (!ViewRegistry.isKept(currentId)) {

                            // screenStack holds pager positions, not view ids, so the current id is
                            // turned into its position first. A screen whose position is still on
                            // the stack stays registered because a later back step returns to it.
                            if (screenStack.contains(rootIds.indexOf(currentId)) == false) {
                                ViewRegistry.removeView(currentId);
                            }

                            if (screenStack.contains(rootIds.indexOf(currentId)) == false) {
                                rootIds.remove(currentId);
                                previousScreenIds.remove(currentId);
                                pager.setRootIds(rootIds);
                            }

                            Iterator it = screenIds.entrySet().iterator();
                            while (it.hasNext()) {

                                Map.Entry pair = (Map.Entry) it.next();

                                if (((Integer) pair.getValue()).intValue() == currentId) {

                                    String screenName = ((String) pair.getKey());

                                    screenIds.remove(screenName);
                                    break;
                                }

                            }

                        }

                    } catch (Exception e) {

                        // If removal fails partway, the pager still receives the current list, so
                        // it matches rootIds.
                        pager.setRootIds(rootIds);

                        e.printStackTrace();
                    }

                    if (screenStack.size() == 0) {
                        Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view: goScreenBack() forced to " + 0 + "!");
                        this.pager.setCurrentItem(0);
                    } else {
                        Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view: goScreenBack() : " + screenStack);
                        Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view: pagerStack before POP: " + instance.screenStack);

                        // Example: rootIds [10, 20, 30] with position 2 shown and screenStack [0,
                        // 1]. Position 2 is not on the stack, so view 30 leaves the registry and
                        // rootIds, and pop returns 1, showing view 20.
                        this.pager.setCurrentItem(screenStack.pop().intValue());

                        Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view: pagerStack after POP: " + instance.screenStack);
                    }

                    BackupManager.startBackup((LayoutActivity) StorageHandler.getInstance().getContext());


                }
            }


            refreshCurrentView();

            // A login screen reached through back starts from stored state: the variables in
            // memory are cleared, reloaded from storage and then restored through VariableStore.
            if (hasLoginWidget()) {

                Logger.log(LogCategory.GNVALUE, LayoutActivity.TAG, "Reload memory variables.");
                StorageHandler.getInstance().getVariables().clear();

                StorageHandler.getInstance().loadVariables();

                // restoreEnabled is read again, from the app loaded here
                BackupManager.restoreEnabledValue = null;
                VariableStore.restoreVariables(this);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered through addLifecycleListener and called by dispatchLifecycle from onResume,
     * onPause and onDestroy. onDestroy is the last call, after which all listeners are dropped.
     */
    public interface LifecycleListener {

        void onDestroy();

        void onPause();

        void onResume();

    }

    @Override
    public void onBackPressed() {

        Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onBackPressed()");
        Logger.log(Logger.LogCategory.ACTION, LayoutActivity.TAG, "actionSystemHierarchy:   " + "onBackPressed() START");

        // Set before anything else, so back actions and screen code see a back navigation in
        // progress. dispatchTouchEvent clears it on the next release.
        navigatingBack = true;

        // Hide last loaded overlay view, if any

        if (dismissOverlayImage()) {
            return;
        }

        if (ActionHandler.getInstance() != null) {

            // Actions for all back sources run before hardware-only ones. Either can set
            // backBlocked, and a blocked back leaves the screen, widgets and load actions
            // untouched. backBlocked is reset below, so the next back press starts unblocked.
            ActionHandler.getInstance().triggerBackActions(this, ActionHandler.BackScope.ALL);

            ActionHandler.getInstance().triggerBackActions(this, ActionHandler.BackScope.HARDWARE);

            if (!ActionHandler.getInstance().backBlocked) {

                // Widgets are removed before goScreenBack changes the page; the back-load setup
                // then targets the widget view of the new page.
                ActionHandler.getInstance().removeAllWidgets(this);

                goScreenBack();

                ActionHandler.getInstance().setupBackLoad(ActionHandler.getInstance().getCurrentWidgetView(this));

                ActionHandler.getInstance().backLoad(this, null);

                refreshCurrentView();
            }

        }

        ActionHandler.getInstance().backBlocked = false;

        Logger.log(Logger.LogCategory.ACTION, LayoutActivity.TAG, "actionSystemHierarchy:   " + "onBackPressed() END");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onConfigurationChanged()");

        // Expression state is reset first. rootView is then detached from its parent, the pager
        // moves to the previously shown screen, the content view is set again,
        // GnWidgetOrientationChange views adjust and a backup starts. With no pager nothing is
        // reattached, and an empty rootIds only logs.
        ExpressionEvaluator.resetState();

        this.orientation = config.orientation;

        if (this.rootView != null) {

            final ViewGroup parent = (ViewGroup) this.rootView.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }

        }

        if (this.pager != null) {

            if (this.rootIds.size() <= 0) {

                Logger.log(Logger.LogCategory.EXCEPTION, LayoutActivity.TAG, "Switching to view ERROR: onConfigurationChanged() rootIds size=0!");

            } else {

                // currentViewId ends equal to the id at the current position when some screen name
                // maps to that id, and otherwise stays -1. The position passed to the pager is the
                // first index of that value in rootIds, which for a mapped id is normally the
                // current position again.
                int previousViewId = this.rootIds.get(this.pager.getCurrentItem());
                int currentViewId = -1;

                Iterator it = screenIds.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry pair = (Map.Entry) it.next();

                    if (((Integer) pair.getValue()).intValue() == previousViewId) {

                        currentViewId = (Integer) pair.getValue();
                    }

                }

                int pos = this.rootIds.indexOf(currentViewId);

                Logger.log(Logger.LogCategory.INFO, LayoutActivity.TAG, "Switching to view : onConfigurationChanged() " + pos);
                pager.setCurrentItem(pos);

                this.setContentView(this.rootView);

                for (Object view : LayoutUtils.collectSubtree((ViewGroup) this.rootView, new ArrayList())) {
                    if (view instanceof GnWidgetOrientationChange) {
                        ((GnWidgetOrientationChange) view).onOrientationChange();
                    }
                }

                BackupManager.startBackup((LayoutActivity) StorageHandler.getInstance().getContext());

            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs in this order: initializer, restart when recreated, encryption migration, updates,
        // resource check and deployment, server time, network checker, caches, kiosk and storage
        // setup, crash handler, broadcast listener, single-instance rule. Last come the delayed
        // session load and the four background handlers, each first firing after 1000 ms.
        super.onCreate(savedInstanceState);

        AppInitializer.init(this);

        // A recreated activity is restarted from scratch
        if (savedInstanceState != null) {
            restartActivity();
            return;
        }

        EncryptionMigration.INSTANCE.migrateEncryption();

        setupUpdates();

        if (PrefsHelper.getBoolean("PREF_KEY_DEVELOP_MODE", Boolean.FALSE)) {
            FileExporter.developerLogger.start();
        }

        Logger.log(Logger.LogCategory.INFO, TAG, BuildInfo.describe());

        try {

            boolean isAppResourcesEmpty = !ResourceUtils.hasAppResources(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            ObrolioLauncherApplication.setResourcesMissing(isAppResourcesEmpty);

            // Deployed before onResume, which closes the activity when the app folder is missing.
            StartupHelper.start(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        CouchbaseRequestDao.syncServerTime();

        networkChecker = new NetworkStatusChecker();
        networkChecker.register();

        ScreenFragment.clearViewCache();

        ResourceCache.getInstance().setAppId(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        ResourceManager.getInstance().getString("@string/workaroundToTriggerLoadOfAllNeededStringFiles");

        Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onCreate()");

        KioskActivity.setCurrentAppName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

        StorageHandler.getInstanceWithContext(this);

        // Replaces the process-wide default handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

        // requestWindowFeature has to come before any content is set. Here content is set only
        // later, in loadScreens.
        if (KioskService.isKioskModeEnabled(this) == true) {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        ViewIdStore.reset();

        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        // only one instance of this activity is kept
        Activity previousInstance = LayoutActivity.instance;
        if (previousInstance != null) {
            previousInstance.finish();
        }

        LayoutActivity.instance = this;

        WatchDogUpgrade.enqueueSelf();

        mainHandler = new Handler(Looper.getMainLooper());

        // Session setup and screen loading wait 200 ms, then run in this order: session data,
        // reset ticket, broadcast receiver, screens.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LayoutActivity.this.initializeSession();

                checkResetIntent();

                LayoutActivity.this.registerBroadcastReceiver();

                LayoutActivity.this.loadScreens(getResources().getConfiguration().orientation, mainHandler, new Handler(Looper.getMainLooper()));
            }
        }, 200);

        // Each handler is created on the main thread and so is bound to the main looper. The
        // worker threads they start reschedule through that looper.
        syncHandler = new SyncScheduleHandler();
        syncHandler.schedule(1000);

        userCheckHandler = new UserCheckHandler();
        userCheckHandler.schedule(1 * 1000);

        keepAliveHandler = new KeepAliveHandler();
        keepAliveHandler.schedule(1 * 1000);

        refreshHandler = new RefreshHandler();
        refreshHandler.schedule(1 * 1000);

        // Has no effect when an earlier instance left the static subscription running.
        startHistorySync();

        ConnectivityUtil.init();
    }

    @Override
    protected void onDestroy() {

        try {
            // The history sync is disposed and handed to a newer instance if one exists. Handlers
            // lose message 0 so their chains stop, the loader thread is interrupted, screens are
            // released and services are stopped. Unless the device keeps the process alive, the
            // process is killed before the lifecycle dispatch below.
            networkChecker.unregister();

            disposeHistorySubscription();

            if (instance != null && instance != this) {
                instance.startHistorySync();
            }

            StorageHandler.getInstance().getDataService().close();

            if (syncHandler != null) {
                syncHandler.removeMessages(0);
                syncHandler = null;
            }

            if (userCheckHandler != null) {
                userCheckHandler.removeMessages(0);
                userCheckHandler = null;
            }

            if (keepAliveHandler != null) {
                keepAliveHandler.removeMessages(0);
                keepAliveHandler = null;
            }

            if (refreshHandler != null) {
                refreshHandler.removeMessages(0);
                refreshHandler = null;
            }

            if (loaderThread != null) {

                if (loaderThread.isAlive()) {
                    loaderThread.interrupt();
                }

            }

            loaderThread = null;

            try {
                goScreenBackCleanup();
            } catch (Exception e) {
                e.printStackTrace();
            }

            destroyed = true;

            stopService(new Intent(this, EmailService.class));

            ObrolioLauncherApplication.stopServices();

            this.screenStack = null;

            DownloadOtaManager.INSTANCE.setApkUpdateStatesListener(null);

            if (!DeviceUtils.keepsProcessAlive()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Listeners hear onDestroy before the list is cleared and the registry, database and
        // application state are released.
        dispatchLifecycle(ON_DESTROY);
        lifecycleListeners.clear();

        WidgetDataChangeRegistry.getInstance().reset();
        AppDatabase.closeDatabase();
        ObrolioLauncherApplication.release();
        super.onDestroy();

        Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onDestroy()");
        Logger.log(Logger.LogCategory.APPLICATION_LIFECYCLE, LayoutActivity.TAG, "stop");

        if (!DeviceUtils.keepsProcessAlive()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Every new intent reaching the running activity goes to handleNfcIntent.
        super.onNewIntent(intent);

        this.handleNfcIntent(intent);

    }

    @Override
    protected void onPause() {

        try {
            // The application context is cleared and focus dropped first, and savedOrientation
            // keeps the orientation for the photo result branch. Running GPS trackers are paused,
            // the receiver is unregistered and user checks stop on the current page. An exception
            // anywhere skips the remaining steps.
            ObrolioLauncherApplication.setAppContext(null);

            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }

            ActionHandler.getInstance().onPause(this);

            dispatchLifecycle(ON_PAUSE);

            this.savedOrientation = this.orientation;

            ObrolioLauncherApplication.setAppInactive();

            super.onPause();

            notifyPause();

            if (this.gpsListeners != null) {
                for (GpsLocationTracker gpsLoc : this.gpsListeners) {
                    if (gpsLoc.isRunning()) {
                        gpsLoc.pause();
                    }
                }
            }

            unregisterReceiver();

            if (rootIds != null && rootIds.size() > 0) {

                stopUserChecks(ViewRegistry.getView(rootIds
                        .get(pager.getCurrentItem())), this.screenIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onPause()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 is left to the base class alone; every other code also goes to
        // PermissionHelper.
        if (requestCode != 100) {
            PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        try {
            // The email service and the background service are started 50 ms later if they are not
            // running. When an app is selected but its folder no longer exists, the app is cleared
            // and the activity finishes before anything else resumes.
            super.onResume();

            ObrolioLauncherApplication.setAppContext(this);

            Logger.log(Logger.LogCategory.ACTIVITY, LayoutActivity.TAG, "onResume()");

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, EmailService.class)) {
                        ObrolioLauncherApplication.startEmailService(LayoutActivity.this);
                    }

                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, ObrolioService.class)) {
                        ObrolioLauncherApplication.startObrolioService();
                    }
                }
            }, 50);

            ObrolioLauncherApplication.setAppActive();

            try {
                // A failure to start replication is swallowed, so resuming continues.
                ReplicatorRegistry.getInstance().startReplications();
            } catch (Exception e) {
            }

            if(ObrolioLauncherApplication.getInstance().getObrolioApp() != null && !AppStorage.fileLocator.getAppDir().exists())
            {
                Logger.log(Logger.LogCategory.EXCEPTION, LayoutActivity.TAG, "App folder does not exist.");

                ObrolioLauncherApplication.getInstance().setObrolioApp(null);
                finish();
                return;
            }

            StorageHandler.getInstanceWithContext(this);

            notifyResume();

            dispatchLifecycle(ON_RESUME);

            ActionHandler.getInstance().onResume(this);

            // A stopped GPS tracker resumes only when a GnEditText among the current page's
            // children launched it. Trackers of other pages stay paused.
            if (this.gpsListeners != null) {
                for (GpsLocationTracker gpsLoc : this.gpsListeners) {
                    if (!gpsLoc.isRunning()) {
                        ArrayList onResumebleViews = null;

                        if (pager.getChildCount() > 0) {
                            onResumebleViews = (ArrayList) LayoutUtils.collectChildViews((ViewGroup) pager.getCurrentView(), new ArrayList());

                        }

                        if (onResumebleViews != null) {
                            for (Object onResumebleView : onResumebleViews) {
                                if (onResumebleView instanceof GnEditText) {

                                    if (((GnEditText) onResumebleView).getGpsServiceLauncher() == gpsLoc) {

                                        gpsLoc.resume();

                                    }
                                }
                            }
                        }

                    }
                }
            }

            this.registerBroadcastReceiver();

            if (this.pager != null) {

                this.startUserChecks(ViewRegistry.getView(this.rootIds
                        .get(this.pager.getCurrentItem())), this.screenIds);

            }
            AppResumeHelper.resume(this);

            // The login dialog is hidden when preferences hold the first-run key for the logged-in
            // user and the current app.
            if (GnLogin.loggedInUser != null) {
                if (PrefsHelper.hasDefaultPrefix(ReplicationSetup.firstRunKey(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {

                    loginWidget.hideDialog(true);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Window focus changes, such as a dialog covering the activity, also pause and resume the
        // service hosts and resume listeners, apart from the activity lifecycle.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            notifyResume();
        } else {

            notifyPause();
        }
    }

    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        // Actions not listed return without effect. The three *_DISABLED actions delete the stored
        // user named by agUser. For the first and third, an error is then shown; on the first
        // screen it is an alert that also stops the login progress. For the account case, a new
        // login is tried with NFC or user/password credentials.
        switch (intent.getAction()) {
            case "com.obrolio.OBROLIO_DISABLED":

                Logger.log(LogCategory.DATABASE, LayoutActivity.TAG, "User will be deleted (INTENT_OBROLIO_DISABLED): " + this.getAgUser().getUserName());
                UserStore.deleteUser(this.getAgUser().getUserName());

                if (this.pager.getCurrentItem() != 0) {
                    DialogHelper.INSTANCE.showMessage(DialogType.ERROR, null, ResourceManager.getInstance().getString("@string/$msgBoxObrolioDisabled"));
                } else {
                    DialogHelper.INSTANCE.showAlert(DialogType.ERROR, null, ResourceManager.getInstance().getString("@string/$msgBoxObrolioDisabled"));
                    loginWidget.stopProgressScreen();
                }

                break;
            case "com.obrolio.ACCOUNT_DISABLED":

                Logger.log(LogCategory.DATABASE, LayoutActivity.TAG, "User will be deleted (INTENT_ACCOUNT_DISABLED): " + this.getAgUser().getUserName());
                UserStore.deleteUser(this.getAgUser().getUserName());

                if (this.getLoginData().getNfc().equals("")) {
                    new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this.loginWidget, 0, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new LoginData[]{this.getLoginData()});
                } else {
                    new SsoLoginTask(SsoLoginTask.LoginType.NFC, this.loginWidget, 0, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new LoginData[]{this.getLoginData()});
                }

                break;
            case "com.obrolio.LAUNCHER_DISABLED":

                Logger.log(LogCategory.DATABASE, LayoutActivity.TAG, "User will be deleted (INTENT_LAUNCHER_DISABLED): " + this.getAgUser().getUserName());
                UserStore.deleteUser(this.getAgUser().getUserName());

                if (this.pager.getCurrentItem() != 0) {
                    DialogHelper.INSTANCE.showMessage(DialogType.ERROR, null, ResourceManager.getInstance().getString("@string/$msgBoxLauncherDisabled"));
                } else {
                    DialogHelper.INSTANCE.showAlert(DialogType.ERROR, null, ResourceManager.getInstance().getString("@string/$msgBoxLauncherDisabled"));
                    loginWidget.stopProgressScreen();
                }

                break;
            case "com.obrolio.KEY_NETWORK_ON":

                // An empty serial is fetched again once the network is back.
                if(DeviceSerial.getSerial().equals("")) {
                    new DeviceSerialFetcher(LayoutActivity.this).fetch();
                }

                if (StorageHandler.getInstance() != null && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    // Reconnect handling applies only outside the default app, and only to a
                    // logged-in user whose server data has loaded.
                    if (loginWidget != null && loginWidget.isLoginStatus() && StorageHandler.getInstance() != null && agUser != null) {

                        // The condition holds exactly when the wifi-only preference is on and no
                        // wifi is available. The data service is then paused and closed, and
                        // replication is not restarted.
                        if (PrefsHelper.getBoolean("PREF_KEY_WIFI_ONLY", Boolean.FALSE) && (!PrefsHelper.getBoolean("PREF_KEY_WIFI_ONLY", Boolean.FALSE) || !ConnectivityUtil.isWifiAvailable())) {
                            StorageHandler.getInstance().getDataService().pause();
                            StorageHandler.getInstance().getDataService().close();
                            break;
                        }

                        ReplicatorRegistry.getInstance().resetIdleReplicators("network-reconnect");
                        ReplicatorRegistry.getInstance().startReplications();

                        // start refresh only if no pending repl
                        if (ReplicatorRegistry.getInstance().getPendingReplications().isEmpty()) {

                            StorageHandler.getInstance().getDataService().resume();
                            StorageHandler.getInstance().getDataService().start();
                        }

                        // The follow-up user data check runs on each reconnect until the login
                        // widget reports it complete.
                        if (!loginWidget.isFollowUpCheckComplete()) {

                            loginWidget.checkfollowUpUserData();

                        }
                    }
                }
                break;
            case "com.obrolio.KEY_NETWORK_OFF":
                break;

            case "com.obrolio.DB_UNAUTHORIZED":

                // Without OTA, confirming opens the market details page of this package and
                // finishes the activity. With OTA, confirming only asks the watchdog for a new
                // version. In both cases a dialog already showing blocks a second one.
                if (!DownloadOtaManager.INSTANCE.isOtaEnabled()) {
                    if (errorDialog != null && errorDialog.isShowing())
                        return;

                    errorDialog = DialogHelper.INSTANCE.showConfirm(DialogType.INFORMATION, null, Html.fromHtml(ResourceManager
                            .getInstance().getString("@string/$msgBoxUpdateLauncher")).toString(), ResourceManager
                            .getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + ObrolioLauncherApplication.getInstance().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();

                        }
                    }, null);

                } else {
                    if (errorDialog != null && errorDialog.isShowing())
                        return;

                    errorDialog = DialogHelper.INSTANCE.showConfirm(DialogType.INFORMATION, null, Html.fromHtml(ResourceManager
                            .getInstance().getString("@string/$msgBoxUpdateLauncherObrolio")).toString(), ResourceManager
                            .getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WatchDogUpgrade.checkForNewVersion();

                        }
                    }, null);

                }

                break;

            default:
                return;
        }
    }

    /**
     * Each message starts a thread that runs an immediate sync, and the next message is scheduled
     * 30000 ms after the sync returns, so runs of this handler never overlap. schedule drops any
     * pending message first, so at most one is queued.
     */
    class SyncScheduleHandler extends Handler {

        public void schedule(long delayMillis) {

            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayMillis);

        }

        @Override
        public void handleMessage(Message msg) {

            Thread syncThread = new Thread(() -> {
                runImmediateSync();
            });
            syncThread.start();

        }

        private void runImmediateSync() {

            new SyncRunner().runSync("IMMEDIATELY");

            schedule(30000);
        }
    }

    /**
     * Periodically refreshes the logged in user data from the server, or logs in via SSO when no
     * ticket is present yet.
     */
    class UserCheckHandler extends Handler {
        /**
         * With a ticket, the user is reloaded from the server and the next check comes after
         * 300000 ms. Without one, a login is tried and the check repeats after 30000 ms, as it
         * does after any exception.
         */
        public void schedule(long delayMillis) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {

            Thread userCheckThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (ssoUser != null && ssoUser.getTicket() != null) {

                            new UserLoginTask(null, 1, ssoUser
                                    .getTicket()).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{ApiPaths.buildUrl("api/ag/user"
                                    + "?launcherVersion=" + String.valueOf(ConnectivityUtil.getLauncherVersion()) + "&deviceSerialNumber="
                                    + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).toUrl()});

                            UserCheckHandler.this.schedule(300000);

                        } else {

                            if (getLoginData() != null) {

                                LoginData ld = getLoginData();

                                if (!(ld.getNfc() == null || ld.getNfc().equals(""))) {
                                    setSsoUser(SsoClient.loginNfc(new SsoUser(), ld));
                                } else {
                                    setSsoUser(SsoClient.login(new SsoUser(), ld));
                                }

                            }

                            UserCheckHandler.this.schedule(30000);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        UserCheckHandler.this.schedule(30000);
                    }

                }
            });
            userCheckThread.start();

        }
    }

    /**
     * Tracks an empty event from a new thread every 30000 ms, rescheduling after each call
     * returns.
     */
    class KeepAliveHandler extends Handler {
        public void schedule(long delayMillis) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {

            Thread keepAliveThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    EventTracer.track("");

                    KeepAliveHandler.this.schedule(30000);
                }
            });
            keepAliveThread.start();

        }
    }

    /**
     * Starts a backup every 30000 ms from a new thread; the first runs 1000 ms after onCreate.
     */
    class RefreshHandler extends Handler {
        public void schedule(long delayMillis) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {

            Thread refreshThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    BackupManager.startBackup(LayoutActivity.this);

                    RefreshHandler.this.schedule(30000);
                }
            });
            refreshThread.start();

        }
    }

    /**
     * Lazily creates an empty user, so the disabled-account broadcasts can read a user name even
     * before onUserLoaded has run.
     */
    public AgUserAndroid getAgUser() {
        if (agUser == null) {
            agUser = new AgUserAndroid();

        }

        return agUser;
    }

    /**
     * Stores the user loaded from the server and starts the replication with its details.
     */
    public void onUserLoaded(AgUserAndroid user) {

        // Replication details are stored even when null, but listeners are notified only for
        // non-null details. The app update alarm runs once per activity instance, for the first
        // user loaded.
        this.agUser = user;
        if (user.getReplicationDetails() == null) {
            Logger.log(LogCategory.REPLICATION,
                    LayoutActivity.TAG,
                    "NO REPLICATION DETAILS!!!");

        } else {

            Logger.log(
                    LogCategory.REPLICATION,
                    LayoutActivity.TAG,
                    user.getReplicationDetails()
                            .getReplicationCookies().toString());
        }

        ReplicationDetailsStore.setReplicationDetails(user.getReplicationDetails());

        if (user.getReplicationDetails() != null) {

            ReplicationDetailsStore.notifyListeners();
        }

        try {
            Logger.log(LogCategory.REPLICATION, LayoutActivity.TAG,
                    user.getCompany() + ":" + ReplicationDetailsStore.getReplicationDetails().getReplicationCookies().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!this.updateScheduled) {

            UpdateAppAlarmReceiver alarm = new UpdateAppAlarmReceiver();

            UpdateAppAlarmReceiver.agUserAndroid = user;

            alarm.executeUpdate();

            this.updateScheduled = true;
        }
    }
}
