/*
 * Manages the app's local document databases through a lazily created singleton: getDatabase maps
 * an app name to a database name, opens it on first request, caches the handle and attaches one
 * logging change listener per name. tryBeginReset lets one reset run at a time, gathers the user's
 * apps that have local files and passes them to resetDatabases. That method wipes stored state and
 * databases, then broadcasts completion and shows an exit dialog. Static helpers ask the server
 * for the channel document count and group columns by unique key, and a lock-guarded list holds
 * calls that arrive during a compaction.
 */
package app.replication;

import android.content.Context;
import android.content.Intent;

import logging.Logger;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.LogLevel;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageHandler;

import api.ApiPaths;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import app.actions.AgUserClient;
import app.diagnostics.DialogHelper;
import app.diagnostics.PrefsHelper;
import app.replication2.ReplicationSetup;
import app.resources.ResourceManager;
import files.AppStorage;

import org.json.JSONObject;

public class DatabaseManager {

  /**
   * Set when a reset starts and only ever set to true by this class; volatile makes the write
   * visible to other threads without locking.
   */
  public static volatile boolean resetInProgress = false;

  private static String TAG = "j5.b";

  private static DatabaseManager instance = null;
  /**
   * Open databases keyed by database name, not app name, filled by getDatabase.
   */
  private Map databases = null;
  /**
   * Listener tokens keyed by database name; one entry per name means each database gets a single
   * listener.
   */
  private HashMap listenerTokens = null;


  /**
   * Runs every change-listener callback, so document-change logs from all databases are produced
   * one at a time on one background thread.
   */
  private final ExecutorService executor =
          Executors.newSingleThreadExecutor();
  /**
   * Guards tryBeginReset so only one reset runs at a time.
   */
  private final AtomicBoolean resetRunning = new AtomicBoolean(false);

  /**
   * The first getInstance call lowers the library's console logging to warnings.
   */
  private DatabaseManager() {
    setWarningLogLevel();
  }

  /**
   * Example: "system" stays "system", while "Sales$App" becomes "app_salesapp"; every other name
   * loses its dollar signs, is lowercased and gains the app_ prefix.
   */
  private static String databaseName(String appName) {
    String name;
    if (appName.equals("system")) {
      name = "system";
    } else {
      name = "app_" + appName.replace("$", "").toLowerCase();
    }
    return name;
  }

