/*
 * Runs maintenance on local Couchbase Lite data. compactDatabase first purges the records of
 * tables whose replication type is TABLE and deletes commandExecution requests from the system
 * database. It then walks the documents returned by the app's file storage, purging those flagged
 * as deleted and those caught by the orphaned-attachment rule or by a loaded purge filter, and
 * finally compacts the database. Each filter condition is split into terms, each term is scored by
 * matchesFilter, and the results are combined left to right; time tokens become UTC cut-off
 * timestamps through resolveTimeSpec. executeModificationRequestsCleanup separately sends local
 * request ids to the server in chunks and purges, re-saves or keeps each document according to the
 * returned state.
 */
package app.diagnostics;

import utils.ResourceParser;
import com.couchbase.lite.ConcurrencyControl;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.MaintenanceType;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.PurgeFilterLoader;
import com.obrolio.storage.StorageHandler;

import files.AppStorage;
import app.replication.DatabaseManager;
import com.obrolio.storage.PurgeFilter;
import logging.Logger;
import api.ApiPaths;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class responsible for maintenance tasks on the local Couchbase Lite database.
 * Handles document purging (based on filters and non-replicated tables), cleanup of
 * modification request documents, and compaction.
 */
public abstract class DatabaseCleanup {

    /**
     * Log tag passed with every log line written by this class.
     */
    private static final String TAG = "r5.n0";

