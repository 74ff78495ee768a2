/*
 * Runs one Couchbase Lite replicator, push or pull, against the server URL and session cookies
 * held in ReplicationDetailsStore, and keeps it running. The constructor only stores settings and,
 * for push, starts a minute timer that compacts the database when the replicator is idle.
 * buildReplicator creates the replicator and routes its change and document events to the static
 * single-thread executor. onReplicatorChange tells the listeners in ReplicatorRegistry what
 * happened; on 401 it schedules a retry with backoff, and on an unexpected stop it calls rebuild.
 * rebuild is rate-limited and gated: it waits for fresh replication details, fetched after 5s, or
 * a 15s timeout, then builds and starts through restartReplicator. Methods that touch the
 * runnables, listeners and replicator are synchronized on the instance, and delayed callbacks run
 * on the main looper.
 */
package app.replication;

import static logging.Logger.LogCategory.REPLICATION;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.CollectionConfiguration;
import com.couchbase.lite.ConflictResolver;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentFlag;
import com.couchbase.lite.DocumentReplication;
import com.couchbase.lite.ReplicatedDocument;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.ReplicatorChange;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.ReplicatorType;
import com.couchbase.lite.SessionAuthenticator;
import com.couchbase.lite.URLEndpoint;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnLogin;

import app.actions.AgUserClient;
import app.actions.DeviceSerial;
import app.actions.ReplicationDetailsStore;

import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DatabaseCleanup;
import app.diagnostics.NetworkUtils;
import app.diagnostics.PrefsHelper;

import logging.Logger;

