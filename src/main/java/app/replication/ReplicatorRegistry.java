/*
 * Holds the shared set of replication managers, keyed by database name plus replicator name, and
 * starts, stops, replaces and removes them. register builds a manager's replicator, stores it, and
 * starts a background watchdog that rebuilds replicators stuck OFFLINE or CONNECTING too long, or
 * STOPPED while continuous. register, stopAll and the remove methods change the shared maps under
 * one lock. The bulk start, reset and watchdog paths iterate copies of the map instead.
 */
package app.replication;

import logging.Logger;

import com.couchbase.lite.AbstractReplicator;
import com.couchbase.lite.Database;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReplicatorRegistry {
    /**
     * Created lazily by getInstance; the private constructor keeps other classes from making their
     * own.
     */
    private static ReplicatorRegistry instance = null;

    /**
     * Maps a key such as "main_push" (database "main", replicator "push") to its
     * ReplicationManager; the map is raw-typed, so values are cast on read.
     */
    private ConcurrentHashMap replicators = new ConcurrentHashMap();

    List<ReplicationManager.ReplicationListener> changeListeners = new ArrayList<>();
    List<ReplicationManager.PendingListener> errorListeners = new ArrayList<>();

    private final Object lock = new Object();
    /**
     * volatile so the unlocked first check in ensureWatchdogRunning sees an executor published by
     * another thread.
     */
    private volatile ScheduledExecutorService watchdogExecutor;

    /**
     * Per key, the time in milliseconds the watchdog first saw the replicator OFFLINE; removed
     * when it leaves that level, is rebuilt or is unregistered.
     */
    private final ConcurrentHashMap offlineSince = new ConcurrentHashMap();
    /**
     * Same bookkeeping for CONNECTING, with its own 60-second limit.
     */
    private final ConcurrentHashMap connectingSince = new ConcurrentHashMap();


    private static final String LOG_TAG = "j5.p";



    private ReplicatorRegistry(){

    }

    public static ReplicatorRegistry getInstance(){
        if(instance == null) instance = new ReplicatorRegistry();

        return instance;
    }

    /**
     * Key format is "<database name>_<replicator name>". A null database is logged and yields
     * null, and register, removeReplicator and startReplicator then return without doing anything.
     */
    private String buildReplicatorKey(String replicatorName, Database database){
        if(database != null)
               return database.getName() + "_" + replicatorName;
        else{
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Trying to start replicator "+replicatorName+" but database is not ready yet. Aborting");
            return null;
        }
    }

    /**
     * IDLE, BUSY and CONNECTING count as active, so startReplicator leaves a connecting replicator
     * alone; OFFLINE, STOPPED and null give false.
     */
    public static Boolean isActive(Replicator replicator) {
        if (replicator == null) return false;
        ReplicatorActivityLevel level = replicator.getStatus().getActivityLevel();
        return level == ReplicatorActivityLevel.IDLE
                || level == ReplicatorActivityLevel.BUSY
                || level == ReplicatorActivityLevel.CONNECTING;
    }

    /**
     * Catches every Throwable because an exception escaping a task run by scheduleWithFixedDelay
     * suppresses all its later runs, which would end the watchdog.
     */
    private void runWatchdogSafely(){
        try {
            watchdogCheck();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Adding a listener already present (by equals) has no effect; the same holds for error
     * listeners.
     */
    public void addChangeListener(ReplicationManager.ReplicationListener onReplicationChange){
        if(!changeListeners.contains(onReplicationChange)) changeListeners.add(onReplicationChange);
    }
    public void addErrorListener(ReplicationManager.PendingListener pendingListener){
        if(!errorListeners.contains(pendingListener)) errorListeners.add(pendingListener);
    }

    /**
     * Only empties the map: unlike stopAll, the managers are not stopped and the watchdog
     * timestamps stay.
     */
    public void clearReplicators(){
        replicators.clear();
    }

    public void clearChangeListeners(){
        changeListeners.clear();
    }

    public void clearErrorListeners(){
        errorListeners.clear();
    }

    /**
     * The unlocked test skips the lock once an executor runs, and the repeat inside the lock keeps
     * two racing callers from creating two executors; a shut-down executor is replaced.
     */
    public void ensureWatchdogRunning() {
        if (watchdogExecutor != null && !watchdogExecutor.isShutdown()) return;

        synchronized (lock) {
            if (watchdogExecutor != null && !watchdogExecutor.isShutdown()) return;

            // A daemon thread, so the watchdog alone does not keep the JVM alive.
            watchdogExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ReplicatorWatchdog");
                t.setDaemon(true);
                return t;
            });

            // The first check runs 30 s after start and each later one 30 s after the previous
            // ends, so a slow check delays the next instead of overlapping it.
            watchdogExecutor.scheduleWithFixedDelay(
                    this::runWatchdogSafely,
                    30_000,
                    30_000,
                    TimeUnit.MILLISECONDS
            );

            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Watchdog started (tick=30s)");
        }
    }


    public ConcurrentHashMap getReplicators(){
        return replicators;
    }

    public ReplicationManager getReplicator(String replicatorName, Database database){
        return (ReplicationManager) replicators.get(buildReplicatorKey(replicatorName, database));
    }

    /**
     * Adds or replaces the manager under its key. An existing manager with equal channels and an
     * active replicator wins, and the newcomer is stopped and dropped. Otherwise the old one is
     * stopped permanently, the newcomer builds its replicator and takes the key, and the watchdog
     * is started.
     */
    public void register(final String replicatorName, ReplicationManager newReplication){
        synchronized (lock) {
            String key = buildReplicatorKey(replicatorName, newReplication.database);
            if (key == null) return;

            ReplicationManager existing = (ReplicationManager) replicators.get(key);

            if (existing != null) {

                // Only channel lists are compared; see isConfigChanged.
                boolean sameConfig = !isConfigChanged(existing, newReplication);

                boolean isRunning =
                        existing.getReplicator() != null &&
                                isActive(existing.getReplicator());

                if (sameConfig && isRunning) {
                    Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG,
                            "Replicator: " + key + " already registered and running — reusing existing instance.");

                    try {
                        newReplication.stopPermanently();
                    } catch (Exception e) {
                    }

                    return;
                }

                Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG,
                        "Replicator: " + key + " already registered — disposing old instance before replacement.");

                try {
                    // Stopped before the replacement is stored, so two replicators for one key do
                    // not run side by side.
                    existing.stopPermanently();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Built before the put, so the manager enters the map with its replicator already
            // created.
            newReplication.buildReplicator();
            replicators.put(key, newReplication);
            ensureWatchdogRunning();
        }
    }

    /**
     * Stops each manager permanently, ignoring failures so one bad manager does not leave the rest
     * running, then empties all three maps; the watchdog keeps ticking over an empty map.
     */
    public void stopAll(){
        synchronized (lock) {
            Collection<ReplicationManager> repls = replicators.values();
            for(ReplicationManager repl : repls){
                try{repl.stopPermanently();}catch(Exception e){}
            }
            replicators.clear();
            offlineSince.clear();
            connectingSince.clear();

            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "All replicators stopped and removed.");
        }
    }

    /**
     * The key and its timestamps are removed even when no manager was found, so a later
     * registration under the same key starts with fresh watchdog timers.
     */
    public void removeReplicator(String name, Database database){
        synchronized (lock) {
            String key = buildReplicatorKey(name, database);
            if (key == null) return;

            ReplicationManager repl = (ReplicationManager) replicators.get(key);
            if (repl != null) {
                try { repl.stopPermanently(); } catch (Exception e) { }
            }
            replicators.remove(key);
            offlineSince.remove(key);
            connectingSince.remove(key);

            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator " + key + " stopped and removed.");
        }
    }

    /**
     * Scope is compared with ==; the loop walks a copy of the entries, so removing from the live
     * map inside it is allowed.
     */
    public void removeReplicatorsFor(ReplicationManager.DataScope dataScope)
    {
        synchronized (lock) {
            Set<Map.Entry<String, ReplicationManager>> entries = new HashSet<Map.Entry<String, ReplicationManager>>(replicators.entrySet());
            for (Map.Entry<String, ReplicationManager> replEntry : entries) {
                if (replEntry.getValue().getScope() == dataScope) {
                    try {
                        replEntry.getValue().stopPermanently();
                    } catch (Exception e) {}

                    offlineSince.remove(replEntry.getKey());
                    connectingSince.remove(replEntry.getKey());
                    replicators.remove(replEntry.getKey());
                }
            }
        }
    }

    /**
     * Rebuilds every replicator that has no replicator object or is offline, stopped or still connecting.
     */
    public void resetIdleReplicators(String reason){
        // Runs without the lock over a snapshot; unlike watchdogCheck it rebuilds at once with no
        // grace time, passing the caller's reason to rebuild.
        Set<Map.Entry<String, ReplicationManager>> entries = new HashSet<Map.Entry<String, ReplicationManager>>(replicators.entrySet());
        for(Map.Entry<String, ReplicationManager> replEntry : entries) {
            ReplicationManager repl = replEntry.getValue();
            if (repl == null) continue;

            AbstractReplicator replr = repl.getReplicator();
            if (replr == null) {
                repl.rebuild(reason);
                continue;
            }

            ReplicatorActivityLevel level = replr.getStatus().getActivityLevel();

            if (level == ReplicatorActivityLevel.OFFLINE ||
                    level == ReplicatorActivityLevel.STOPPED ||
                    level == ReplicatorActivityLevel.CONNECTING) {
                repl.rebuild(reason);
            }
        }
    }

    /**
     * Gathers unauthorized managers into a set first, so each is handled once, then marks each
     * authorized, builds a fresh replicator and starts it. On ConcurrentModificationException it
     * waits 200 ms and repeats the whole pass; other exceptions are printed and end it.
     */
    public void restartUnauthorized() {
        try {
            Set<ReplicationManager> nauhorizedRepls = new HashSet<ReplicationManager>();
            Set<Map.Entry<String, ReplicationManager>> entries = new HashSet<Map.Entry<String, ReplicationManager>>(replicators.entrySet());
            for (Map.Entry<String, ReplicationManager> replEntry : entries) {
                if (!replEntry.getValue().isAuthorized()) {
                    nauhorizedRepls.add(replEntry.getValue());
                }
            }
            for (ReplicationManager repl : nauhorizedRepls) {
                repl.setAuthorized(true);
                repl.buildReplicator();
                Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Restarting unauthorized replicator:" + repl.getReplicatorName());
                startReplicator(repl.getReplicatorName(), repl.database);
            }
        }
        catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
            try { Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();};
            restartUnauthorized();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts only when a manager and its replicator exist, a PULL replicator has channels on both
     * the manager and the replicator config, and isActive is false; each skip is logged.
     */
    public void startReplicator(String replicatorName, Database database){
        String replicatorKey = buildReplicatorKey(replicatorName, database);
        Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, replicatorKey + "  START");
        if (replicatorKey == null) return;

        ReplicationManager repl = (ReplicationManager) replicators.get(replicatorKey);
        if(repl == null){
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + "  not found!");
            return;
        }

        Replicator replr = repl.getReplicator();
        if(replr == null) {
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + "  does not have Replication object!");
            return;
        }

        if(repl.getDirection() == ReplicationManager.Direction.PULL && (repl.getChannels() == null || replr.getConfig().getChannels() == null)) {
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + "  is a pull replicator and can not have empty channels. Not started.");
            return;
        }

        if(!isActive(replr)){
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + " channels before run: " + replr.getConfig().getChannels());
            // Cleared before start so an error recorded from an earlier run does not stay attached
            // to this one.
            repl.lastError = null;
            replr.start();
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG,"Replicator: " + replicatorKey + " started");
        }
        else{
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + " already running");
        }
    }

    /** Starts every registered replicator that is not active. */
    public void startReplications(){
        // Walks a copy of the values, and each entry goes through startReplicator, so its skip
        // rules apply to each manager.
        for (Object repl : new ArrayList<Object>(replicators.values())) {
            startReplicator(((ReplicationManager) repl).getReplicatorName(), ((ReplicationManager) repl).database);
        }
    }

    /** The registered replicators that are still transferring (busy) or connecting. */
    public List<ReplicationManager> getPendingReplications(){
        // IDLE is not pending here, although isActive counts it as active; managers with no
        // replicator object are skipped.
        List<ReplicationManager> pending = new ArrayList<>();
        for (Object repl : replicators.values()) {
            Replicator replr = ((ReplicationManager) repl).getReplicator();
            if (replr != null && (replr.getStatus().getActivityLevel() == ReplicatorActivityLevel.BUSY
                    || replr.getStatus().getActivityLevel() == ReplicatorActivityLevel.CONNECTING)) {
                pending.add((ReplicationManager) repl);
            }
        }
        return pending;
    }

    /**
     * Calls stopIntentionally rather than stopPermanently and keeps the manager registered, so
     * startReplicator can start it again; any exception is logged and swallowed.
     */
    public void stopReplicator(String replicatorName, Database database){
        String replicatorKey = replicatorName;
        try{
            replicatorKey = buildReplicatorKey(replicatorName, database);
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, replicatorKey + "  STOP");

            if(!replicators.containsKey(replicatorKey)){
                Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + " not stopped. Not found");
                return;
            }
            // Keys are unique, so at most one manager is stopped.
            Map<String,ReplicationManager> sorted = new HashMap<String,ReplicationManager>(replicators);
            for(Map.Entry<String,ReplicationManager> entry : sorted.entrySet()){
                if(entry.getKey().equals(replicatorKey))
                    entry.getValue().stopIntentionally();
            }
        }
        catch(Exception e){
            Logger.log(Logger.LogCategory.REPLICATION, LOG_TAG, "Replicator: " + replicatorKey + " not stopped. EXCEPTION!");
            e.printStackTrace();
        }
    }

    /**
     * Counts as changed when exactly one side is null, when exactly one channel list is null, or
     * when the channel lists differ. Channels are compared by presence and content.
     */
    public boolean isConfigChanged(ReplicationManager oldRepl, ReplicationManager newRepl) {
        if (oldRepl == null && newRepl != null || oldRepl != null && newRepl == null) return true;

        if(oldRepl != null && newRepl != null){
            if(oldRepl.getChannels() != null && newRepl.getChannels() == null || oldRepl.getChannels() == null && newRepl.getChannels() != null)
                return true;
            if(oldRepl.getChannels() != null && newRepl.getChannels() != null && !oldRepl.getChannels().equals(newRepl.getChannels()))
                return true;
        }

        // Reached when both managers are null, both channel lists are null, or the lists are equal
        // by equals.
        return false;
    }

    /**
     * Called by the watchdog task about every 30 s. OFFLINE is rebuilt only after two sightings
     * more than 90 s apart, and CONNECTING after more than 60 s. Example: with checks 30 s apart,
     * OFFLINE is first seen at 0 s and again at 30, 60 and 90 s; since 90 is not above 90, the
     * rebuild comes at 120 s.
     */
    public void watchdogCheck() {
        Set<Map.Entry<String, ReplicationManager>> entries =
                new HashSet<Map.Entry<String, ReplicationManager>>(replicators.entrySet());

        long now = System.currentTimeMillis();

        for (Map.Entry<String, ReplicationManager> e : entries) {
            String key = e.getKey();
            ReplicationManager repl = e.getValue();
            if (repl == null) continue;

            AbstractReplicator replr = repl.getReplicator();
            // A manager with no replicator object is rebuilt at once, with no wait.
            if (replr == null) {
                repl.rebuild("watchdog-no-replicator");
                continue;
            }

            ReplicatorActivityLevel level = replr.getStatus().getActivityLevel();

            if (level == ReplicatorActivityLevel.OFFLINE) {
                Long since = (Long) offlineSince.get(key);
                if (since == null) {
                    offlineSince.put(key, now);
                } else if (now - since > 90000) {
                    repl.rebuild("watchdog-offline-90s");
                    offlineSince.remove(key);
                }
                // Clearing the other timer means a replicator flipping between OFFLINE and
                // CONNECTING starts each wait again from zero.
                connectingSince.remove(key);
                continue;
            }

            if (level == ReplicatorActivityLevel.CONNECTING) {
                Long since = (Long) connectingSince.get(key);
                if (since == null) {
                    connectingSince.put(key, now);
                } else if (now - since > 60000) {
                    repl.rebuild("watchdog-connecting-60s");
                    connectingSince.remove(key);
                }
                offlineSince.remove(key);
                continue;
            }

            if (level == ReplicatorActivityLevel.STOPPED) {
                // Only continuous replicators are rebuilt when STOPPED; a non-continuous one stays
                // stopped, though its timers are still cleared.
                if (replr.getConfig().isContinuous()) {
                    repl.rebuild("watchdog-stopped");
                }
                offlineSince.remove(key);
                connectingSince.remove(key);
                continue;
            }

            // IDLE and BUSY reset both timers, so a later OFFLINE or CONNECTING spell is timed
            // from its own start.
            offlineSince.remove(key);
            connectingSince.remove(key);
        }
    }


}