    /**
     * Performs the full cleanup and compaction cycle for a database.
     * Removes deleted documents, applies purge filters, and compacts the DB.
     *
     * @param database The CBL database instance.
     * @param agUser The current user.
     */
    public static void compactDatabase(Database database, AgUserAndroid agUser) {
        // Everything runs inside one try, so a failure skips the remaining purging but still
        // reaches the finally block. That block compacts the database in every case, including
        // after the early return for a null document list.
        try {
            // The document list is read once, before the two calls below run, so documents they
            // purge are still present in this list.
            List<Document> docs = StorageHandler.getInstance().createFileStorage(DatabaseManager.getAppName(database)).getAllDocuments();
            if (docs == null) {
                return;
            }

            // Table records and commandExecution requests are removed before the per-document
            // pass; the filters are loaded once and reused for every document.
            purgeNonReplicatedTables(database);
            deleteCommandExecutionRequests();

            ArrayList<PurgeFilter> filters = PurgeFilterLoader.loadPurgeFilters();

            // Counts every visited entry, including null ones, and is used only in the purge log
            // line.
            int docCount = 0;
            Iterator<Document> iterator = docs.iterator();
            while (iterator.hasNext()) {
                Document documentSimple = iterator.next();
                docCount++;

                if (documentSimple != null) {
                    
                    // The _deleted value is read from the document map and parsed through
                    // toString, so a boolean true or the text "true" in any case counts as
                    // deleted; any other value, or a missing key, leaves the document in place.
                    if (documentSimple.toMap().get("_deleted") != null && Boolean.valueOf(documentSimple.toMap().get("_deleted").toString())) {
                        database.getDefaultCollection().purge(documentSimple);
                        Logger.log(Logger.LogCategory.DATABASE, TAG, "compactDatabase() Document purged!: " + docCount + " : " + documentSimple.getId());
                    }

                    
                    // Runs for every non-null entry and passes the current user's id, which
                    // $USERID terms compare against.
                    purgeFilteredDocument(documentSimple, agUser.getUserId(), filters);
                }
            }

        } catch (Exception ex) {
            // Failures are printed, not rethrown; the loop stops at the first document whose purge
            // throws here, since purgeFilteredDocument catches its own errors.
            ex.printStackTrace();
        } finally {
            try {
                // COMPACT reclaims the space left by the purges and deletions made above.
                database.performMaintenance(MaintenanceType.COMPACT);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a relative time token (e.g. $DAYSINPAST_n) to a UTC timestamp,
     * otherwise parses the value as a number.
     */
    private static long resolveTimeSpec(String toResolve) {
        // Each token carries its count after an underscore, so "$DAYSINPAST_30" yields 30. A token
        // without an underscore makes the index 1 lookup throw ArrayIndexOutOfBoundsException, and
        // a non-numeric count throws NumberFormatException. Every branch starts from a UTC
        // calendar set to now and ends at midnight.
        if (toResolve.startsWith("$DAYSINPAST")) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            // Example: $DAYSINPAST_30 steps back 30 calendar days and then clears the time, giving
            // 00:00 UTC of that day.
            calendar.add(Calendar.DAY_OF_MONTH, -(Integer.parseInt(toResolve.split("_")[1])));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        } else if (toResolve.startsWith("$WEEKSINPAST")) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            // DAY_OF_WEEK is 1 for Sunday, so subtracting DAY_OF_WEEK - 1 moves to this week's
            // Sunday, and 7n more days go back n weeks. Example: on a Wednesday (4) with
            // $WEEKSINPAST_2, the shift is 3 + 14 = 17 days, landing on a Sunday.
            calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK) - 1) - (Integer.parseInt(toResolve.split("_")[1]) * 7));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        } else if (toResolve.startsWith("$MONTHSINPAST")) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            // Goes back n months, and then day 1 plus midnight give the start of that month;
            // $MONTHSINPAST_0 is the first of the current month.
            calendar.add(Calendar.MONTH, -(Integer.parseInt(toResolve.split("_")[1])));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        } else if (toResolve.startsWith("$HALFYEARSINPAST")) {
            // Each half year counts as six months. After the subtraction the month snaps to July
            // or January, giving the start of the half year that contains the shifted date.
            // Example: in October, $HALFYEARSINPAST_1 shifts to April, which snaps to January 1.
            int offset = Integer.parseInt(toResolve.split("_")[1]) * 6;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -(offset));

            // If we are targeting a month from the first half of the year,
            // then move the month to the 0 (January) by overriding.
            if (calendar.get(Calendar.MONTH) >= Calendar.JULY) {
                calendar.set(Calendar.MONTH, Calendar.JULY);
            } else {
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
            }

            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTime().getTime();
        } else if (toResolve.startsWith("$YEARSINPAST")) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            // Goes back n years and then resets month and day, giving January 1 of that year at
            // 00:00 UTC; $YEARSINPAST_0 is the start of the current year.
            calendar.add(Calendar.YEAR, -(Integer.parseInt(toResolve.split("_")[1])));
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        }

        // Anything without a recognised prefix must be a whole-number literal such as a
        // millisecond timestamp; a decimal like "1.5" throws NumberFormatException.
        return Long.parseLong(toResolve);
    }

    /**
     * Deletes all commandExecution requests from the 'system' database.
     */
    public static void deleteCommandExecutionRequests() {
        // A failure at any step, including a single delete, is printed and ends the method,
        // leaving later requests in place.
        try {
            // Works on the database named "system" from the storage handler, not on an app
            // database; a null instance is logged and nothing is deleted.
            Database db = StorageHandler.getInstance().getDatabase().getDatabase("system");
            if (db == null) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "deleteCommandExecutionRequests(): Database instance is empty!!!");
                return;
            }

            // Selects documents whose $type is request and whose requestType is commandExecution;
            // the id column is read back below to fetch each full document.
            Query query = QueryBuilder.select(SelectResult.expression(Meta.id),
                            SelectResult.all())
                    .from(DataSource.collection(db.getDefaultCollection()))
                    .where(
                            Expression.property("$type").equalTo(Expression.string("request"))
                                    .and(
                                            Expression.property("requestType").equalTo(Expression.string("commandExecution"))
                                    )
                    );
            ResultSet queryResult = query.execute();
            // allResults consumes the result set, so it is read once.
            for (Result result : queryResult.allResults()) {
                {
                    // Meta.id comes back under the key "id". Delete, unlike purge, leaves a
                    // tombstone, so the deletion itself can replicate.
                    Document document = db.getDefaultCollection().getDocument(result.getString("id"));
                    document.getCollection().delete(document);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleans up modification requests in the database.
     * Asks the server for the state of each request in chunks and purges, touches or skips
     * the local document accordingly; requests older than five months are purged.
     *
     * @param database The current app database.
     */
    public static void executeModificationRequestsCleanup(Database database) {
        // One try covers the whole run: a failed request, an unparsable response or a failed save
        // stops the processing of every later chunk.
        try {
            Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - START");

            // The authorization value comes from the SSO user of the current context, which is
            // cast to LayoutActivity; any other context type throws ClassCastException and the
            // outer catch ends the run.
            String ticket = ((LayoutActivity) StorageHandler.getInstance().getContext()).getSsoUser().getTicket();
            if (ticket == null) {
                Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - ticket is NULL! Aborting...");
                return;
            }

            // The cut-off is now minus five months in the device's default time zone, unlike the
            // UTC times used by the purge filters. It is compared in milliseconds against each
            // document's timestamp.
            Calendar dateToCleanup = Calendar.getInstance();
            dateToCleanup.add(Calendar.MONTH, -5);

            // All request documents are selected, whatever their requestType; only their ids are
            // sent to the server.
            Query query = QueryBuilder.select(SelectResult.expression(Meta.id),
                            SelectResult.all())
                    .from(DataSource.collection(database.getDefaultCollection()))
                    .where(
                            Expression.property("$type").equalTo(Expression.string("request"))
                    );
            ResultSet queryResult;
            // A query failure is printed and treated like an empty result, so the method only logs
            // END.
            try {
                queryResult = query.execute();
            } catch (CouchbaseLiteException cbe) {
                cbe.printStackTrace();
                queryResult = null;
            }
            if (queryResult != null) {
                // allResults consumes the result set, so it is read once.
                List<Result> results = queryResult.allResults();
                if (results.size() > 0) {
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - active requests: " + results.size());
                    
                    // The outer loop has no update clause: the inner loop advances docCounter,
                    // collecting at most 100 ids per chunk. Example: 250 results give chunks of
                    // 100, 100 and 50.
                    for (int docCounter = 0; docCounter < results.size(); ) {
                        JSONArray requestList = new JSONArray();
                        for (int chunkEnd = docCounter + 100; (docCounter < chunkEnd) && (docCounter <= results.size() - 1); docCounter++) {
                            requestList.put(results.get(docCounter).getString("id"));
                        }
                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - requests in chunk: " + requestList.length());

                        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                        // The body is a JSON array of document id strings.
                        RequestBody body = RequestBody.create(requestList.toString(), mediaType);
                        // The header re-reads the authorization value from the context for each
                        // chunk instead of reusing the one checked above.
                        Request request = new Request.Builder()
                                .url(ApiPaths.forPath("api/ag/modifyRequests/touchDeletedModifyRequests").getUrl())
                                .addHeader("Authorization", ((LayoutActivity) StorageHandler.getInstance().getContext()).getSsoUser().getTicket())
                                .post(body)
                                .build();
                        // A new client is built for each chunk, with a 60 second connect timeout
                        // and a 300 second read timeout.
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(60, TimeUnit.SECONDS)
                                .readTimeout(300, TimeUnit.SECONDS)
                                .build();
                        // The call is synchronous and blocks the calling thread until the server
                        // answers or a timeout expires.
                        Response response = client.newCall(request).execute();

                        String responseBody = response.body().string();
                        // The server must answer with a JSON array of objects, each with an id and
                        // an optional stateInfo; any other body throws here and ends the run.
                        JSONArray jsonResponseArr = new JSONArray(responseBody);

                        if (jsonResponseArr.length() > 0) {
                            for (int i = 0; i < jsonResponseArr.length(); i++) {
                                JSONObject jsonObjectNet = jsonResponseArr.getJSONObject(i);

                                // Each returned id is looked up in this app database; ids with no
                                // local document are only logged.
                                Document finalDocument = StorageHandler.getInstance().getDatabase().getDocument(database, jsonObjectNet.get("id").toString());
                                // Age is checked before the server state. A timestamp older than
                                // the cut-off purges the document whatever stateInfo says, while a
                                // document without a timestamp is left to the state check.
                                if (finalDocument != null) {
                                    // If the finalDocument is older than 5 months, purge it
                                    if (finalDocument.getValue("timestamp") != null && (finalDocument.getLong("timestamp") < dateToCleanup.getTime().getTime())) {
                                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - document older than 5 months, purging: " + finalDocument.getId());
                                        finalDocument.getCollection().purge(finalDocument.getId());
                                    } else {
                                        // Otherwise, if it isn't deleted locally, act on its state on the server
                                        if (!finalDocument.getBoolean("_deleted")) {
                                            // Only if the current user is the owner of this finalDocument
                                            if (jsonObjectNet.optString("stateInfo", null) != null) {
                                                // The stateInfo text picks the action; any value not
                                                // matched below is only logged.
                                                switch (jsonObjectNet.optString("stateInfo", "")) {
                                                    case "DOES_NOT_EXIST":
                                                        // Touch the finalDocument
                                                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - document doesn't exist on the server, touching: " + finalDocument.getId());
                                                        // Saving an unchanged mutable copy gives the
                                                        // document a new revision with the same content, so
                                                        // it counts as changed for replication;
                                                        // LAST_WRITE_WINS lets the save succeed even if
                                                        // another write happened meanwhile.
                                                        MutableDocument tmpDoc = finalDocument.toMutable();
                                                        finalDocument.getCollection().save(tmpDoc, ConcurrencyControl.LAST_WRITE_WINS);
                                                        break;
                                                    case "DELETED":
                                                        // Purge the finalDocument
                                                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - document deleted on the server, purging: " + finalDocument.getId());
                                                        // Purge removes the document only locally and leaves
                                                        // no tombstone, so nothing about it is replicated.
                                                        finalDocument.getCollection().purge(finalDocument.getId());
                                                        break;
                                                    case "IN_PROGRESS":
                                                        // Do nothing, the finalDocument is currently processing
                                                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - document is currently processing: " + finalDocument.getId());
                                                        break;
                                                    default:
                                                        Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - unknown status " +
                                                                jsonObjectNet.optString("stateInfo", "") + ": " + finalDocument.getId());
                                                        break;

                                                }
                                            } else {
                                                Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - the current user is not the owner of the document, skipping: " + finalDocument.getId());
                                            }
                                        }
                                    }
                                } else {
                                    Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - document doesn't exist locally: " + jsonObjectNet.get("id").toString());
                                }
                            }
                        }
                    }
                }
            }
            Logger.log(Logger.LogCategory.DATABASE, TAG, "executeModificationRequestsCleanup - END");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Purges a document if it is an orphaned attachment or matches one of the purge filters.
     */
    private static void purgeFilteredDocument(Document document, String currentUserId, ArrayList<PurgeFilter> purgeFilters) {
        // Any exception, such as one from a malformed condition, is printed and only ends the
        // check of this document; the caller continues with the next one.
        try {
            if (document.toMap() != null) {
                // A missing $type is treated as an empty string, so such documents go through the
                // filter branch.
                String type = document.getString("$type") != null ? document.getString("$type") : "";
                
                // A file document is kept when its fileOwner has no rowId, when the owner document
                // cannot be found, or when the owner lists its id in $attachments. It is purged
                // when fileOwner is missing or when the owner no longer lists it. Purge filters
                // never apply to file documents.
                if (type.equals("file")) {
                    Map fileOwner = (Map) document.toMap().get("fileOwner");
                    if (fileOwner != null) {
                        String ownerId = (String) fileOwner.get("rowId");
                        if (ownerId == null) {
                            return;
                        } else {
                            // The owner is looked up in the database that holds this document's
                            // collection.
                            Document ownerDoc = document.getCollection().getDatabase().getDocument(ownerId);
                            if (ownerDoc == null) {
                                return;
                            } else {
                                List attachments = (List) ownerDoc.toMap().get("$attachments");
                                if (attachments != null && attachments.contains(document.getId())) {
                                    return;
                                }
                            }
                        }
                    }
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "purgeFiltersExecution() Attachment purged!: " + document.getId());
                    document.getCollection().purge(document.getId());
                } else {
                    // $appId and $tableId feed the filter gates below; a null value on the
                    // document passes the matching gate.
                    String appId = document.getString("$appId");
                    String collectionId = document.getString("$tableId");

                    // Filters are tried in order, and the first one that matches purges the
                    // document; a null or empty filter list keeps every non-file document.
                    if (purgeFilters != null && purgeFilters.size() > 0) {
                        for (PurgeFilter filter : purgeFilters) {
                            boolean filteredOut = true;

                            // The app gate rejects only when both the document and the filter have
                            // an app id and the two differ; a filter with a null app id applies to
                            // every app.
                            if (appId != null && filter.getAppId() != null && !appId.equals(filter.getAppId())) {
                                filteredOut = false;
                            }
                            // A non-empty table list must contain the document's $tableId exactly;
                            // an empty or null list, or a document without $tableId, passes.
                            if (filteredOut && collectionId != null && filter.getTableIds() != null && filter.getTableIds().size() > 0) {
                                boolean collectionFound = false;
                                for (String tmp : filter.getTableIds()) {
                                    if (collectionId.equals(tmp)) {
                                        collectionFound = true;
                                        break;
                                    }
                                }
                                if (!collectionFound) {
                                    filteredOut = false;
                                }
                            }
                            // A filter with no condition purges every document that passed the app
                            // and table gates.
                            if (filteredOut && filter.getCondition() != null) {
                                // The condition is split at each AND or OR standing between
                                // whitespace. Every piece is a single "path comparator operand"
                                // expression for matchesFilter.
                                Pattern pattern = Pattern.compile("(?<=\\s)(AND|OR)(?=\\s)");
                                // The pieces and the operator list line up: operator k joins piece
                                // k and piece k + 1, so n operators give n + 1 pieces. Pieces keep
                                // their surrounding spaces, which matchesFilter ignores.
                                String[] expressions = pattern.split(filter.getCondition());
                                ArrayList<String> operator = new ArrayList<>();
                                ArrayList<Boolean> filterMatches = new ArrayList<>();

                                Matcher matcher = pattern.matcher(filter.getCondition());
                                while (matcher.find()) {
                                    operator.add(matcher.group());
                                }

                                // Every piece is evaluated up front; the loop below only combines
                                // the stored results.
                                for (String expression : expressions) {
                                    filterMatches.add(matchesFilter(document, currentUserId, expression));
                                }
                                Boolean itVal = true;
                                int iterator = 0;
                                // Terms combine strictly left to right, with no precedence of AND
                                // over OR. Example: true OR false AND false is read as (true OR
                                // false) AND false, giving false.
                                for (Boolean tmp : filterMatches) {
                                    if (iterator == 0) {
                                        itVal = tmp;
                                    } else {
                                        // operator.get(iterator - 1) is the keyword between the
                                        // previous term and this one.
                                        if (operator.get(iterator - 1).equals("AND")) {
                                            itVal = (itVal && tmp);
                                        } else if (operator.get(iterator - 1).equals("OR")) {
                                            itVal = (itVal || tmp);
                                        }
                                        // Evaluation stops once the running value is false and no
                                        // later OR term could change the result. For example,
                                        // terms false, x, true joined by AND, OR give true.
                                        if (itVal == false && !operator.subList(iterator, operator.size()).contains("OR")) {
                                            break;
                                        }
                                    }
                                    iterator++;
                                }
                                // The combined value becomes the match result; with a single term
                                // it is that term's own result.
                                filteredOut = itVal;
                            }

                            if (filteredOut) {
                                document.getCollection().purge(document.getId());
                                Logger.log(Logger.LogCategory.DATABASE, TAG, "purgeFiltersExecution() FILTER: "
                                        + filter.getAppId() + " : " + filter.getTableIds() + " : " + filter.getCondition());
                                Logger.log(Logger.LogCategory.DATABASE, TAG, "purgeFiltersExecution() Document purged!: " + document.getId());
                                // Only the first matching filter purges and is logged; once the
                                // document is purged, later filters are not checked.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Purges the local records of tables whose replication type is TABLE,
     * except the tables listed in the common configuration.
     */
    private static void purgeNonReplicatedTables(Database database) {
        // Any failure while reading tables, settings or rows is printed and ends the purge,
        // leaving later tables untouched.
        try {
            ArrayList<String> tableIds = new ArrayList<>();
            // Tables come from the table accessor for this database's app and are limited to the
            // current user's company.
            List<Table> tables = StorageHandler.getInstance().createTableAccessor(DatabaseManager.getAppName(database)).getTablesByCompany(ObrolioLauncherApplication.getCurrentUser().getCompany());
            if (tables != null) {
                for (Table table : tables) {
                    // Only tables whose replication type is TABLE are candidates; a null type is
                    // skipped.
                    if (table.getReplicationType() != null && table.getReplicationType().equals(TableReplicationType.TABLE)) {
                        // shouldPurgeTable reads common.xml again for each candidate table.
                        if (shouldPurgeTable(table.getName())) {
                            tableIds.add(table.getId());
                        }
                    }
                }
                ArrayList<String> formIds = new ArrayList<>();
                for (String tableId : tableIds) {
                    formIds.add(tableId);
                    // Each row's _id text is used as the document id in this database; rows whose
                    // document is already absent are skipped.
                    for (DtRow row : StorageHandler.getInstance().createFileStorage(DatabaseManager.getAppName(database)).getRowsByTableId(tableId).getRows()) {
                        String tableRowId = row.get("_id").getValue(DtText.class).getText();
                        Document document = database.getDocument(tableRowId);
                        if (document != null) {
                            document.getCollection().purge(document.getId());
                            Logger.log(Logger.LogCategory.DATABASE, TAG, "purgeNonReplicatedTables() Document purged! " + document.getId());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Evaluates a single "field operator value" expression against the document.
     */
    private static boolean matchesFilter(Document document, String currentUserId, String filter) {
        // An expression is "path comparator operand", or "path timetoken", where the time token
        // stands alone; the field is taken from the path.
        String field = null;
        String comparator = null;
        String operand = null;

        // Tokens are runs of non-whitespace, so extra spaces around or between them are ignored,
        // and any token after the third is ignored.
        Pattern pattern = Pattern.compile("[^\\s]+");
        Matcher matcher = pattern.matcher(filter);
        while (matcher.find()) {
            if (field == null && !matcher.group().trim().equals("")) {
                // Only the second slash-separated segment is kept: "/timestamp" and
                // "row/timestamp" both give timestamp, while a token without a slash throws
                // ArrayIndexOutOfBoundsException.
                field = matcher.group().split("/")[1];
            } else if (comparator == null && !matcher.group().trim().equals("")) {
                comparator = matcher.group();
                // A time token in the comparator position is the two-token shorthand: "/timestamp
                // $DAYSINPAST_30" becomes timestamp < 00:00 UTC of the day 30 days ago, so the
                // term matches older values.
                if (comparator.startsWith("$DAYSINPAST") || comparator.startsWith("$WEEKSINPAST") || comparator.startsWith("$MONTHSINPAST")
                        || comparator.startsWith("$YEARSINPAST") || comparator.startsWith("$HALFYEARSINPAST")) {
                    operand = comparator;
                    comparator = "<";
                }
            } else if (operand == null && !matcher.group().trim().equals("")) {
                operand = matcher.group();
            }
        }
        
        Object val = document.getValue(field);
        if (val != null) {
            // Ordering comparisons convert both sides to double. The field must hold a number or
            // numeric text, and the operand goes through resolveTimeSpec, so it may be a time
            // token or an integer literal.
            if (comparator.equals("<") || comparator.equals("<=") || comparator.equals(">") || comparator.equals(">=")) {
                double d_val = Double.parseDouble(val.toString());
                double d_operand = resolveTimeSpec(operand);

                switch (comparator) {
                    case ">":
                        if (!(d_val > d_operand)) {
                            return false;
                        }
                        break;
                    case "<":
                        if (!(d_val < d_operand)) {
                            return false;
                        }
                        break;
                    case ">=":
                        if (!(d_val >= d_operand)) {
                            return false;
                        }
                        break;
                    case "<=":
                        if (!(d_val <= d_operand)) {
                            return false;
                        }
                        break;
                }

            } else if (comparator.equals("==")) {
                // $TRUE and $FALSE read the field's text as a boolean, so only "true" in any case
                // counts as true; $USERID compares the text with the current user id.
                if (operand.equals("$TRUE")) {
                    if (!Boolean.parseBoolean(val.toString())) {
                        return false;
                    }
                } else if (operand.equals("$FALSE")) {
                    if (Boolean.parseBoolean(val.toString())) {
                        return false;
                    }
                } else if (operand.equals("$USERID")) {
                    if (!val.toString().equals(currentUserId)) {
                        return false;
                    }
                } else if (val instanceof Double) {
                    // Double values compare by their string forms after the operand is parsed, so
                    // a stored 5.0 matches the operand "5" because both print as 5.0.
                    Double tmp = (Double) val;
                    Double tmp2 = Double.parseDouble(operand);
                    if (!tmp.toString().equals(tmp2.toString())) {
                        return false;
                    }
                } else {
                    // Every other value compares as text, so an integer field 5 matches "5" but
                    // not "5.0".
                    if (!val.toString().equals(operand)) {
                        return false;
                    }
                }
            } else if (comparator.equals("!=")) {
                // The != branch mirrors the == branch with every outcome inverted.
                if (operand.equals("$TRUE")) {
                    if (Boolean.parseBoolean(val.toString())) {
                        return false;
                    }
                } else if (operand.equals("$FALSE")) {
                    if (!Boolean.parseBoolean(val.toString())) {
                        return false;
                    }
                } else if (operand.equals("$USERID")) {
                    if (val.toString().equals(currentUserId)) {
                        return false;
                    }
                } else if (val instanceof Double) {
                    Double tmp = (Double) val;
                    Double tmp2 = Double.parseDouble(operand);
                    if (tmp.toString().equals(tmp2.toString())) {
                        return false;
                    }
                } else if (val.toString().equals(operand)) {
                    return false;
                }
            }
        } else {
            // When the field is missing or null, only the operand $NULL can match, and then with
            // every comparator except !=; a null operand here throws NullPointerException.
            if (operand.equals("$NULL")) {
                if (comparator.equals("!=")) {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Reaching this point means no check failed, so a non-null field with a comparator other
        // than the six handled ones also yields true.
        return true;
    }

    /**
     * Tables listed under disablePurgingNonReplicatedTables in common.xml are not purged.
     */
    private static boolean shouldPurgeTable(String tableName) {
        // The setting is read from common.xml on every call and split on commas without trimming,
        // so names must match exactly: in "a, b" the second entry is " b", which never matches a
        // table named b.
        String commonFile = AppStorage.INSTANCE.getFileLocator().readFile("common.xml");
        String disabledTables = ResourceParser.getValue(commonFile, "disablePurgingNonReplicatedTables");
        String[] tableNames = disabledTables.split(",");

        for (String name : tableNames) {
            if (tableName.equals(name)) {
                return false;
            }
        }
        return true;
    }

}
