/*
 * Stores modification requests as Couchbase Lite documents in a named database, and applies each
 * create, update or delete request to its target entry document as soon as the request is saved.
 * Every created request gets an ordering number, processedRequests, mostly taken from a counter
 * kept in preferences. That counter is seeded from the server clock by syncServerTime, or on first
 * use from the local clock or the newest document timestamp, and is then incremented per request
 * under a lock on the class object. Update requests also carry the earlier requests found for the
 * same entry. Most errors are printed and swallowed, so callers get null, a partial list or no
 * effect instead of an exception.
 */
package app.query2;

import com.couchbase.lite.Collection;
import com.couchbase.lite.ConcurrencyControl;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.From;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.SelectResult;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.obrolio.ObrolioLauncherApplication;

import app.actions.DeviceSerial;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DateFormatter;
import app.diagnostics.PrefsHelper;
import app.replication.DatabaseManager;
import app.replication.ValueNormalizer;
import logging.Logger;
import api.ApiPaths;
import storage.service.ModificationRequestStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class CouchbaseRequestDao implements ModificationRequestStore {
    private static final String logTag = "o5.i";
    /**
     * Looked up through DatabaseManager on every call, and also written as "$appId" into the
     * content of create and update requests.
     */
    String databaseName;

    public CouchbaseRequestDao(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Assigns the request's ordering number. Whenever the preferences counter yields a positive
     * value, that value is used for any request type and the method returns. The fallbacks below
     * run only when it is not positive, and only for update requests; other request types then
     * keep the value they already had.
     */
    private void applyProcessedRequests(ModificationRequest modificationRequest) {
        long processedRequestValue = nextProcessedValue();
        if (processedRequestValue > 0) {
            modificationRequest.setProcessedRequests(processedRequestValue);
            return;
        }
        if (modificationRequest instanceof UpdateEntryRequest) {
            UpdateEntryRequest updateEntryRequest = ((UpdateEntryRequest) modificationRequest);
            String docId = updateEntryRequest.getDocId();
            //Try to get processedRequest value from changed documents
            if (updateEntryRequest.getPreviousRequests() != null && updateEntryRequest.getPreviousRequests().size() > 0) {
                // With previous requests, the number is one above the largest of theirs, e.g.
                // previous values 100 and 105 give 106.
                long maxPrevious = maxPreviousProcessed(modificationRequest);
                modificationRequest.setProcessedRequests(maxPrevious + 1);
            } else {
                // Without previous requests, the number comes from the entry document's
                // "$processedRequests" map, keyed by this device's serial. The stored number may
                // be read as a Double or as a long; either way it is truncated to long and
                // increased by one.
                final com.couchbase.lite.Database database = DatabaseManager.getInstance().getDatabase(databaseName);
                final com.couchbase.lite.Document document = database.getDocument(docId);
                if (document != null && document.toMap() != null) {
                    Map processedReqs = (Map) document.toMap().get("$processedRequests");
                    if (processedReqs != null) {
                        Object processedReqLng = processedReqs.get(DeviceSerial.getSerial());
                        if (processedReqLng != null) {
                            long processedReq = 0;
                            if (processedReqLng instanceof Double) {
                                processedReq = ((Double) processedReqLng).longValue();
                            } else processedReq = ((long) processedReqLng);
                            modificationRequest.setProcessedRequests(processedReq + 1);
                        }
                    }
                }
            }
            // A value still at 0 means neither source gave one. Previous values greater than the
            // current time in milliseconds are treated as clock-based and the largest of them plus
            // one is used; otherwise the current time is used. Example: now 1000 with previous
            // 1200 and 900 gives 1201, and previous 900 and 950 give 1000.
            if (modificationRequest.getProcessedRequests() == 0) {
                if (updateEntryRequest.getPreviousRequests() != null && updateEntryRequest.getPreviousRequests().size() > 0) {
                    long currentTime = (new Date()).getTime();
                    long maxPrevious = 0;
                    for (ModificationRequest previousReauest : updateEntryRequest.getPreviousRequests()) {
                        if (previousReauest.getProcessedRequests() > currentTime) {
                            if (previousReauest.getProcessedRequests() > maxPrevious) {
                                maxPrevious = previousReauest.getProcessedRequests();
                            }
                        }
                    }
                    if (maxPrevious == 0) {
                        modificationRequest.setProcessedRequests(currentTime);
                    } else {
                        modificationRequest.setProcessedRequests(maxPrevious + 1);
                    }
                } else {
                    modificationRequest.setProcessedRequests((new Date()).getTime());
                }
            }
        }
    }

    /**
     * Returns the largest processedRequests among the update's previous requests, or 0 if none is
     * positive. The request must be an UpdateEntryRequest with a non-null list, which the caller
     * checks before calling.
     */
    private long maxPreviousProcessed(ModificationRequest modificationRequest) {
        long maxPrevious = 0;
        for (ModificationRequest previousReauest : ((UpdateEntryRequest) modificationRequest).getPreviousRequests()) {
            if (previousReauest.getProcessedRequests() > maxPrevious) {
                maxPrevious = previousReauest.getProcessedRequests();
            }
        }
        return maxPrevious;
    }

    /**
     * Hands out the next ordering number under the class lock, which syncServerTime also takes
     * before writing, so two callers cannot read the same counter and the server seed cannot
     * replace a counter set here. When no counter exists yet, it is seeded and the seed itself is
     * returned without incrementing; the next call then returns seed plus one.
     */
    private long nextProcessedValue() {
        synchronized (CouchbaseRequestDao.class) {
            long stored = takeStoredCounter();
            if (stored == 0) {
                if (!ConnectivityUtil.isNetworkAvailable()) {
                    // Offline, the seed is the local time in milliseconds plus one, e.g. 1700
                    // gives 1701.
                    long value = (new Date()).getTime() + 1;
                    PrefsHelper.putDefaultLong("processedRequestValue", value);
                    Logger.log(Logger.LogCategory.INFO, logTag, "processedRequestValue from local time: " + value);
                    return value;
                } else {
                    // Online, the seed is one above the newest document timestamp; an empty
                    // database or a failed scan gives 0, so the seed is then 1.
                    long value = queryMaxTimestamp(databaseName) + 1;
                    PrefsHelper.putDefaultLong("processedRequestValue", value);
                    Logger.log(Logger.LogCategory.INFO, logTag, "processedRequestValue from local database: " + value);
                    return value;
                }
            }
            return stored;
        }
    }

    // Increments the stored counter and returns it; 0 when no counter is stored yet
    private static long takeStoredCounter() {
        // The counter is read, written as value plus one and read back, e.g. a stored 500 is
        // written as 501 and 501 is returned. This is only atomic because the single caller holds
        // the class lock.
        if (0L != PrefsHelper.getDefaultLong("processedRequestValue", 0L)) {
            long value = PrefsHelper.getDefaultLong("processedRequestValue", 0L);
            PrefsHelper.putDefaultLong("processedRequestValue", value + 1);
            return PrefsHelper.getDefaultLong("processedRequestValue", 0L);
        }
        return 0;
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Scans every document in the database with a select-all query and returns the largest
     * "timestamp" value found, skipping rows without one. A query failure leaves the list null and
     * returns 0. A timestamp that does not parse as a long stops the scan and returns the maximum
     * found up to that row.
     */
    private static long queryMaxTimestamp(String databaseName) {
        long timeResult = 0;
        try {
            From selector = QueryBuilder.select(SelectResult.all()).from(DataSource.database(DatabaseManager.getInstance().getDatabase(databaseName)));
            List allDocuments = null;
            try {
                allDocuments = CouchbaseRowQuery.executeQuery(selector);
            } catch (CouchbaseLiteException e) {
                Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: " + e.getMessage());
                e.printStackTrace();
            }
            try {
                if (allDocuments == null || allDocuments.size() == 0) {
                    Logger.log(Logger.LogCategory.ACTION, logTag, "No tables found");
                } else {
                    for (Object objectParam : allDocuments) {

                        Map map = (Map) objectParam;
                        if (map == null) continue;
                        String key_1 = "timestamp";
                        Object timestamp = map.get(key_1);
                        if (timestamp != null) {
                            long timeVal = Long.parseLong(timestamp.toString());
                            if (timeVal > timeResult) timeResult = timeVal;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timeResult;
    }

    /**
     * Fetches the server's current time on a new background thread and seeds the counter with it,
     * but only if no counter exists. That check is made once before the request and again under
     * the class lock before the write, so a seed written meanwhile by nextProcessedValue is kept.
     * The response body must be a plain decimal number; anything else, like any network error, is
     * printed and ignored.
     */
    public static void syncServerTime() {
        Thread tt = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;

                try {
                    if (0L != PrefsHelper.getDefaultLong("processedRequestValue", 0L)) {
                        return; //Already set
                    }
                    StringBuilder response = new StringBuilder();
                    URL urlObject = new URL(ApiPaths.resolve("api/general/now"));
                    // A resolved URL that is not HTTPS makes this cast throw, which the outer
                    // handler catches like any other failure.
                    con = (HttpsURLConnection) urlObject.openConnection();
                    con.setRequestMethod("GET");
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    try {
                        long timeVal = Long.parseLong(response.toString());
                        synchronized (CouchbaseRequestDao.class) {
                            if (0L == PrefsHelper.getDefaultLong("processedRequestValue", 0L)) {
                                PrefsHelper.putDefaultLong("processedRequestValue", timeVal);
                                Logger.log(Logger.LogCategory.INFO, getLogTag(), "processedRequestValue from api/general/now: " + timeVal);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The connection is released on every path, including the early return and
                    // parse failures.
                    if (con != null)
                        con.disconnect();
                }
            }
        });
        tt.start();
    }

    @Override
    public ModificationRequest getModificationRequest(String idRequest) {
        try {
            Document requestDoc = DatabaseManager.getInstance().getDatabase(databaseName).getDefaultCollection().getDocument(idRequest);
            ModificationRequest request = null;
            if (requestDoc != null) {
                request = ObrolioLauncherApplication.objectMapper.convertValue(requestDoc.toMap(), ModificationRequest.class);
                request.setId(idRequest);
            }
            return request;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List findModificationRequests(String entityId) {
        List requestlList = new ArrayList();

        try {

            Query query = QueryBuilder.select(SelectResult.all())

                    .from(DataSource.collection(DatabaseManager.getInstance().getDatabase(databaseName).getDefaultCollection()))

                    .where(Expression.property("$type").equalTo(Expression.string("request"))
                            .and(Expression.property("docId").equalTo(Expression.string(entityId)))
                    );

            List<Map<String, Object>> allDocuments = CouchbaseRowQuery.executeQuery(query);

            for (Map objectParam : allDocuments) {
                String mapJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(objectParam);
                ModificationRequest request = ObrolioLauncherApplication.objectMapper.readValue(mapJson, ModificationRequest.class);
                if (request != null) {
                    if (request instanceof UpdateEntryRequest) {
                        ((UpdateEntryRequest) request).setPreviousRequests(null);
                    }
                    requestlList.add(request);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestlList;
    }

    @Override
    public void saveModificationRequest(ModificationRequest request) {
        try {
            final Database db = DatabaseManager.getInstance().getDatabase(databaseName);
            MutableDocument mutableDocument;
            mutableDocument = db.getDefaultCollection().getDocument(request.getId()).toMutable();
            Object attachmentObject = mutableDocument.getValue("_attachments");
            Map<String, Object> map = ObrolioLauncherApplication.objectMapper.convertValue(request, Map.class);
            // Attachment keys from the serialised object are dropped so they cannot replace the
            // stored value restored below.
            map.remove("attachments");
            map.remove("_attachments");
            map = ValueNormalizer.normalizeMap(map);
            mutableDocument.setData(map);
            mutableDocument.remove("_id");
            if (attachmentObject != null)
                mutableDocument.setValue("_attachments", attachmentObject);
            // With LAST_WRITE_WINS, a concurrent change to the same document is overwritten
            // instead of being reported as a conflict.
            db.getDefaultCollection().save(mutableDocument, ConcurrencyControl.LAST_WRITE_WINS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void createModificationRequest(ModificationRequest request) {
        try {

            if (request instanceof UpdateEntryRequest) {
                UpdateEntryRequest updateEntryRequest = (UpdateEntryRequest) request;
                // Earlier requests for the same entry are attached only when the caller supplied
                // none.
                if (updateEntryRequest.getPreviousRequests() == null || updateEntryRequest.getPreviousRequests().size() == 0) {
                    List<ModificationRequest> unsentReqs = findModificationRequests(updateEntryRequest.getDocId());
                    if (unsentReqs.size() > 0) {
                        updateEntryRequest.setPreviousRequests(unsentReqs);
                    }
                }
            }

            applyProcessedRequests(request);

            if (request instanceof CreateEntryRequest)
                ((CreateEntryRequest) request).getContent().put("$appId", this.databaseName);
            else if (request instanceof UpdateEntryRequest)
                ((UpdateEntryRequest) request).getContent().put("$appId", this.databaseName);
            MutableDocument document = new MutableDocument();
            Map<String, Object> map = ObrolioLauncherApplication.objectMapper.convertValue(request, Map.class);
            // The content map is put in directly, replacing whatever the mapper produced for that
            // key.
            if (request instanceof CreateEntryRequest) {
                final CreateEntryRequest createRequest = ((CreateEntryRequest) request);
                map.put("content", createRequest.getContent());
            } else if (request instanceof UpdateEntryRequest) {
                final UpdateEntryRequest updateRequest = ((UpdateEntryRequest) request);
                map.put("content", updateRequest.getContent());
            }

            Logger.log(Logger.LogCategory.INFO, logTag, "request type: " + request.getSubType());

            // The id logged here is the one generated for the new MutableDocument, and it later
            // becomes the request's id.
            Logger.log(Logger.LogCategory.INFO, logTag, "request Id: " + document.getId());
            if (request instanceof UpdateEntryRequest) {
                final UpdateEntryRequest updateRequest = ((UpdateEntryRequest) request);
                Logger.log(Logger.LogCategory.INFO, logTag, "request docId: " + updateRequest.getDocId());
                if (Logger.isLoggable(Logger.LogCategory.INFO))
                    Logger.log(Logger.LogCategory.INFO, logTag, "request content: " + updateRequest.getContent().toString());

                if (updateRequest.getPreviousRequests() != null && updateRequest.getPreviousRequests().size() > 0) {
                    Logger.log(Logger.LogCategory.INFO, logTag, "*******");
                    for (ModificationRequest previousRequest : updateRequest.getPreviousRequests()) {
                        Logger.log(Logger.LogCategory.INFO, logTag, "previous request ID: " + previousRequest.getId() + " previous request processedRequests: " + previousRequest.getProcessedRequests() + " , (" + DateFormatter.format(previousRequest.getProcessedRequests(), "dd.MM.yyyy hh:mm:ss:SS", null, null) + ")");
                    }
                    Logger.log(Logger.LogCategory.INFO, logTag, "*******");
                }

            }
            if (request instanceof CreateEntryRequest) {
                final CreateEntryRequest createRequest = ((CreateEntryRequest) request);
                if (Logger.isLoggable(Logger.LogCategory.INFO))
                    Logger.log(Logger.LogCategory.INFO, logTag, "request content: " + createRequest.getContent().toString());
            }

            Logger.log(Logger.LogCategory.INFO, logTag, "request processedRequests: " + request.getProcessedRequests() + " , (" + DateFormatter.format(request.getProcessedRequests(), "dd.MM.yyyy hh:mm:ss:SS", null, null) + ")");

            Logger.log(Logger.LogCategory.INFO, logTag, "-----------------------------------------------");

            // A created entry's id is "e" followed by the request document's id, e.g. request
            // "abc" creates entry "eabc".
            if (request instanceof CreateEntryRequest) {

                map.put("docId", "e" + document.getId());

            }
            // The serialised "_id" and "_rev" are stored as "$id" and "$rev" instead.
            if (map.containsKey("_id")) {
                map.put("$id", map.get("_id"));
                map.remove("_id");
            }
            if (map.containsKey("_rev")) {
                map.put("$rev", map.get("_rev"));
                map.remove("_rev");
            }
            document.setData(ValueNormalizer.normalizeMap(map));
            // Id and revision are set on the request object before the save, so callers can read
            // them right after this call, as CommandRequestService does to store the attachment.
            request.setId(document.getId());
            request.setRevision(document.getRevisionID());
            if (Logger.isLoggable(Logger.LogCategory.DATABASE))
                Logger.log(Logger.LogCategory.DATABASE, logTag, "REQUEST: " + document.toString());
            final Database db = DatabaseManager.getInstance().getDatabase(databaseName);
            final Collection dbCollection = db.getDefaultCollection();
            dbCollection.save(document, ConcurrencyControl.LAST_WRITE_WINS);

            // The new entry document holds a normalised copy of the content, including "$appId".
            if (request instanceof CreateEntryRequest) {
                String createdDocId = "e" + document.getId();
                Map<String, Object> createContent = ((CreateEntryRequest) request).getContent();
                Map<String, Object> mapArr = new HashMap(createContent);
                mapArr = (Map<String, Object>) ValueNormalizer.normalizeMap(mapArr);
                MutableDocument mutableCreateDocument = new MutableDocument(createdDocId, mapArr);
                db.getDefaultCollection().save(mutableCreateDocument, ConcurrencyControl.LAST_WRITE_WINS);
                if (Logger.isLoggable(Logger.LogCategory.DATABASE))
                    Logger.log(Logger.LogCategory.DATABASE, logTag, "Document created by CreateEntryRequest: " + createdDocId + " - " + mutableCreateDocument.toMap());
            } else if (request instanceof UpdateEntryRequest) {
                final String updatedDocid = ((UpdateEntryRequest) request).getDocId();
                Map<String, Object> updateContent = ((UpdateEntryRequest) request).getContent();
                // Updates merge: the old fields come first, the new content replaces matching
                // keys, and keys the content omits are kept. Example: old {a:1, b:2} with content
                // {b:3} gives {a:1, b:3, $id:<entry id>}.
                Map<String, Object> mapArr = new HashMap(updateContent);

                mapArr.put("$id", updatedDocid);
                Document updateDocument = db.getDefaultCollection().getDocument(updatedDocid);
                // A missing entry is only logged; the request document is already saved and the
                // method returns.
                if (updateDocument == null) {
                    Logger.log(Logger.LogCategory.DATABASE, logTag, "Document updated by UpdateEntryRequest: " + updatedDocid + " - NO DOCUMENT!");
                    return;
                }
                Map<String, Object> oldMapArr = updateDocument.toMap();
                // When the target is itself a stored create request, marked by requestType
                // "createEntry", the merge works on its "content" map instead.
                if (oldMapArr.get("requestType") != null && oldMapArr.get("requestType").equals("createEntry"))
                    oldMapArr = (Map<String, Object>) updateDocument.toMap().get("content");

                Map<String, Object> newArr = new HashMap<>();
                for (String oldKey : oldMapArr.keySet()) {
                    if (oldMapArr.containsKey(oldKey)) {
                        newArr.put(oldKey, oldMapArr.get(oldKey));
                    }
                }
                for (String newKey : mapArr.keySet()) {
                    if (mapArr.containsKey(newKey)) {
                        newArr.put(newKey, mapArr.get(newKey));
                    }
                }
                // "_rev" is dropped, and a leftover "_id" replaces the "$id" set above.
                if (newArr.get("_rev") != null) {
                    newArr.remove("_rev");
                }
                if (newArr.containsKey("_id")) {
                    newArr.put("$id", newArr.get("_id"));
                    newArr.remove("_id");
                }

                // The entry is fetched again just before the write; if it is gone by then, the
                // method returns without applying the merge.
                Document updateDocument1 = db.getDefaultCollection().getDocument(updatedDocid);
                if (updateDocument1 == null) {
                    Logger.log(Logger.LogCategory.DATABASE, logTag, "Document updated by UpdateEntryRequest: " + updatedDocid + " - NO DOCUMENT!");
                    return;
                }
                MutableDocument mutableUpdateDocument = updateDocument1.toMutable();
                newArr = (Map<String, Object>) ValueNormalizer.normalizeMap(newArr);
                mutableUpdateDocument.setData(newArr);
                db.getDefaultCollection().save(mutableUpdateDocument, ConcurrencyControl.LAST_WRITE_WINS);
                if (Logger.isLoggable(Logger.LogCategory.DATABASE))
                    Logger.log(Logger.LogCategory.DATABASE, logTag, "Document updated by UpdateEntryRequest: " + updatedDocid + " - " + mutableUpdateDocument.toMap());
            } else if (request instanceof DeleteEntryRequest) {
                // Deletes purge the entry document from the local collection; an entry that does
                // not exist is only logged.
                final String deletedDocid = ((DeleteEntryRequest) request).getDocId();
                Document deleteDocument = db.getDefaultCollection().getDocument(deletedDocid);
                if (deleteDocument != null) {
                    deleteDocument.getCollection().purge(deletedDocid);
                }
                Logger.log(Logger.LogCategory.DATABASE, logTag, "Document purged by DeleteEntryRequest: " + deletedDocid);
            }


        } catch (Exception ex) {
            // Any failure is printed and swallowed, so the request document may be saved while its
            // change to the entry is not applied.
            ex.printStackTrace();
        }
    }


}
