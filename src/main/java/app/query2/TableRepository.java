/*
 * Looks up table definitions stored as documents in the Couchbase Lite database that
 * DatabaseManager gives for this repository's app id. A lookup of one table by company and name
 * first checks a static cache shared by every instance. On a miss it queries on company, app id
 * and name, converts the single matching row to a Table and caches only a non-null result. List
 * lookups and lookups by document id skip the cache.
 */
package app.query2;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;
import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;

import app.core.TableRegistry;
import logging.Logger;
import app.replication.DatabaseManager;
import app.util.DocumentIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

public class TableRepository implements TableRegistry {

    private static final String TAG = "o5.k";

    /**
     * The cache is static, so its entries outlive any one repository and every instance sees them
     * whatever its app id. Keys come from buildCacheKey, which puts the database app id first so
     * that evictByPrefix can drop the entries of one database.
     */
    private static final Map<String, Table> cache = new ConcurrentHashMap<>();

    private String appId;

    public TableRepository(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the text between the first and any second "__". For example "t1__abc" and
     * "t1__abc__x" both give "abc". Input without "__" makes index 1 out of bounds, so the
     * exception is printed and null is returned, as it is for null input.
     */
    public static String extractIdPart(String tableId) {
        if (tableId != null) {
            try {
                return tableId.split("__")[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Joins tableId and a name-derived id with "__", the same layout that extractIdPart splits. A
     * null table name gives null.
     */
    public static String buildDocumentId(String tableId, String tableName) {
        if (tableName != null) {
            String hashDocId = DocumentIds.fromName(tableName);
            // ids derived from names longer than 120 characters are replaced by a generated one
            return (tableId + "__" + (hashDocId.length() > 120 ? DocumentIds.newId() : hashDocId));
        }
        return null;
    }

    /**
     * Appending "|" makes the prefix match a whole first segment, so evicting "a1" removes
     * "a1|c|a1|T" but not "a10|c|a10|T". Entries are removed through the key-set iterator, which
     * ConcurrentHashMap allows while other threads use the map.
     */
    public static void evictByPrefix(String prefix) {
        String keyPrefixStart = prefix + "|";
        Iterator<String> iterator = cache.keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(keyPrefixStart)) {
                iterator.remove();
            }
        }
    }

    /**
     * Accepts exactly one row. No rows or several rows both give null, each with its own log
     * category, and a JSON failure also gives null. The row map is written to JSON with the
     * application's shared objectMapper and read back as a Table.
     */
    private Table convertSingleTable(List<Map<String, Object>> tables) {
        try {
            if (tables.size() == 0) {
                Logger.log(Logger.LogCategory.ACTION, TAG, "No tables found");
                return null;
            }
            if (tables.size() > 1) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "more than one table returned");
                return null;
            }
            String tableString = ObrolioLauncherApplication.objectMapper.writeValueAsString(tables.get(0));
            return ObrolioLauncherApplication.objectMapper.readValue(tableString, Table.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts each row the same way but drops tables whose name is null. The result is null, not
     * an empty list, when there are no rows or every row is dropped. On an IOException it returns
     * the tables converted before the failing row.
     */
    private List<Table> convertTables(List<Map<String, Object>> tables) {
        List<Table> tableResult = null;
        try {
            if (tables.size() == 0) {
                Logger.log(Logger.LogCategory.ACTION, TAG, "No tables found");
                return null;
            }
            for (Map<String, Object> row : tables) {
                String tableString = ObrolioLauncherApplication.objectMapper.writeValueAsString(row);
                Table t = ObrolioLauncherApplication.objectMapper.readValue(tableString, Table.class);
                if (t.getName() == null) {
                    continue;
                }
                if (tableResult == null) {
                    tableResult = new ArrayList<>();
                }
                tableResult.add(t);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tableResult;
    }

    // key layout: database app id | company | queried app id | table name
    private static String buildCacheKey(String targetAppId, String company,
            String callerAppId, String tableName) {
        // Both single-table lookups build keys in this order. With app a1, company c and table T,
        // getTableByCompanyAndTableName and getTableByCompanyAndAppIdAndName querying a1 both use
        // the entry "a1|c|a1|T".
        return targetAppId + "|" + company + "|" + callerAppId + "|" + tableName;
    }

    @Override
    public Table getTableByCompanyAndTableName(String company, String tableName) {
        String cacheKey = buildCacheKey(appId, company, appId, tableName);
        Table cached = cache.get(cacheKey);
        // A hit returns the cached Table object itself, so any change a caller makes to it is seen
        // by later lookups.
        if (cached != null) {
            return cached;
        }

        long startTime = System.currentTimeMillis();
        Logger.log(Logger.LogCategory.DATABASE, TAG, "getTableByCompanyAndTableName");

        List<Map<String, Object>> tables = new ArrayList<>();
        // On either caught exception tables stays empty, so the method returns null and caches
        // nothing.
        try {
            Where tableQuery = QueryBuilder
                    .select(
                            SelectResult.expression(Meta.id),
                            SelectResult.all())
                    .from(DataSource.database(DatabaseManager.getInstance().getDatabase(appId)))
                    .where(Expression.property("$company").equalTo(
                                    Expression.string(company))
                            .and(Expression.property("appId").equalTo(Expression.string(appId)))
                            .and(Expression.property("name").equalTo(Expression.string(tableName))));

            tables = CouchbaseRowQuery.executeQuery(tableQuery);
        } catch (CouchbaseLiteException | IllegalArgumentException e) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Exception when querying: " + e.getMessage());
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds divided by 1000 for the SPEED log, so 1500 ms is logged as 1.5.
        double ttc = ((double) (endTime - startTime)) / 1000;

        Logger.log(Logger.LogCategory.SPEED, TAG, "getTableByCompanyAndTableName END: " + ttc);
        Table result = convertSingleTable(tables);
        // Misses are not cached, so a table added to the database later is found on the next call.
        if (result != null) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    @Override
    public List<Table> getTablesByCompany(String company) {
        // Nothing here is cached. The query is built outside the try, so an exception while
        // building it reaches the caller. A CouchbaseLiteException during execution leaves the
        // list empty, and convertTables then returns null.
        Where tableQuery = QueryBuilder
                .select(
                        SelectResult.expression(Meta.id),
                        SelectResult.all())
                .from(DataSource.database(DatabaseManager.getInstance().getDatabase(appId)))
                .where(Expression.property("$company")
                        .equalTo(Expression.string(company))
                        .and(Expression.property("appId")
                                .equalTo(Expression.string(appId))));

        List<Map<String, Object>> tables = new ArrayList<>();
        try {
            tables = CouchbaseRowQuery.executeQuery(tableQuery);
        } catch (CouchbaseLiteException e) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Exception when querying: " + e.getMessage());
            e.printStackTrace();
        }
        return convertTables(tables);
    }

    @Override
    public Table getTableByName(String tablename) {
        // Takes the company from the application's current user, so a current user must be set.
        return getTableByCompanyAndTableName(ObrolioLauncherApplication.getCurrentUser().getCompany(), tablename);
    }

    @Override
    public Table getTableUnsupported(String tenantBusinessName, String appId, String tableName) {
        throw new NotImplementedException("not used");
    }

    @Override
    public List<Table> getTablesByCompanyForUser(String company, String appId) {
        // A new repository for the given app id runs the query on that app's database and filters
        // on that same app id, whatever this instance's appId is.
        return new TableRepository(appId).getTablesByCompany(company);
    }

    @Override
    public Table findTable(String company, String appId, String tableName) {
        return getTableByCompanyAndAppIdAndName(company, appId, tableName);
    }

    @Override
    public List findTables(String company, String appId) {
        return getTablesByCompanyForUser(company, appId);
    }

    @Override
    public Table getMainUserTable(String tableName) {
        return getTableByCompanyAndTableName("mainUser", tableName);
    }

    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appId, String tableName) {
        // The key holds both this instance's database app id and the queried app id, so the same
        // company and table name asked for different apps get separate entries.
        String cacheKey = buildCacheKey(this.appId, company, appId, tableName);
        Table cached = cache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        long startTime = System.currentTimeMillis();
        Logger.log(Logger.LogCategory.DATABASE, TAG, "getTableByCompanyAndAppIdAndName");

        // Queries this.appId's database but filters on the appId argument. The query is built
        // outside the try, and only CouchbaseLiteException is caught.
        Where tableQuery = QueryBuilder
                .select(
                        SelectResult.expression(Meta.id),
                        SelectResult.all())
                .from(DataSource.database(DatabaseManager.getInstance().getDatabase(this.appId)))
                .where(Expression.property("$company").equalTo(
                                Expression.string(company))
                        .and(Expression.property("appId").equalTo(Expression.string(appId)))
                        .and(Expression.property("name").equalTo(Expression.string(tableName))));

        List<Map<String, Object>> tables = new ArrayList<>();
        try {
            tables = CouchbaseRowQuery.executeQuery(tableQuery);
        } catch (CouchbaseLiteException e) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Exception when querying: " + e.getMessage());
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        double ttc = ((double) (endTime - startTime)) / 1000;

        Logger.log(Logger.LogCategory.SPEED, TAG, "getTableByCompanyAndAppIdAndName END: " + ttc);
        Table result = convertSingleTable(tables);
        if (result != null) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    @Override
    public Table getTableById(String id) {
        // Reads the document directly by id without using the cache. A missing document is logged
        // and gives null.
        Document doc = DatabaseManager.getInstance().getDatabase(appId).getDocument(id);
        Table t = null;
        if (doc == null) {
            Logger.log(Logger.LogCategory.DATABASE, TAG, "Table not found: " + id);
            return null;
        }
        try {
            String tableString = ObrolioLauncherApplication.objectMapper.writeValueAsString(doc.toMap());
            t = ObrolioLauncherApplication.objectMapper.readValue(tableString, Table.class);
            // A stored body without an id gets the document id, so the Table returned carries the
            // id it was looked up by. A conversion failure leaves t null.
            if (t.getId() == null) {
                t.setId(id);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return t;
    }
}
