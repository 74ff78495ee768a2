/*
 * Creates, starts and stops pull and push replicators by name, and builds each one's channel list
 * from that name, the logged-in user and an app id. Stop callbacks drive the first-run chain: a
 * one-shot table pull for each app, then a one-shot data pull, then FirstRunPullTask and
 * FirstRunCompletionTask, which switch to continuous pulls. A first-run pull that fails while the
 * user has no first-run flag is removed, and all pulls restart once the network is usable. Reset
 * callbacks start an SSO login and then a user-details request, and processFinish restarts the
 * unauthorized replicators when the details arrive.
 */
package app.replication2;

import android.content.Intent;
import android.os.AsyncTask;

import app.actions.DeviceSerial;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.NetworkUtils;
import app.diagnostics.PrefsHelper;
import utils.ResourceParser;
import app.replication.DatabaseManager;
import app.replication.ReplicatorRegistry;
import app.replication.ReplicationManager;
import app.replication.ReplicationManager.DataScope;
import app.replication.ReplicationManager.Direction;
import app.replication.ReplicationManager.PendingListener;
import app.replication.ReplicationManager.ReplicationListener;

import async.SsoLoginTask;
import async.UserLoginTask;

import logging.EventTracer;
import logging.Logger;
import logging.Logger.LogCategory;

import com.couchbase.lite.Database;
import com.couchbase.lite.ReplicatorChange;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ReplicationFilterLoader;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnLogin;

import callbacks.GinstrWidget;

import api.ApiPaths;

import app.replication.ChannelRecord;

import files.AppStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.backup.UserSession;
import app.backup.UserStore;

public class ReplicationSetup implements ReplicationControl,GinstrWidget, ReplicationListener, PendingListener
{
    private static final String LOG_TAG = "l5.a";
    /**
     * Stays 0 until startReplicator stores DatabaseManager.getReplicatorDocumentsCount() on a
     * background thread. This happens when the first-run table pull starts for a logged-in user
     * without a first-run flag.
     */
    public static volatile int firstRunState = 0;
    /**
     * Claimed by compareAndSet before a counting thread starts and released in its finally block,
     * so at most one count runs at a time.
     */
    private static final AtomicBoolean firstRunCounting = new AtomicBoolean(false);
    private DatabaseManager host;
    /**
     * refreshingLogin covers the SSO request and awaitingUserDetails covers the user-details
     * request that follows it. refreshLoginDetails starts a new refresh only while both are false.
     */
    private boolean refreshingLogin = false, awaitingUserDetails = false;
    private HashSet appIds = new HashSet();

    public ReplicationSetup(DatabaseManager host)
    {
        this.host = host;
        // Registers this instance as both change and error listener of the shared registry.
        // Nothing in this class removes it again.
        ReplicatorRegistry.getInstance().addChangeListener(this);
        ReplicatorRegistry.getInstance().addErrorListener(this);
    }

    // Package-level access for the first-run tasks, which live in their own classes.
    static boolean isNoPendingFirstRun(ReplicationSetup manager) {
        return manager.noFirstRunDataPullPending();
    }