import api.ApiPaths;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class ReplicationManager {

  public static final String TAG = "j5.m";
  /**
   * Static, so the change and document listeners of every manager run one at a time on this single
   * thread; a slow listener in one manager delays events for all of them.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Volatile because it is written from the executor thread and read from main-thread handler
   * callbacks.
   */
  private volatile boolean authorized = true;
  private String replicatorName;
  private Replicator replicator;
  /**
   * Set on every STOPPED change, so it becomes null again when a later stop carries no error.
   */
  public Throwable lastError = null;
  Database database;
  private Direction direction;
  private DataScope scope;
  private boolean continuous;
  private List channels;
  private String ticket;
  private String replicationKey;
  /**
   * Zero means no rebuild has run yet; retryUnauthorized also resets it to zero so the 401 retry
   * is not blocked by the 30s limit in rebuild.
   */
  private volatile long lastRebuildTime = 0;
  /**
   * Counts non-deleted documents for the life of this manager. It is incremented only from
   * onDocumentReplicated, which runs on the single executor thread.
   */
  public Long replicatedCount = 0L;
  /**
   * Set by stopIntentionally and stopPermanently and cleared by buildReplicator. While true, it
   * blocks rebuilds and the recovery start in awaitReplicationDetails.
   */
  private volatile boolean stoppedIntentionally = false;
  /**
   * Drives the 401 backoff in scheduleUnauthorizedRetry. onReplicatorChange resets it to zero on
   * any IDLE or BUSY change that has no error.
   */
  private volatile int unauthorizedRetries = 0;
  /**
   * Makes sure a burst of 10403 document errors queues only one missing-role retry. Only
   * restartReplicator clears it, and only for reasons other than sg-missing-role-retry.
   */
  private volatile boolean sessionRefreshPending = false;

  /**
   * These three runnables and two listeners are kept in fields so cancelPending can remove them
   * from the handler and the store.
   */
  private Runnable timeoutRunnable;
  private Runnable refreshRunnable;
  private Runnable retryRunnable;
  private ReplicationDetailsStore.ReplicationDetailsListener rebuildListener;
  private ReplicationDetailsStore.ReplicationDetailsListener buildListener;
  /**
   * Every delayed retry, timeout and refresh runs on the main thread through this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The notify methods call these for each listener in ReplicatorRegistry.changeListeners. When
   * onReplicatorChange triggers them, they run on the shared executor thread.
   */
  public interface ReplicationListener {
    void onStopped(Database db, ReplicationManager ins);
    void onActive(String replicatorName);

    void onProgress(String replicatorName, ReplicatorChange change, long count, long total);

    void onReset(String replicatorName);
  }

  /**
   * Held in ReplicatorRegistry.errorListeners. onPending fires only for push replicators whose
   * pending-document set is empty.
   */
  public interface PendingListener {
    void onPending(ReplicatorChange change, String replicatorName);
  }

  public enum DataScope {
    TABLE,
    DATA,
    SYSTEM,
    TABLEANDDATA
  }

  public enum Direction {
    PUSH,
    PULL
  }

  /**
   * Neither builds nor starts a replicator; buildReplicator and a later start are needed for that.
   * The channels list may be null, and a pull replicator with null channels is not started on the
   * recovery path.
   */
  public ReplicationManager(Database database, String replicatorName, Direction direction, DataScope scope, boolean continuous, List list, String ticket, String replicationKey) {
    this.database = database;
    this.replicatorName = replicatorName;
    this.direction = direction;
    this.scope = scope;
    this.continuous = continuous;
    this.channels = list;
    this.ticket = ticket;
    this.replicationKey = replicationKey;

    // The timer's first tick comes at once, but compactIfIdle returns early while no replicator
    // exists yet.
    startPeriodicCompaction();
  }

  /**
   * Tells whether a rebuild may be attempted right now.
   * Logs the specific reason when it skips.
   *
   * @param reason short reason tag (e.g. "unexpected-stop")
   * @return true if rebuild may proceed
   */
  private boolean shouldAttemptRebuild(String reason) {
    // The checks run from cheapest to most expensive, and each logs the reason so skipped rebuilds
    // can be traced.
    if (stoppedIntentionally) {
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (intentionally-stopped) [" + reason + "] " + replicatorName);
      return false;
    }
    if (database == null) {
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (db-null) [" + reason + "] " + replicatorName);
      return false;
    }
    // compactIfIdle sets this flag during compaction, so no replicator is rebuilt while the
    // database is being compacted.
    if (DatabaseManager.getInstance().active) {
      // compaction in progress
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (compaction) [" + reason + "] " + replicatorName);
      return false;
    }
    if (GnLogin.loggedInUser == null) {
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (logged-out) [" + reason + "] " + replicatorName);
      return false;
    }
    // If a connectivity or preference lookup throws, the exception is swallowed and the guard
    // falls through to allow the rebuild.
    try {
      if (!NetworkUtils.isNetworkConnected()) {
        Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (no-network) [" + reason + "] " + replicatorName);
        return false;
      }
      if (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false)
          && !ConnectivityUtil.isWifiConnected()) {
        Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (wifi-only-mode) [" + reason + "] " + replicatorName);
        return false;
      }
    } catch (Exception ignore) { /* err on the side of letting it try */ }
    // while unauthorized, only the 401 retry ("unauthorized-...") may rebuild
    if (!authorized && reason != null && !reason.startsWith("unauthorized")) {
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (unauthorized-awaiting-401-retry) [" + reason + "] " + replicatorName);
      return false;
    }
    return true;
  }

  /**
   * Builds and starts a new replicator if a rebuild is allowed.
   */
  private synchronized void restartReplicator(String reason) {
    // Unlike rebuild, this applies the guards but not the 30s rate limit, so a timeout or listener
    // callback always gets to try.
    if (!shouldAttemptRebuild(reason)) return;

    // Keep the session-refresh "pending" flag when rebuilding because of the
    // missing role itself, so the next 10403 does not queue another retry.
    if (!"sg-missing-role-retry".equals(reason)) {
      sessionRefreshPending = false;
    }
    // buildReplicator can leave replicator null, when the database is null or it throws after
    // clearing the old one, so the start is guarded.
    buildReplicator();
    if (replicator != null) {
      try {
        replicator.start();
        Logger.log(REPLICATION, TAG, "attemptRebuild STARTED [" + reason + "] " + replicatorName);
      } catch (Exception e) {
        Log.e(TAG, "attemptRebuild start FAILED: " + replicatorName);
        e.printStackTrace();
      }
    }
  }

  public String getReplicationKey() {
    return replicationKey;
  }

  /**
   * Used only for log text; it is called with the replicator name as the reason, so database
   * "main" and name "push" give "main_push".
   */
  private String buildReplicatorName(String reason, Database db) {
    return db.getName() + "_" + reason;
  }

  /**
   * Runs on the executor thread. The order matters: reset the 401 counter, handle a fatal error
   * and return, then report active, pending, and finally stopped or progress.
   */
  private void onReplicatorChange(ReplicatorChange change) {
    //REPLICATOR STATE CHANGED
    logReplicatorChange(change, replicatorName);

    // When the replicator reports IDLE/BUSY with no error, zero the 401 retry
    // counter so a later 401 starts from the shortest delay again.
    CouchbaseLiteException _replError = change.getStatus().getError();
    ReplicatorActivityLevel _replAct = change.getStatus().getActivityLevel();
    if (_replError == null && (_replAct == ReplicatorActivityLevel.IDLE || _replAct == ReplicatorActivityLevel.BUSY)) {
      unauthorizedRetries = 0;
    }

    // On 401 the replicator is stopped and dropped, and listeners are told to reset. The STOPPED
    // change that follows finds authorized false, so it does not call rebuild; only the scheduled
    // retry restarts it.
    if (hasFatalError(change)) {
      setAuthorized(false);
      if (getReplicator() != null) {
        try {
          getReplicator().stop();
        } catch (Exception ignore) {
        }
      }

      setReplicator(null);
      notifyReset();
      // retry later with backoff
      scheduleUnauthorizedRetry();
      return;
    }

    // Reports activity for every continuous change that is not IDLE, including CONNECTING, BUSY
    // and STOPPED levels.
    if (getReplicator() != null && getReplicator().getConfig().isContinuous() && change.getStatus().getActivityLevel() != ReplicatorActivityLevel.IDLE) {
      notifyActive();
    }

    try {
      // getPendingDocumentIds can throw; the exception is caught and printed so the stopped and
      // progress handling below still runs.
      if (replicator != null && replicator.getConfig().getType() == ReplicatorType.PUSH && replicator.getPendingDocumentIds(database.getDefaultCollection()).isEmpty()) {
        notifyPending(change);
      }
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
    }

    // STOPPED goes to notifyStopped and every other level goes to notifyProgress, so each change
    // produces exactly one of these two.
    if (change.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED) {
      // A replicator that stops on an error keeps it, for the first-run retry.
      lastError = change.getStatus().getError();
      notifyStopped();
      // If a continuous replicator stopped unexpectedly (not intentional, not unauthorized),
      // do a full rebuild so it goes through all its guards and makes a fresh handshake.
      if (continuous && authorized && !stoppedIntentionally) {
        rebuild("unexpected-stop");
      }
    } else {
      notifyProgress(change);
    }
  }

  /**
   * Runs on the executor thread for each batch of replicated documents. Exceptions are caught so a
   * bad document cannot break the listener.
   */
  private void onDocumentReplicated(DocumentReplication change) {
    try {
      // Copies the batch into a new list before walking it.
      List<ReplicatedDocument> replicatedDocuments = new ArrayList<>(change.getDocuments());
      if (!replicatedDocuments.isEmpty()) {
        // build the per-document log strings only when replication logging is on
        boolean _dr = Logger.isLoggable(REPLICATION);
        for (ReplicatedDocument document : replicatedDocuments) {
          if (document != null) {
            if (!document.getFlags().contains(DocumentFlag.DELETED)) {
              replicatedCount++;
            }
            if (_dr) {
              String id = document.getID();
              String error = String.valueOf(document.getError());
              String flags = String.valueOf(document.getFlags());
              Logger.log(REPLICATION, TAG, "DOCREPLICATE: id=" + id + ", error=" + error + ", flags=" + flags);
            }

            CouchbaseLiteException docError = document.getError();
            // Error 10403 posts one missing-role retry. While sessionRefreshPending stays true,
            // more 10403 errors, even in later batches, post nothing.
            if (docError != null && docError.getCode() == 10403 && !sessionRefreshPending) {
              sessionRefreshPending = true;
              Logger.log(REPLICATION, TAG, "sg missing role detected, refreshing session: " + replicatorName);
              // Posting moves the rebuild onto the main thread, away from the executor that is
              // delivering events.
              handler.post(this::retryAfterMissingRole);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called by timeoutRunnable after 15s when the replication details did not
   * arrive; rebuilds with the cookies already stored.
   */
  private void onSessionRefreshTimeout(String reason) {
    // Runs on the main thread through the handler. The lock stops it from racing with the details
    // listener that would otherwise cancel this timeout.
    synchronized (ReplicationManager.this) {
      // the listener was never called, so remove it here
      if (rebuildListener != null) {
        ReplicationDetailsStore.removeListener(rebuildListener);
        rebuildListener = null;
      }
      timeoutRunnable = null;
      Logger.log(REPLICATION, TAG, "attemptRebuild session refresh TIMEOUT [" + reason + "] " + replicatorName + " \u2014 rebuilding with existing cookies");
      // Still passes through shouldAttemptRebuild, and builds with whatever cookies the store
      // holds now.
      restartReplicator(reason);
    }
  }

  /**
   * Runs on its own thread. On success it stores the details and notifies listeners, which fires
   * rebuildListener. On any failure, or on a null user or null details, nothing is notified and
   * the 15s timeout takes over instead.
   */
  private void refreshReplicationDetails() {
    try {

      String url = ApiPaths.buildUrl(
          "api/ag/user?launcherVersion=" + ConnectivityUtil.getLauncherVersion()
              + "&deviceSerialNumber=" + DeviceSerial.getSerial()
              + "&androidApiVersion=" + Build.VERSION.SDK_INT).toUrl();

      // A context that is not a LayoutActivity throws ClassCastException here; the catch below
      // handles it. The local ticket hides the ticket field.
      LayoutActivity activity = (LayoutActivity)StorageHandler.getInstance().getContext();
      String ticket = activity.getSsoUser().getTicket();
      AgUserAndroid user = AgUserClient.fetchAgUserByTicket(url, ticket);
      if (user != null && user.getReplicationDetails() != null) {
        ReplicationDetailsStore.setReplicationDetails(user.getReplicationDetails());
        ReplicationDetailsStore.notifyListeners();
      }
    } catch (Exception e) {
      Log.e(TAG, "refreshReplicationDetails FAILED: " + replicatorName);
      e.printStackTrace();
    }
  }

  /**
   * The refresh is started from a main-thread handler callback, so the network request is moved to
   * a new thread.
   */
  private void startDetailsRefreshThread() {
    new Thread(this::refreshReplicationDetails).start();
  }

  /**
   * Runs on the main thread as the delayed 401 retry. Setting authorized back to true lets the
   * next unexpected stop rebuild again.
   */
  private void retryUnauthorized(int attempt) {
    synchronized (ReplicationManager.this) {
      retryRunnable = null;
      setAuthorized(true);
      // reset rate-limit so retry is not blocked by lastRebuildTime
      lastRebuildTime = 0;
      rebuild("unauthorized-retry-" + attempt);
    }
  }

  /**
   * Rebuilds the replicator after a document failed with error 10403 (missing role).
   */
  private void retryAfterMissingRole() {
    rebuild("sg-missing-role-retry");
  }

  /**
   * Returns at once when replication logging is off, so none of the status strings are built.
   * HEADERS is always logged as empty.
   */
  private void logReplicatorChange(ReplicatorChange change, String replicatorName) {
    if (!Logger.isLoggable(REPLICATION)) return;
    try {
      String replName = buildReplicatorName(replicatorName, database);
      String dbName = change.getReplicator().getConfig().getDatabase().getName();
      String channels = String.valueOf(change.getReplicator().getConfig().getPullFilter());
      long total = change.getReplicator().getStatus().getProgress().getTotal();
      long comp = change.getReplicator().getStatus().getProgress().getCompleted();
      String error = String.valueOf(change.getReplicator().getStatus().getError());
      String status = String.valueOf(change.getReplicator().getStatus());
      String headers = "";
      String lasterror = String.valueOf(change.getStatus().getError());
      String activity = String.valueOf(change.getReplicator().getStatus().getActivityLevel());
      Logger.log(REPLICATION, TAG, "\nREPLICATOR: " + replName + "\nDATABASE: " + dbName + "\nCHANNELS: " + channels +
          "\nCH.COUNT: " + total + ", COMPL.CH.COUNT: " + comp + ", ERROR: " + error + "\nSTATUS: " + status + ", HEADERS: " + headers +
          ", LAST ERROR: " + lasterror + "\nACTIVITY LEVEL: " + activity);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registers at most one listener. When details arrive, it builds and starts the replicator,
   * unless the manager was stopped intentionally first. That check must come before
   * buildReplicator, which clears the flag.
   */
  private synchronized void awaitReplicationDetails() {
    if (buildListener != null) return; // already registered
    buildListener = new ReplicationDetailsStore.ReplicationDetailsListener() {
      @Override
      public void onReplicationDetailsRetrieved() {
        synchronized (ReplicationManager.this) {
          ReplicationDetailsStore.removeListener(this);
          // cancelPending nulls buildListener, so a cancelled listener that still fires returns
          // here.
          if (buildListener != this) return;
          buildListener = null;

          if (stoppedIntentionally) return;

          buildReplicator();
          if (replicator == null) return;

          // The check comes after building, so a pull replicator without channels is built and
          // kept but never started.
          if (direction == Direction.PULL && channels == null) {
            //do not start pull replicator without channels
            Logger.log(REPLICATION, TAG, "buildReplicator recovery: " + replicatorName + " is a pull replicator without channels. Not started.");
            return;
          }
          try {
            replicator.start();
            Logger.log(REPLICATION, TAG, "buildReplicator recovery STARTED after replicationDetails retrieved: " + replicatorName);
          } catch (Exception e) {
            Log.e(TAG, "buildReplicator recovery start FAILED: " + replicatorName, e);
          }
        }
      }
    };
    ReplicationDetailsStore.addListener(buildListener);
  }

  /**
   * Replaces any queued retry, so only one is pending at a time. Delay is min(2^min(n-1,5) × 30s,
   * 300s): n=1 gives 30s, 2 gives 60s, 3 gives 120s, 4 gives 240s, and from 5 on it is capped at
   * 300s.
   */
  private synchronized void scheduleUnauthorizedRetry() {
    Runnable prev = retryRunnable;
    if (prev != null) {
      handler.removeCallbacks(prev);
      retryRunnable = null;
    }
    unauthorizedRetries++;
    int val = Math.min(unauthorizedRetries - 1, 5);
    long delayMs = Math.min((1L << val) * 30_000L, 300_000L);
    final int attempt = unauthorizedRetries;
    retryRunnable = () -> retryUnauthorized(attempt);
    Logger.log(REPLICATION, TAG, "scheduleUnauthorizedRetry #" + attempt + " in " + (delayMs / 1000) + "s \u2014 " + replicatorName);
    handler.postDelayed(retryRunnable, delayMs);
  }

  /**
   * Runs on a new thread on each timer tick. It compacts only when a user is logged in, the
   * replicator exists and is IDLE, and the last compaction was more than 24 hours ago.
   */
  public void compactIfIdle() {
    if (GnLogin.loggedInUser == null) return;
    Replicator current = replicator;
    if (current == null) return;
    if (current.getStatus().getActivityLevel() != ReplicatorActivityLevel.IDLE) return;

    // The timestamp key is per database, so each database name keeps its own compaction time.
    long dbcomm = PrefsHelper.getDefaultLong(database.getName() + "_LAST_COMPACTION", 0L);

    // margin is now minus 24 hours in milliseconds; a stored time older than that allows
    // compaction.
    long margin = new Date().getTime();
    margin -= 86400000L;

    if (dbcomm < margin) {
      // The time is saved before compacting, so a tick that overlaps a long compaction sees a
      // fresh time and skips. A compaction that fails is also not retried for 24 hours.
      PrefsHelper.putDefaultLong(database.getName() + "_LAST_COMPACTION", new Date().getTime());

      // While this flag is set, shouldAttemptRebuild refuses rebuilds. The finally clears it even
      // when compaction throws, then runs the calls kept while it was set.
      DatabaseManager.getInstance().active = true;
      try {
         DatabaseCleanup.compactDatabase(database, ObrolioLauncherApplication.getCurrentUser());
         DatabaseCleanup.executeModificationRequestsCleanup(database);
      } finally {
         for (Runnable call : DatabaseManager.getInstance().endCompaction())
           call.run();
      }
    }
  }

  /**
   * Each notify method calls the registry's listeners in turn on the caller's thread; when
   * onReplicatorChange calls them, that is the executor thread.
   */
  public void notifyStopped() {
    //REPLICATOR STOPPED
    for (ReplicationListener listener : ReplicatorRegistry.getInstance().changeListeners) {
      listener.onStopped(database, ReplicationManager.this);
    }
  }

  public void notifyPending(ReplicatorChange change) {
    for (PendingListener errorListener : ReplicatorRegistry.getInstance().errorListeners) {
      errorListener.onPending(change, getReplicatorName());
    }
  }

  public void notifyActive() {
    //REPLICATOR STARTED OR WORKING
    for (ReplicationListener listener : ReplicatorRegistry.getInstance().changeListeners) {
      listener.onActive(getReplicatorName());
    }
  }

  public void notifyProgress(ReplicatorChange change) {
    for (ReplicationListener listener : ReplicatorRegistry.getInstance().changeListeners) {
      listener.onProgress(getReplicatorName(), change, change.getStatus().getProgress().getCompleted(), change.getStatus().getProgress().getTotal());
    }
  }

  public void notifyReset() {
    for (ReplicationListener listener : ReplicatorRegistry.getInstance().changeListeners) {
      listener.onReset(getReplicatorName());
    }
  }

  /**
   * Each entry becomes a SessionAuthenticator, with the value as session id and the key as cookie
   * name. A null cookie map throws inside buildReplicator's try, which leaves no replicator.
   */
  private void addCookieAuthenticators(ReplicatorConfiguration config) {
    Map<String, String> cookies = ReplicationDetailsStore.getReplicationDetails().getReplicationCookies();
    for (Map.Entry<String, String> cookie : cookies.entrySet()) {
      config.setAuthenticator(new SessionAuthenticator(cookie.getValue(), cookie.getKey()));
      Logger.log(REPLICATION, TAG, "Replicator: " + getReplicatorName() + ", cookie:" + cookie.getKey());
    }
  }

  /**
   * Both listeners use the shared executor. Their tokens are not kept, so they stay attached for
   * the life of this replicator object.
   */
  private void addListeners() {
    replicator.addChangeListener(executor, change -> {
      onReplicatorChange(change);
    });
    replicator.addDocumentReplicationListener(executor, this::onDocumentReplicated);
  }

  /**
   * Cancel all pending handler callbacks (timeout, refresh, 401 retry) and remove the
   * replication details listeners.
   */
  public synchronized void cancelPending() {
    if (timeoutRunnable != null) {
      handler.removeCallbacks(timeoutRunnable);
      timeoutRunnable = null;
    }
    if (refreshRunnable != null) {
      handler.removeCallbacks(refreshRunnable);
      refreshRunnable = null;
    }
    if (retryRunnable != null) {
      handler.removeCallbacks(retryRunnable);
      retryRunnable = null;
    }
    if (rebuildListener != null) {
      ReplicationDetailsStore.removeListener(rebuildListener);
      rebuildListener = null;
    }
    if (buildListener != null) {
      ReplicationDetailsStore.removeListener(buildListener);
      buildListener = null;
    }
  }

  /**
   * Permanently stop this replication manager — cancels ALL pending callbacks,
   * stops the live CBL replicator if any, and disposes the periodic compaction
   * timer.
   */
  public synchronized void stopPermanently() {
    cancelPending();
    stoppedIntentionally = true;
    if (replicator != null) {
      try { replicator.stop(); } catch (Exception ignore) { }
      replicator = null;
    }
    if (timerSubscription != null && !timerSubscription.isDisposed()) {
      try { timerSubscription.dispose(); } catch (Exception ignore) { }
      timerSubscription = null;
    }
  }

  public List getChannels() {
    return channels;
  }

  /**
   * Pushes a document only when its $type is "file", or when it is "request" with ready true and a
   * non-null company. Every other case returns false, including thrown exceptions; for example, a
   * ready request with no company is not pushed.
   */
  ReplicationFilter createPushFilter() {
    return (document, flags) -> {
      try {
        if(document.getString("$type") != null) {
          boolean jobcard = document.getString("$type").equals("request");//jobcard doc type is request
          boolean attachment = document.getString("$type").equals("file");
          // getBoolean is reached only for request documents, because the && short-circuits.
          boolean ready = jobcard && document.getBoolean("ready");

          if (ready && document.getString("company") == null) {
            Log.i("pushFilter", document.getSequence() + " : " + document.getId() + " : false NO COMPANY");
            return false;
          }

          if (attachment || ready) {
            //document with ready jobcard or attachment
            Log.i("pushFilter", document.getSequence() + " : " + document.getId() + " : true");
            return true;
          } else {
            //other document
            Log.i("pushFilter", document.getSequence() + " : " + document.getId() + " : false");
            return false;
          }
        }else {
          Log.i("pushFilter", document.getSequence() + " : " + document.getId() + " : false");
          return false;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        try {
          Log.i("pushFilter", "EXCEPTION: " + document.getId() + " : false");
        } catch (Exception ex1) {
          ex1.printStackTrace();
        }
        return false;
      }
    };
  }

  public Replicator getReplicator() {
    return replicator;
  }

  public Direction getDirection() {
    return direction;
  }

  public String getReplicatorName() {
    return replicatorName;
  }

  public DataScope getScope() {
    return scope;
  }

  /** False after a fatal replicator error until the unauthorized retry resets it. */
  public boolean isAuthorized() {
    return authorized;
  }

  /** True when the server refused the session (HTTP 401, error code 10401). */
  public boolean hasFatalError(ReplicatorChange rChange) {
    return rChange.getStatus().getError() != null && rChange.getStatus().getError().getCode() == 10401;
  }
  public void setAuthorized(boolean authorized) {
    this.authorized = authorized;
  }

  public void setReplicator(Replicator replicator) {
    this.replicator = replicator;
  }

  /**
   * Set only for push managers; stopPermanently disposes it.
   */
  Disposable timerSubscription;

  public void startPeriodicCompaction() {
    if (direction == Direction.PUSH) {
      // Fires at once and then every 60 seconds. Each tick starts a new thread, so ticks can
      // overlap, which the early timestamp write in compactIfIdle handles.
      timerSubscription = Observable.interval(0L, 60L, TimeUnit.SECONDS).subscribe(new Consumer() {
        @Override
        public void accept(Object tick) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              compactIfIdle();
            }
          }).start();
        }
      });
    }
  }

  /**
   * Keeps the replicator reference, unlike stopPermanently. The STOPPED change that follows sees
   * stoppedIntentionally and does not rebuild. The compaction timer keeps running.
   */
  public synchronized void stopIntentionally() {
      stoppedIntentionally = true;
      cancelPending();
      if (replicator != null) {
        try { replicator.stop(); } catch (Exception e) {
          Log.e(TAG, "stopIntentionally FAILED: " + replicatorName);
          e.printStackTrace();
        }
      }
  }

  /**
   * Rate-limited to one rebuild per 30s per manager: a call at t=0 proceeds, t=20s is skipped, and
   * t=31s proceeds. lastRebuildTime is updated only after the guards pass, so a refused rebuild
   * does not start the window.
   */
  public synchronized void rebuild(String reason) {
    long now = System.currentTimeMillis();
    if (now - lastRebuildTime < 30000) {
      Logger.log(REPLICATION, TAG, "attemptRebuild SKIP (rate-limit) [" + reason + "] " + replicatorName);
      return;
    }
    if (!shouldAttemptRebuild(reason)) return;
    lastRebuildTime = now;
    Logger.log(REPLICATION, TAG, "attemptRebuild [" + reason + "] " + replicatorName);

    // Drops every earlier timeout, refresh, retry and listener before new ones are registered, so
    // only this cycle can restart the replicator.
    cancelPending();
    if (replicator != null) {
      try { replicator.stop(); } catch (Exception ignore) {}
      replicator = null;
    }

    // Timeout fallback: rebuild with the existing cookies.
    timeoutRunnable = () -> onSessionRefreshTimeout(reason);

    // Each rebuild gets its own listener guarded by this per-instance check,
    // so a stale listener never interferes with a newer rebuild cycle.
    ReplicationDetailsStore.ReplicationDetailsListener myListener;
    rebuildListener = myListener = new ReplicationDetailsStore.ReplicationDetailsListener() {
      @Override
      public void onReplicationDetailsRetrieved() {
        synchronized (ReplicationManager.this) {
          ReplicationDetailsStore.removeListener(this);
          // The identity check lets only the newest cycle's listener act, because rebuild and
          // cancelPending replace or null the field.
          if (rebuildListener != this) return; // superseded by a newer rebuild
          rebuildListener = null;
          if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
          }
          restartReplicator(reason);
        }
      }
    };
    ReplicationDetailsStore.addListener(myListener);

    // After 15s without details, force the rebuild with the existing cookies.
    handler.postDelayed(timeoutRunnable, 15_000);

    // After 5s, fetch fresh replication details from the server;
    // the listener above fires when they arrive.
    refreshRunnable = () -> startDetailsRefreshThread();
    handler.postDelayed(refreshRunnable, 5_000);
  }

  /**
   * Builds only; the callers start the replicator. stoppedIntentionally is cleared first, even
   * when the build aborts below.
   */
  public synchronized void buildReplicator() {

    stoppedIntentionally = false;

    try {
      if (database == null) {
        Logger.log(REPLICATION, TAG, "buildReplicator ABORT: db is null for " + replicatorName);
        return;
      }

      // With no details it neither stops nor replaces an existing replicator; it waits for
      // awaitReplicationDetails to build and start one later.
      if (ReplicationDetailsStore.getReplicationDetails() == null) {
        Logger.log(REPLICATION, TAG, "buildReplicator ABORT: replicationDetails is null for " + replicatorName + " \u2014 will retry when retrieved");
        awaitReplicationDetails();
        return;
      }

      if (replicator != null) {
        try { replicator.stop(); } catch (Exception ignore) {}
        replicator = null;
      }

      // Channels go in as given, possibly null.
      CollectionConfiguration collectionConfig = new CollectionConfiguration().setChannels(channels).setConflictResolver(ConflictResolver.DEFAULT);

      if (direction == Direction.PUSH) {
        collectionConfig.setPushFilter(createPushFilter());
      } else {
        // One-shot pull replicators skip deleted documents; continuous pulls receive them.
        if (!continuous) {
          collectionConfig.setPullFilter((document, flags) -> {
            if (flags.contains(DocumentFlag.DELETED)) return false;
            return true;
          });
        }
      }

      String replicatorURL = ReplicationDetailsStore.getReplicationDetails().getUrl().replace("https:", "wss:").replace("http:", "ws:");

      // A heartbeat of 60 seconds.
      ReplicatorConfiguration configuration = new ReplicatorConfiguration(new URLEndpoint(new URI(replicatorURL)))
          .setContinuous(continuous)
          .setHeartbeat(60)
          .addCollection(database.getDefaultCollection(), collectionConfig);

      addCookieAuthenticators(configuration);

      // The two branches differ only in the replicator type they set.
      if (direction == Direction.PUSH) {
        Logger.log(REPLICATION, "REPLICATIONTEST", replicatorName + ": new instance created");
        configuration.setType(ReplicatorType.PUSH);
        replicator = new Replicator(configuration);
      } else {
        Logger.log(REPLICATION, "REPLICATIONTEST", replicatorName + ": new instance created");
        configuration.setType(ReplicatorType.PULL);
        replicator = new Replicator(configuration);
      }
      addListeners();
    } catch (Exception e) {
      Log.e(TAG, "buildReplicator FAILED: " + replicatorName, e);
    }
  }

}