  /**
   * Adds a listener only when no token is stored for this database's name, so repeated calls for a
   * cached database don't log each change twice. Failures are printed and swallowed, leaving the
   * database usable without change logging.
   */
  private void registerChangeListener(final Database database) {
    try {

      if (listenerTokens == null) {
        listenerTokens = new HashMap();
      }

      ListenerToken listenerToken = (ListenerToken) listenerTokens.get(database.getName());
      if (listenerToken == null) {

        listenerToken = database.getDefaultCollection().addChangeListener(executor, change -> {
                  // Checked per change event, so the document lookups below are skipped while
                  // database logging is off.
                  if (Logger.isEnabled(Logger.LogCategory.DATABASE)) {
                    List documentIds = change.getDocumentIDs();
                    Iterator it = documentIds.iterator();
                    while (it.hasNext()) {
                      String docId = (String) it.next();
                      try {

                        Document doc = database.getDefaultCollection().getDocument(docId);
                        StringBuilder sb = new StringBuilder();
                        sb.append("DOCCHANGED: ");
                        sb.append(change.getDatabase().getName());
                        sb.append(": ");
                        // A document that can't be read, or has no keys, is logged as deleted
                        // under the id taken from the event.
                        if (doc == null || doc.getKeys() == null) {
                          sb.append("id=");
                          sb.append(docId);
                          sb.append(",");
                          sb.append("isDeleted: true");
                        } else {
                          sb.append("id=");
                          sb.append(doc.getId());
                          sb.append(",");
                          sb.append("rev=");
                          sb.append(doc.getRevisionID());
                          sb.append(",");
                          // Builds lines such as "DOCCHANGED: app_sales:
                          // id=a1,rev=2-x,name=Bob,qty=null," skipping _id and _rev; a null from
                          // getString prints as null.
                          for (String key : doc.getKeys()) {
                            if (key.equals("_id") || key.equals("_rev")) {
                              continue;
                            }

                            sb.append(key);
                            sb.append("=");
                            if (doc.getString(key) != null) {
                              sb.append(doc.getString(key));
                            } else {
                              sb.append("null");
                            }
                            sb.append(",");
                          }
                        }
                        Logger.log(Logger.LogCategory.DATABASE, TAG, sb.toString());
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
        );

        listenerTokens.put(database.getName(), listenerToken);

      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Deletes the app's database from the default location only if it exists; failures are printed,
   * not thrown. The instance cache of open handles is not touched here.
   */
  public static Database deleteDatabase(String appName) {
    String name;
    Database database = null;
    try {
      name = DatabaseManager.databaseName(appName);

      boolean exists = Database.exists(name, null);
      if (exists) {
        Database.delete(name, null);
      }
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
    }

    return database;
  }

  /**
   * Changes the library's console log level for all databases at once.
   */
  public static void setErrorLogLevel() {
    Database.log.getConsole().setLevel(LogLevel.ERROR);
  }

  /**
   * Clears the local SQLite file, preference groups by prefix and the data service first, then
   * each updated app's databases, then the system database, and only after that stamps the sync
   * time and announces completion.
   */
  private void resetDatabases(Set updatedAppIds) {
    StorageHandler.getInstance().getContext().deleteDatabase("obrolio.sqlite");

    PrefsHelper.removeDefaultPrefix("agUfR");
    PrefsHelper.removeDefaultPrefix("auid");
    PrefsHelper.removeDefaultPrefix("view_");
    PrefsHelper.removeDefaultPrefix("app_");
    StorageHandler.getInstance().getDataService().clear();

    // Drop other databases
    for (String appId : (Set<String>) updatedAppIds) {

      // Each updated app expands to the ids ReplicationSetup.collectAppIds returns for it plus
      // itself, so its linked app databases are dropped with it.
      HashSet appIds = ReplicationSetup.collectAppIds(appId);
      appIds.add(appId);

      Iterator it = appIds.iterator();
      while (it.hasNext()) {
        String aId = (String) it.next();

        // Goes through the cache, so an already open handle is the one closed; a database not yet
        // open is opened here just to be closed and deleted.
        Database d = this.getDatabase(aId);

        // Close and delete sit in separate try blocks, so a failed close still lets the delete be
        // attempted.
        try {
          d.close();
        } catch (CouchbaseLiteException e) {
          e.printStackTrace();
        }
        try {
          Database.delete(d.getName(), null);
          Logger.log(Logger.LogCategory.DATABASE, TAG, "Databases dropped, configuration sets updated");
        } catch (CouchbaseLiteException e) {
          e.printStackTrace();
        }
      }

    }

    // Drop system database
    try {
      this.getDatabase("system").close();
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
    }
    try {
      Database.delete(databaseName("system"), null);
      Logger.log(Logger.LogCategory.DATABASE, TAG, " System Databases dropped, configuration sets updated");
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
    }

    // The closed databases stay cached until the exit, so a late replicator stop opens none again.
    // Reset last sync time in prefs
    PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", new Date().getTime());

    // Receivers get the reset-finished action before the exit dialog is shown.
    sendResetBroadcast();
    String text = ResourceManager.getInstance().getString("@string/$msgBoxResetDatabase");
    DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.WARNING, null, text);
  }

  public static void setWarningLogLevel() {
    Database.log.getConsole().setLevel(LogLevel.WARNING);
  }

  /**
   * Returns the text after the first underscore: "app_sales" gives "sales", and "system", having
   * none, gives "system" because indexOf's -1 plus one is 0.
   */
  public static String getAppName(Database db) {
    return db.getName().substring(db.getName().indexOf("_") + 1, db.getName().length());
  }

  /**
   * Creates the manager on the first call and returns that same instance afterwards.
   */
  public static DatabaseManager getInstance() {
    if (instance == null) {
      instance = new DatabaseManager();
    }
    return instance;
  }



  /**
   * Blocks the calling thread, polling every 500 ms until the signed-in user has a ticket, then
   * asks the server for the current app's active channel document count. An exception, a non-200
   * reply, an empty body or an unparsable count each yield 0.
   */
  public static int getReplicatorDocumentsCount() {
    String ticket = null;

    while (ticket == null) {
      try {
        // The stored context is cast to LayoutActivity; a failed cast lands in the catch below and
        // returns 0.
        ticket = ((LayoutActivity) StorageHandler.getInstance().getContext()).getSsoUser().getTicket();
        if (ticket == null) {
          Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: ticket is missing... repeating...");
          final long delay = 500;
          Thread.sleep(delay);
        }
      } catch (Exception e) {
        Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: ERROR 1!");
        e.printStackTrace();
        return 0;
      }
    }

    URL nurl;
    int count = 0;

    HttpsURLConnection conn = null;
    String urlString = ApiPaths
            .url("api/channel/count?appId=" + ObrolioLauncherApplication.getInstance()
                    .getObrolioApp()
                    .getAppId());

    urlString += "&activeOnly=true";

    try {
      nurl = new URL(urlString);
      conn = (HttpsURLConnection) nurl.openConnection();

      conn.setRequestMethod("GET");
      conn.setRequestProperty("Content-Type", "application/json");

      // The raw ticket is the whole Authorization value, with no scheme prefix.
      conn.setRequestProperty("Authorization", ticket);
      // 20000 ms gives 20 seconds each for connecting and for reading.
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);
      conn.connect();

      if (conn.getResponseCode() == 200) {
        try {
          StringBuilder jsonStringBuilder = AgUserClient.readResponseBody(conn);
          if (jsonStringBuilder != null) {
            String responseJson = jsonStringBuilder.toString();
            JSONObject jsonObject = new JSONObject(responseJson);
            // Going through toString accepts a JSON number or a numeric string: {"count":42} and
            // {"count":"42"} both give 42, while 42.5 throws and leaves 0.
            count = Integer.parseInt(jsonObject.get("count").toString());
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: " + ObrolioLauncherApplication.getInstance()
                    .getObrolioApp()
                    .getAppId() + " = " + count);
          } else {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: Server returned no data");
          }
        } catch (Exception e) {
          count = 0;
          Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: " + conn.getURL()
                  .toString() + " | " + e.getMessage() + "\n"
                  + (e.getCause() != null ? e.getCause().toString() : ""));
        }
      } else {
        // On a non-200 reply the error body is only logged and count stays 0.
        StringBuilder errorInfo = AgUserClient.readErrorBody(conn);
        Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: " + conn.getURL()
                .toString() + " | " + errorInfo.toString());

      }

    } catch (final Exception e) {
      Logger.log(Logger.LogCategory.CONNECTION, TAG, "getReplicatorDocumentsCount: ERROR 2!");
      e.printStackTrace();
    } finally {

      // Releases the connection on every path that opened one, including failures.
      if (conn != null) {
        conn.disconnect();
      }
    }

    return count;
  }

  /**
   * Groups column names by unique key, keeping keys in first-seen order and each name once per
   * key. Example: A with keys [k1] and B with [k1, k2] give {k1: [A, B], k2: [B]}. Returns null,
   * not an empty map, when no column has a unique key.
   */
  public static Map buildUniqueKeyMap(List columns) {
    Map allUniques = null;

    for (Column c : (List<Column>) columns) {
      if (c.getUniqueKeys() != null && c.getUniqueKeys()
              .size() > 0) {
        if (allUniques == null) {
          allUniques = new LinkedHashMap<String, List>();
        }

        for (String key : c.getUniqueKeys()) {
          if (!allUniques.containsKey(key)) {
            allUniques.put(key, new ArrayList<String>());
          }
          if (!((List) allUniques.get(key)).contains(c.getName())) {
            ((List) allUniques.get(key)).add(c.getName());
          }
        }
      }
    }
    return allUniques;
  }

  /**
   * Public compaction flag, read by keptWhileActive and cleared by endCompaction under this
   * manager's lock.
   */
  public boolean active = false;
  // Calls that met a running compaction (startAllPulls, pushAllData); compactIfIdle runs them once
  // endCompaction has cleared active. Both hold this manager's lock, so no call is lost in between.
  private List<Runnable> afterCompaction = new ArrayList<>();

  // Keeps the call for the compaction's end while active is set; true when it was kept.
  public synchronized boolean keptWhileActive(Runnable call) {
    if (active)
      afterCompaction.add(call);
    return active;
  }

  // Clears active and hands over the calls kept while it was set.
  public synchronized List<Runnable> endCompaction() {
    active = false;
    // The list is swapped rather than cleared, so the returned calls stay intact for the caller
    // while later ones go into a fresh list.
    List<Runnable> kept = afterCompaction;
    afterCompaction = new ArrayList<>();
    return kept;
  }

  public static HashMap redeployed = new HashMap();


  /**
   * An explicit intent naming the gateway receiver class, so only that receiver gets the
   * reset-finished action.
   */
  private void sendResetBroadcast() {
    Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
    intent.setAction("com.obrolio.DB_RESET_FINISHED");
    StorageHandler.getInstance().getContext().sendBroadcast(intent);
  }



  /**
   * Constructing a Database by name opens it, creating it if absent. Both branches cache the
   * handle under the database name and attach the listener once; a library error returns null and
   * leaves the cache unchanged.
   */
  public Database getDatabase(String appName) {
    Database database;
    try {
      String name = databaseName(appName);
      if (databases == null || databases.isEmpty()) {
        database = new Database(name, new DatabaseConfiguration());
        if (databases == null) {
          databases = new HashMap();
        }
        databases.put(name, database);
        // register change listener
        registerChangeListener(database);
      } else {
        database = (Database) databases.get(name);

        if (database == null) {
          database = new Database(name, new DatabaseConfiguration());
          if (databases == null) {
            databases = new HashMap();
          }
          databases.put(name, database);
          // register change listener
          registerChangeListener(database);
        }
      }
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
      database = null;
    }
    return database;
  }

  /**
   * Returns null both when the id is absent and when the lookup throws.
   */
  public Document getDocument(Database db, String docId) {
    Document document = null;
    try {
      document = db.getDefaultCollection().getDocument(docId);
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
    }
    return document;
  }

  /**
   * compareAndSet lets exactly one caller through; a concurrent caller logs and gets false. Once
   * the finally block releases the guard, a later call can reset again.
   */
  public boolean tryBeginReset() {
    if (!resetRunning.compareAndSet(false, true)) {
      Logger.log(Logger.LogCategory.OTHER, TAG,
              "Database reset already in progress, skipping.");
      return false;
    }

    resetInProgress = true;

    try {
      // A context that is not a LayoutActivity fails the cast here and, like any other throwable,
      // goes to the catch below.
      Context context = StorageHandler.getInstance().getContext();
      LayoutActivity activity = (LayoutActivity) context;
      List<AgAppAndroid> apps = activity.getAgUser().getApplications();

      Set<String> appIds = new HashSet<>();
      for (AgAppAndroid app : apps) {
        // Only apps with a locatable local file count as updated, so databases of apps without one
        // are not dropped by the per-app loop.
        if (AppStorage.INSTANCE.getFileLocator().locate(app.getName()).exists()) {
          appIds.add(app.getName());
        }
      }

      resetDatabases(appIds);

    } catch (Throwable t) {
      t.printStackTrace();
      Logger.log(Logger.LogCategory.OTHER, TAG,
              "redeployAppsAndDropDatabaseAndSettings() failed unexpectedly: " + t.getMessage());

      sendResetBroadcast();
      String text = ResourceManager.getInstance().getString("@string/$msgBoxResetDatabase");
      DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.WARNING, null, text);
    } finally {
      resetRunning.set(false);
    }

    return true;
  }


}