    /**
     * Writes the flag only when a user is logged in. Otherwise nothing is stored.
     */
    static void markFirstRunDone(ReplicationSetup manager, String appId) {
        manager.setFirstRunFlag(appId);
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    static void startReindexing() {
        // Sends the DB_REINDEXING_START broadcast to the gateway receiver.
        broadcastReindexingStart();
    }

    @Override
    public void pushPreparedCommands() {
        // Continuous system-database push filtered by "$pushCommands". It is registered under its
        // name and then started by that name and database.
        ReplicatorRegistry.getInstance().register("replicatorPushPreparedCommands", new ReplicationManager(host.getDatabase("system"), "replicatorPushPreparedCommands", Direction.PUSH, DataScope.SYSTEM, true, null, "$pushCommands", null));
        ReplicatorRegistry.getInstance().startReplicator("replicatorPushPreparedCommands", host.getDatabase("system"));
    }

    @Override
    public boolean hasFirstRunFlag(String userId, String gnKey) {
        // The flag counts as set when the preference key exists. The stored value is not read.
        return PrefsHelper.hasDefaultPrefix(firstRunKey(userId, gnKey));
    }

    @Override
    public void startCommandsPull() {
        // Nothing starts while host.active is set. The same guard applies in
        // refreshCompanyCommands and startUpdateRequestsPull; startAllPulls and pushAllData are
        // kept instead and run once the compaction has ended.
        if (!host.active)
            startReplicator(host.getDatabase("system"), "replicatorPullCommands", null, DataScope.SYSTEM, true);
    }

    @Override
    public void startAllPulls() {
        // When host.active is set, keptWhileActive keeps this call and returns true, so nothing
        // starts now. Otherwise system pulls start first, and then a first-run table pull is
        // started for every collected app, even when its first-run flag already exists.
        if (!host.keptWhileActive(this::startAllPulls)) {
            startSystemTablesPull();
            startCompanyCommandsPull();
            // One-shot; when it stops, onStopped loads the translations and pulls them continuously.
            startReplicator(host.getDatabase("system"), "replicatorPullDefaultAppTranslations", null, DataScope.SYSTEM, false);
            HashSet appIds = collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            Iterator it = appIds.iterator();
            while (it.hasNext()) {
                String appId = (String) it.next();
                Database database = StorageHandler.getInstance().getDatabase().getDatabase(appId);
                // This begins the per-app chain. When the one-shot table pull stops, onStopped
                // starts the data first-run pull for the same database.
                startFirstRunTablePull(database, appId);
            }
        }
    }

    @Override
    public void startConfigurationSetUpdatePull(String appId) {
        // One-shot pull. When it stops, onStopped broadcasts CONFIGURATION_REPLICATED with the
        // update extra.
        startReplicator(host.getDatabase("system"), "replicatorPullConfigurationSetUpdate", appId, DataScope.SYSTEM, false);
    }

    private void startFirstRunDataPull(Database database, String appId) {
        // One-shot pull started from onStopped after the table first-run pull. Its own stop starts
        // FirstRunPullTask.
        startReplicator(database, "replicatorPullAllDataFirstRun", appId, DataScope.DATA, false);
    }

    @Override
    public void stopAllPullReplicators() {
        // Stops the underlying replicator of every registered manager, push replicators included,
        // and then clears the registry.
        for (ReplicationManager replManager : (Collection<ReplicationManager>) ReplicatorRegistry.getInstance().getReplicators().values())
            if (replManager.getReplicator() != null)
                replManager.getReplicator().stop();
        ReplicatorRegistry.getInstance().clearReplicators();
    }

    @Override
    public void stopSystemReplicators() {
        ReplicatorRegistry.getInstance().removeReplicatorsFor(DataScope.SYSTEM);
        Logger.log(LogCategory.REPLICATION, LOG_TAG, "All system replicators stopped");
    }

    public void startGeofencePull() {
        // buildChannels looks up the company's SystemGeofences table and subscribes to that
        // table's data channel.
        startReplicator(host.getDatabase("system"), "replicatorPullAllSystemDataGeofencesContinuous", null, DataScope.SYSTEM, true);
    }

    public void startSystemTablesPull() {
        startReplicator(host.getDatabase("system"), "replicatorPullAllSystemTablesContinuous", null, DataScope.SYSTEM, true);
    }

    public void startContinuousDataPull(Database database, String appId) {
        startReplicator(database, "replicatorPullAllDataContinuous", appId, DataScope.DATA, true);
    }

    public void startContinuousTablePull(Database database, String appId) {
        startReplicator(database, "replicatorPullAllTablesContinuous", appId, DataScope.TABLE, true);
    }

    public void startFirstRunTablePull(Database database, String appId) {
        // The pull is one-shot, so it stops on its own and its stop callback continues the
        // first-run chain.
        startReplicator(database, "replicatorPullAllTablesFirstRun", appId, DataScope.TABLE, false);
    }

    @Override
    public void refreshCompanyCommands() {
        // Same replicator as startCompanyCommandsPull, but skipped while host.active is set.
        if (!host.active)
            startReplicator(host.getDatabase("system"), "replicatorPullExecuteCommandsCompany", null, DataScope.SYSTEM, true);
    }

    public void startCompanyCommandsPull() {
        startReplicator(host.getDatabase("system"), "replicatorPullExecuteCommandsCompany", null, DataScope.SYSTEM, true);
    }

    @Override
    public void stopDataReplicators() {
        ReplicatorRegistry.getInstance().removeReplicatorsFor(DataScope.DATA);
        // The per-app push replicators from pushAllData use the TABLEANDDATA scope, so they are
        // removed here together with data pulls.
        ReplicatorRegistry.getInstance().removeReplicatorsFor(DataScope.TABLEANDDATA);
        Logger.log(LogCategory.REPLICATION, LOG_TAG, "All data/tableAndData replicators stopped");
    }

    @Override
    public void startConfigurationSetPull(String appId) {
        startReplicator(host.getDatabase("system"), "replicatorPullConfigurationSet", appId, DataScope.SYSTEM, false);
    }

    public void startUpdateRequestsPull(final Database database) {
        if (!host.active) {
            // The channel is keyed by device serial, so no app id is needed.
            startReplicator(database, "replicatorPullUpdateRequestsContinuous", null, DataScope.DATA, true);
        }
    }

    @Override
    public void pushAllData() {
        // The registry is addressed by name together with database, as getReplicator in onPending
        // shows. The one name "replicatorPushAll" therefore serves the system push and each app's
        // push.
        if (!host.keptWhileActive(this::pushAllData)) {
            {
                ReplicationManager replManager = new ReplicationManager(host.getDatabase("system"), "replicatorPushAll", Direction.PUSH, DataScope.SYSTEM, true, null, "$pushAll", null);
                ReplicatorRegistry.getInstance().register("replicatorPushAll", replManager);
                ReplicatorRegistry.getInstance().startReplicator("replicatorPushAll", host.getDatabase("system"));
            }
            HashSet appIds = collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            Iterator it = appIds.iterator();
            while (it.hasNext()) {
                String appId = (String) it.next();
                Database database = StorageHandler.getInstance().getDatabase().getDatabase(appId);
                // App pushes cover tables and data, and use the same "$pushAll" filter as the
                // system push.
                ReplicationManager replManager2 = new ReplicationManager(database, "replicatorPushAll", Direction.PUSH, DataScope.TABLEANDDATA, true, null, "$pushAll", null);
                ReplicatorRegistry.getInstance().register("replicatorPushAll", replManager2);
                ReplicatorRegistry.getInstance().startReplicator("replicatorPushAll", database);
            }
        }
    }

    private static void broadcastReindexingStart() {
        Intent indexingStart = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        indexingStart.setAction("com.obrolio.DB_REINDEXING_START");
        StorageHandler.getInstance().getContext().sendBroadcast(indexingStart);
    }

    /**
     * Keeps each distinct non-null app id from the loaded replication filters, then adds the
     * launcher's own app id unless it is "$defaultApp". The launcher id is added even when it
     * differs from the argument. For example, record ids A, A, null and B with launcher app "C"
     * give {A, B, C}, and with "$defaultApp" they give {A, B}. When no records load, the result
     * holds only the launcher id, or nothing.
     */
    public static HashSet collectAppIds(String appId) {
        ArrayList<ChannelRecord> records = ReplicationFilterLoader.loadReplicationFilters(appId, true);
        HashSet appIds = new HashSet<>();
        if (records != null) {
            for (ChannelRecord record : records) {
                if (record.getAppId() != null && !appIds.contains(record.getAppId())) {
                    appIds.add(record.getAppId());
                }
            }
        }
        if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            appIds.add(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        }
        return appIds;
    }

    // True when no first-run data pull is still active or has failed.
    private boolean noFirstRunDataPullPending() {
        try {
            // Iterates a copy of the registry's map so that registrations on other threads do not
            // disturb the scan.
            for (Iterator iterator = new ConcurrentHashMap<String, ReplicationManager>(ReplicatorRegistry.getInstance().getReplicators()).values().iterator(); iterator.hasNext();) {
                ReplicationManager replManager = (ReplicationManager) iterator.next();
                // A data first-run manager blocks completion while its replicator is active, and
                // also while it holds a lastError. The manager leaves the registry through
                // waitForNetworkThenSync.
                if (replManager.getReplicatorName().equals("replicatorPullAllDataFirstRun") && ReplicatorRegistry.isActive(replManager.getReplicator())
                        || replManager.getReplicatorName().equals("replicatorPullAllDataFirstRun") && replManager.lastError != null) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception counts as still pending, so the caller keeps polling.
            return false;
        }
    }

    private void setFirstRunFlag(String appId) {
        try {
            AgUser loggedInUser = GnLogin.loggedInUser;
            if (loggedInUser != null) {
                // Only the presence of the key matters, because hasFirstRunFlag checks the prefix
                // and not the value.
                PrefsHelper.putDefaultString(firstRunKey(loggedInUser.getUserId(), appId), "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActive(String replicatorName) {
    }

    @Override
    public void onProgress(String replicatorName, ReplicatorChange replicatorChange, long consumed, long processed) {
    }

    /**
     * The replication key passed on below is the app id, or a table id for the translation data
     * pulls.
     */
    @Override
    public void onStopped(Database replicatorCallback, ReplicationManager replicationManager) {
        String replName = replicationManager.getReplicatorName();
        switch (replName) {
            case "replicatorPullAllTablesFirstRun": {
                // An error counts as a failure only for a user without a first-run flag. A retry
                // always returns false, so the chain stops here and restarts later through
                // startAllPulls. With the flag set, an error is treated like a normal stop.
                if (replicationManager.lastError != null && !hasFirstRunFlag(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
                    if (!retryFailedReplicator(replicationManager, replName, replicatorCallback))
                        return;
                // The one-shot table pull is removed before the data pull for the same database
                // starts.
                ReplicatorRegistry.getInstance().stopReplicator(replName, replicatorCallback);
                Logger.log(LogCategory.REPLICATION, LOG_TAG, "REPLICATOR_PULL_ALL_TABLES_FIRST_RUN complete.");
                startFirstRunDataPull(replicatorCallback, replicationManager.getReplicationKey());
                // Records the current time in milliseconds as the last sync time.
                PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                return;
            }
            case "replicatorPullConfigurationSet": {
                {
                    Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                    intent.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                    intent.putExtra("appId", replicationManager.getReplicationKey());
                    // For example, replication key "X" gives the filter name
                    // "configurationSetReplicationFilter/configurationSetX".
                    intent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicationManager.getReplicationKey());
                    StorageHandler.getInstance().getContext().sendBroadcast(intent);
                }
                break;
            }
            case "replicatorPullConfigurationSetUpdate": {
                {
                    Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                    intent.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                    // Unlike the initial configuration pull, this one sends an empty update-app
                    // extra instead of the app id.
                    intent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP", "");
                    intent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicationManager.getReplicationKey());
                    StorageHandler.getInstance().getContext().sendBroadcast(intent);
                }
                break;
            }
            case "replicatorPullAllDataFirstRun": {
                {
                    if (replicationManager.lastError != null && !hasFirstRunFlag(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
                        if (!retryFailedReplicator(replicationManager, replName, replicatorCallback))
                            return;
                    // The wait for other apps' first-run data pulls runs on its own thread so that
                    // this callback returns at once.
                    Thread thread = new Thread(new FirstRunPullTask(this, replicationManager, replName, replicatorCallback));
                    thread.start();
                }
                break;
            }
            case "replicatorPullDefaultAppTranslations": {
                {
                    Database database = null;
                    // The one-shot translation pull has finished. The sync service is initialized,
                    // and the same replicator is restarted as a continuous pull.
                    StorageHandler.getInstance().getSyncService().initialize();
                    database = host.getDatabase("system");
                    startReplicator(database, "replicatorPullDefaultAppTranslations", null, DataScope.SYSTEM, true);
                    // Continuous pull of the data of the default app's translation table, when
                    // that table exists. Its id serves as the replicator's app id.
                    AbstractAgDocument tab = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndAppIdAndName("mainUser", "system", "obrolio_$defaultApp");
                    if (tab != null) {
                        database = host.getDatabase("system");
                        startReplicator(database, "replicatorPullGenericAppTranslationsData", tab.getId(), DataScope.SYSTEM, true);
                    }
                    if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                        // The app's table name comes from the appName value in common.xml. Its
                        // data is pulled once into the app's database, and the stop case below
                        // restarts that pull continuously.
                        tab = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndAppIdAndName("mainUser", "system", ResourceParser.readStringFromFile(AppStorage.instance.getFileLocator().getFile("common.xml"), "appName"));
                        if (tab != null) {
                            database = host.getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                            startReplicator(database, "replicatorPullCurrentGenericAppTranslationsData", tab.getId(), DataScope.DATA, false);
                        }
                    }
                }
                break;
            }
            case "replicatorPullCurrentGenericAppTranslationsData": {
                {
                    // Looks the table up again and restarts the pull continuously in the database
                    // that just stopped.
                    AbstractAgDocument tab = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndAppIdAndName("mainUser", "system", ResourceParser.readStringFromFile(AppStorage.instance.getFileLocator().getFile("common.xml"), "appName"));
                    startReplicator(replicatorCallback, "replicatorPullCurrentGenericAppTranslationsData", tab.getId(), DataScope.DATA, true);
                }
                break;
            }
            default: {
                // Any other replicator that stops with an error is removed and retried after a
                // network wait. A stop without an error needs no action.
                if (replicationManager.lastError != null) {
                    retryFailedReplicator(replicationManager, replName, replicatorCallback);
                    return;
                }
                return;
            }
        }
    }

    private void startReplicator(Database database, String replicatorName, String appId, DataScope dataScope, boolean continuous) {
        // Counting starts only for the first-run table pull, only while firstRunState is still 0,
        // and only if no other counting thread holds the flag.
        if (replicatorName.equals("replicatorPullAllTablesFirstRun") && firstRunState == 0 && firstRunCounting.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AgUser loggedInUser = GnLogin.loggedInUser;
                        if (loggedInUser != null && !PrefsHelper.hasDefaultPrefix(firstRunKey(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())))
                            firstRunState = DatabaseManager.getReplicatorDocumentsCount();
                    } finally {
                        // Released even on an exception, so a later start can count again while
                        // the state is still 0.
                        firstRunCounting.set(false);
                    }
                }
            }).start();
        }
        List<String> channels = buildChannels(replicatorName, GnLogin.loggedInUser, appId);
        // A null list comes from an exception in buildChannels. Both a null and an empty list
        // leave the replicator unregistered, so no stop callback follows from this call.
        if (channels != null && !(channels.size() == 0)) {
            ReplicationManager replManager = new ReplicationManager(database, replicatorName, Direction.PULL, dataScope, continuous, channels, null, appId);
            ReplicatorRegistry.getInstance().register(replicatorName, replManager);
            ReplicatorRegistry.getInstance().startReplicator(replicatorName, database);
        } else {
            Logger.log(LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorName + " channels are null. Not creating/starting pull replicator.");
            // When the data first-run pull gets no channels for a user without a first-run flag,
            // FIRST_RUN_REPLICATION_FAILED is broadcast instead.
            if (replicatorName.equals("replicatorPullAllDataFirstRun")) {
                AgUser loggedInUser = GnLogin.loggedInUser;
                if (loggedInUser != null && !hasFirstRunFlag(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                    intent.setAction("com.obrolio.FIRST_RUN_REPLICATION_FAILED");
                    StorageHandler.getInstance().getContext().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Names with no case here get an empty list, and startReplicator then skips them. An exception
     * outside the inner try returns null.
     */
    private List<String> buildChannels(String replicatorName, AgUserAndroid user, String appId) {
        List<String> channels = new ArrayList<>();
        try {
            switch (replicatorName) {
                case "replicatorPullDefaultAppTranslations":
                    channels.add("apptables_mainUser_resource");
                    channels.add("apptables_mainUser_system_resources");
                    channels.add("appdata_mainUser__system__ResourcesLanguages");
                    channels.add("appdata_mainUser__system__ResourcesFlavours");
                    channels.add("appdata_mainUser__system__ResourcesApplications");
                    break;
                case "replicatorPullGenericAppTranslationsData":
                    // The app id here is a table id, so the channel carries that table's data.
                    channels.add("appdata_" + appId);
                    break;
                case "replicatorPullCurrentGenericAppTranslationsData":
                    channels.add("appdata_" + appId);
                    break;
                case "replicatorPullAllSystemTablesContinuous":
                    // startSystemTablesPull passes a null app id, so from there only the company
                    // branch applies. For example, company "c1" gives "apptables_c1_system".
                    if (appId != null && appId.equals("IIoTDevicesMngTool")) {
                        channels.add("apptables_mainUser_" + appId);
                    } else if (user != null && user.getCompany() != null)
                        channels.add("apptables_" + user.getCompany() + "_" + "system");
                    break;
                case "replicatorPullAllSystemDataGeofencesContinuous":
                    if (user != null && user.getCompany() != null) {
                        AbstractAgDocument geofencesTab = StorageHandler.getInstance().createTableAccessor("system").getTableByCompanyAndAppIdAndName(user.getCompany(), "system", "SystemGeofences");
                        // The channel is the data channel of the company's SystemGeofences table,
                        // found by its id.
                        channels.add("appdata_" + geofencesTab.getId());
                    }
                    break;
                case "replicatorPullAllDataContinuous":
                case "replicatorPullAllDataFirstRun":
                    try {
                        // The special app id gets five fixed channels. Any other app needs a
                        // logged-in user, or the list stays empty.
                        if (appId != null && appId.equals("IIoTDevicesMngTool")) {
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__devices");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__customers");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__configurationFiles");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__model");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__useCase");

                            Logger.log(LogCategory.REPLICATION, LOG_TAG, appId + ": Channels = " + channels.size());

                        } else if (user != null) {
                            ConfigurationType confSetDoc;
                            // The configuration summary and the channel set use the launcher's app
                            // id, and only the table accessor uses the given app id.
                            confSetDoc = StorageHandler.getInstance().createDocumentStore("system").summarizeConfiguration(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                            ChannelSet channelSet;
                            channelSet = ChannelFactory.build(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), user.getUserId(), user.getCompany(), confSetDoc, StorageHandler.getInstance().createTableAccessor(appId));
                            if (channelSet != null && channelSet.getChannels() != null) {
                                Logger.log(LogCategory.REPLICATION, LOG_TAG, appId + ": Channels = " + channelSet.getChannels().size());
                                channels.addAll(channelSet.getChannels());
                            } else
                                Logger.log(LogCategory.REPLICATION, LOG_TAG, "Channels not created, data missing");
                        }
                    } catch (Exception e) {
                        // errors about missing stored tables are not printed
                        if (e.getMessage() != null && !e.getMessage().contains("have stored tables"))
                            e.printStackTrace();
                    }
                    break;
                case "replicatorPullAllTablesContinuous":
                case "replicatorPullAllTablesFirstRun":
                    // Needs a user, a company and an app id. For example, company "c1" with app
                    // "a1" gives "apptables_c1_a1".
                    if (user != null && user.getCompany() != null && appId != null) {
                        if (appId.equals("IIoTDevicesMngTool")) {
                            channels.add("apptables_mainUser_" + appId);
                        } else
                            channels.add("apptables_" + user.getCompany() + "_" + appId);
                    }
                    break;
                case "replicatorPullUpdateRequestsContinuous":
                    channels.add("launcher_entry_update_requests_" + DeviceSerial.getSerial());
                    break;
                case "replicatorPullConfigurationSet":
                case "replicatorPullConfigurationSetUpdate":
                    if (appId != null)
                        channels.add("app_" + appId);
                    else
                        Logger.log(LogCategory.REPLICATION, LOG_TAG, "Channels not created, appId not provided");
                    break;
                case "replicatorPullCommands":
                    channels.add("launcher_generalCommands");
                    break;
                case "replicatorPullExecuteCommandsCompany":
                    // Without a user the list stays empty, so the replicator is not started.
                    if (user != null)
                        channels.add("launcher_companyCommands_" + user.getCompany());
                    break;
                default:
                    break;
            }
            Logger.log(LogCategory.REPLICATION, LOG_TAG, "Replicator: " + " " + replicatorName + ", collected channels: " + channels);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return channels;
    }

    // Preference key marking a finished first run for a user and app.
    public static String firstRunKey(String userId, String appId) {
        // Only "/" is stripped, and only from the app id. For example, user "u1" with app "a/b"
        // gives "agUfRu1ab".
        return "agUfR" + userId + appId.replace("/", "");
    }

    /**
     * Always returns false. A separate thread waits until the network is usable and then restarts
     * all pulls.
     */
    private boolean retryFailedReplicator(ReplicationManager replicationManager, String replName, Database database) {
        Throwable lastError = replicationManager.lastError;
        waitForNetworkThenSync(replName, database);
        return false;
    }

    private void waitForNetworkThenSync(String replName, Database database) {
        // Removing the failed manager first means noFirstRunDataPullPending no longer sees its
        // lastError.
        ReplicatorRegistry.getInstance().removeReplicator(replName, database);
        // Waits for any network, or only for Wi-Fi when PREF_KEY_WIFI_ONLY is set. It polls once a
        // second with no time limit on its own thread, and an interrupt ends the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!NetworkUtils.isNetworkConnected() || PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", Boolean.FALSE) && !ConnectivityUtil.isWifiConnected()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Restarts all pulls, not only the failed one. While host.active is set, they start once the
                // compaction has ended.
                startAllPulls();
            }
        }).start();
    }

    @Override
    public void onPending(ReplicatorChange change, String replicatorName) {
        // Only the push-all replicator is handled. Its manager is found by name and by the
        // database of the replicator that changed.
        switch (replicatorName) {
            case "replicatorPushAll":
                ReplicationManager replManager = ReplicatorRegistry.getInstance().getReplicator(replicatorName, change.getReplicator().getConfig().getDatabase());
                if (replManager != null)
                    replManager.compactIfIdle();
                onChannelsReady(null);
                EventTracer.track("ALL DOCS PUSHED");
        }
    }

    public void onChannelsReady(List channels) {

    }

    @Override
    public void processFinish(Object output, String passStatus) {

    }

    @Override
    public void onReset(String replicatorName) {
        // Every replicator name takes this path: the reset is logged and a login refresh is
        // requested.
        switch (replicatorName) {
            default: {
                Logger.log(LogCategory.REPLICATION, LOG_TAG, "Unauthorized replicator: " + replicatorName);
                refreshLoginDetails();
                break;
            }
        }
    }

    public void refreshLoginDetails() {
        // Without a logged-in user no refresh starts.
        AgUser user = GnLogin.loggedInUser;
        if (user != null) {
            // A new refresh starts unless either flag is set.
            if (!refreshingLogin && !awaitingUserDetails) {
                UserSession userObject = UserStore.findUser(user.getUserId());
                // The stored refresh token is lowercased and trimmed before it is sent.
                LoginData loginData = new LoginData(userObject.getRefreshToken().toLowerCase().trim(), userObject.getEmail().toString(), userObject.getDisplayName());
                AsyncTask loginTask;
                // A non-empty display name selects the NFC login type, and anything else selects
                // user and password. This instance is passed to the task as its callback.
                if (userObject.getDisplayName() != null && !userObject.getDisplayName().equals(""))
                    loginTask = new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, 1, true, true);
                else
                    loginTask = new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, 1, true, true);

                Logger.log(LogCategory.CONNECTION, LOG_TAG, "Unauthorized replicator detected, retrieval of new sync details.");
                loginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new LoginData[]{loginData});
                // Set after the task is submitted. The SsoUser or null result in processFinish
                // clears it.
                refreshingLogin = true;
            }
        }
    }

    @Override
    public void processFinish(Object userObj) {
        if (userObj == null) {
            // A failed SSO or user-details request ends the refresh, so a later reset may start one.
            refreshingLogin = false;
            awaitingUserDetails = false;
        } else if (userObj instanceof SsoUser) {
            refreshingLogin = false;
            SsoUser user = (SsoUser) userObj;
            if (user.getError() != null && !user.getError().equals("fail")) {
                UserSession userObject = UserStore.findUser(user.getUserId().toString());
                if (userObject != null) {
                    String jsonString = null;
                    try {
                        // If serialization fails, null JSON is saved.
                        jsonString = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    // The SSO JSON is stored in the fifth argument, while the user-details case
                    // below uses the sixth.
                    UserStore.saveUser(user.getUserId().toString(), user.getUserName(), null, null, jsonString, null);
                    Logger.log(LogCategory.CONNECTION, LOG_TAG, "SsoUser updated");
                }
                // The SSO ticket authorizes the user-details request. The URL carries the launcher
                // version and the device serial.
                UserLoginTask loginTask = new UserLoginTask(this, 1, user.getTicket());
                String url = ApiPaths.buildUrl("api/ag/user?launcherVersion=" + ConnectivityUtil.getLauncherVersion() + "&deviceSerialNumber=" + DeviceSerial.getSerial()).toUrl();
                loginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{url});
                // The AgUserAndroid or null result clears this flag, and refreshLoginDetails can
                // then start again.
                awaitingUserDetails = true;
            }
        } else if (userObj instanceof AgUserAndroid) {
            // Last step of the refresh: the stored details are updated if the user is known, and
            // then the replicators that reset are restarted.
            awaitingUserDetails = false;
            AgUser user = (AgUserAndroid) userObj;
            String jsonString = null;
            try {
                jsonString = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            UserSession user2 = UserStore.findUser(user.getUserId());
            if (user2 != null) {
                UserStore.saveUser(user.getUserId(), user.getUserName(), null, null, null, jsonString);
                Logger.log(LogCategory.CONNECTION, LOG_TAG, "AgUser updated");
            }
            Logger.log(LogCategory.CONNECTION, LOG_TAG, "Replication details refreshed");
            ReplicatorRegistry.getInstance().restartUnauthorized();
        }
    }

    @Override
    public void startCommandsReplication() {
        Logger.log(LogCategory.INFO, LOG_TAG, "initiateCommandsReplication() ENTER");
        // The commands pull keeps the host.active guard, while the prepared-commands push starts
        // regardless. An exception from either is printed and not rethrown.
        try {
            startCommandsPull();
            pushPreparedCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
