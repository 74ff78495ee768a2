package app.query2;

import com.couchbase.lite.ArrayExpression;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Parameters;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

import app.replication.DatabaseManager;
import app.replication.ValueNormalizer;
import app.replication2.ReplicationSetup;
import logging.Logger;
import logging.Logger.LogCategory;
import app.common.PlatformProvider;
import storage.service.BaseEntryStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Couch DB implementation of entry store.
 */
public class EntryStore extends BaseEntryStore {

	private String databaseName;

	/** Log tag */
	private static final String LOG_TAG = "o5.d";

	/**
	 * Create a new EntryStore
	 * 
	 * @param dbName Name of the database to persist to.
	 */
	public EntryStore(String dbName) {
		super(PlatformProvider.LAUNCHER);
		this.databaseName = dbName;
	}

	/**
	 * helper method to correctly parse doubles to longs in entry documents
	 *
	 * Converts every Double that holds a whole number to a Long.
	 * @param list the list with the objects to convert
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List normalizeList(List list) {
		// Works in place and returns the same list. Each replacement is made at the same index, so
		// order and size are kept. Example: 100.0 becomes 100L, 100.5 stays a Double.
		for (int i = 0; i < list.size(); i++) {
			Object loopObject = list.get(i);
			if (loopObject instanceof Double) {
				Double d = (Double) loopObject;
				// The long is widened back to double for the comparison, so only whole values
				// pass.
				if (d == d.longValue()) {
					list.remove(i);
					list.add(i, d.longValue());
				}
			} else if (loopObject instanceof Map) {
				list.remove(i);
				list.add(i, normalizeMap((Map) loopObject));
			} else if (loopObject instanceof List) {
				list.remove(i);
				list.add(i, normalizeList((List) loopObject));
			}
		}
		return list;
	}

	/**
	 * helper method to correctly parse doubles to longs in entry documents
	 *
	 * @param map the map with the objects to convert
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map normalizeMap(Map map) {
		// Hack changes to make sure 100.0 ==> 100
		Map workMap = new HashMap<>();
		// Works on a copy, so the caller's map keeps its top-level values. Nested lists are still
		// changed in place by normalizeList.
		workMap.putAll(map);
		for (Object loopKey : workMap.keySet()) {
			Object loopObject = workMap.get(loopKey);
			if (loopObject instanceof Double) {
				Double d = (Double) loopObject;
				if (d == d.longValue()) {
					// Replacing the value of an existing key is not a structural change, so
					// iterating keySet stays valid.
					workMap.put(loopKey, d.longValue());
				}
			} else if (loopObject instanceof List) {
				workMap.put(loopKey, normalizeList((List) loopObject));
			} else if (loopObject instanceof Map) {
				workMap.put(loopKey, normalizeMap((Map) loopObject));
			}
		}
		return workMap;
	}

	/**
	 * Find a document based on its id, in the app databases first, then in the system database.
	 * 
	 * @param currentId Document id
	 * @return Found document (or null)
	 */
	private Document findDocument(String currentId) {
		Database db = null;
		Document doc = null;

		// App databases are searched first, in unspecified HashSet order, and the first hit wins.
		// The fallback is "system", not databaseName.
		HashSet<String> ids = ReplicationSetup.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
		for(String key : ids) {
			db = DatabaseManager.getInstance().getDatabase(key);
			if (doc != null) {
				break;
			}
			doc = db.getDocument(currentId);
		}
		if (doc == null) {
			db = DatabaseManager.getInstance().getDatabase("system");
			if (doc == null) {
				doc = db.getDocument(currentId);
			}
		}
		return doc;

	}

	/**
	 * Loads the entries with the given ids.
	 * 
	 * @param entryDefinitions Collection of entry ids
	 * @return List of entries (entry = map)
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List loadEntries(Collection entryDefinitions) {
		Document document;
		List outputEntries = new ArrayList();
		// Returns an immutable empty list for empty input.
		if (entryDefinitions.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		Iterator it = entryDefinitions.iterator();
		String loopEntryId;
		while (it.hasNext()) {
			loopEntryId = (String) it.next();
			// Null ids are skipped, so the result can be shorter than the input.
			if (loopEntryId == null) {
				continue;
			}
			// Ids that are not found in any database are skipped as well.
			document = findDocument(loopEntryId);
			if (document == null) {
				Logger.log(LogCategory.DATABASE, LOG_TAG, "loadEntries(): Unable to find entry for " + loopEntryId);
				continue;
			}
			HashMap data = new HashMap(document.toMap());
			outputEntries.add(data);
		}
		// Each entry map is replaced by a normalized copy.
		return normalizeList(outputEntries);
	}

	/**
	 * Gets a entry from a given table by id. Includes data and other row columns.
	 * 
	 * @param entryId Entry id
	 * @return Entry row
	 */
	@Override
	public Map getEntryById(String entryId) {
		// Reads only this store's database and returns null when the entry is missing.
		Database couchDb = DatabaseManager.getInstance().getDatabase(databaseName);
		return getEntryMap(couchDb, entryId);
	}

	/**
	 * Gets the ids of all entries that contain a reference to the given entry.
	 */
	@Override
	public Set getReferredToIds(String entryId) {
		HashSet<String> outGoingReferences = new HashSet<>();
		Database database = DatabaseManager.getInstance().getDatabase(databaseName);
		Document doc = database.getDocument(entryId);

		// Selects the ids of documents whose $references array holds an element whose id equals
		// the given entry's id.
		Query query = QueryBuilder.select(SelectResult.expression(Meta.id))
				.from(DataSource.database(database))
				.where(ArrayExpression.any(ArrayExpression.variable("ref"))
						.in(Expression.property("$references"))
						.satisfies(ArrayExpression.variable("ref.id").equalTo(Expression.parameter("refId"))));
		Parameters parameters = new Parameters();
		// The entry must exist in databaseName, because its id is read from the loaded document.
		parameters.setString("refId", doc.getId());
		query.setParameters(parameters);

		try {
			for (Result result : query.execute()) {
				outGoingReferences.add(result.getString(0));
			}
		} catch (CouchbaseLiteException e) {
			// Query failures propagate unchecked.
			throw new RuntimeException(e);
		}
		return outGoingReferences;
	}

	/**
	 * Saves entries. Creates or updates the given entries.
	 * 
	 * @param entries List with entry maps
	 * @param isNew Do the given entries contain new entries?
	 * @return List of failed ids when saving
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected List persistEntries(List entries, boolean isNew) {
		MutableDocument commitDocument;
		List failedEntryIds = new ArrayList<String>();
		for (Map entryMap : (List<Map>) entries) {
			commitDocument = new MutableDocument();
			try {
				// A new MutableDocument gets a generated id, so a new entry is never matched to an
				// existing document.
				if (isNew) {
					// Parse data from list in map to the real values
					commitDocument.setData(ValueNormalizer.normalizeMap(entryMap));
					DatabaseManager.getInstance().getDatabase(databaseName).save(commitDocument);
					Logger.log(LogCategory.DATABASE, LOG_TAG, "Creating entry: " + commitDocument.getId());
				} else {
					// This RuntimeException is not caught below; it stops the loop and the
					// remaining entries are not saved.
					if (entryMap.get("_id") == null) {
						throw new RuntimeException("Document that is being updated needs to have id");
					}
					// _rev is removed so setData does not store it as a property. This also
					// changes the caller's map.
					if (entryMap.get("_rev") != null) {
						entryMap.remove("_rev");
					}
					Logger.log(LogCategory.DATABASE, LOG_TAG, "Updating entry: " + entryMap.get("_id"));
					// The document must already exist in databaseName.
					commitDocument = DatabaseManager.getInstance().getDatabase(databaseName).getDocument(entryMap.get("_id").toString()).toMutable();
					commitDocument.setData(ValueNormalizer.normalizeMap(entryMap));
					DatabaseManager.getInstance().getDatabase(databaseName).save(commitDocument);
				}

				
			} catch (CouchbaseLiteException e) {
				// New documents already carry a generated id, so failed creations are reported
				// too.
				if (commitDocument != null && commitDocument.getId() != null) {
					failedEntryIds.add(commitDocument.getId());
				}
				e.printStackTrace();
				// Log
				Logger.log(LogCategory.DATABASE, LOG_TAG, "Save/update entry failed: " + entryMap);
			}
		}
		return failedEntryIds;
	}

	/**
	 * Get an entry from a given database by id. Includes data and other row columns.
	 * 
	 * @param repDatabase Database to read from
	 * @param entryId Entry id
	 * @return Entry row
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map getEntryMap(Database repDatabase, String entryId) {
		Document doc = repDatabase.getDocument(entryId);
		if (doc != null) {
			Map entryMap = doc.toMap();
			// toMap holds only properties, so the document id is added as _id.
			entryMap.put("_id", doc.getId());
			// Returns a normalized copy with whole-number Doubles converted to Longs.
			return normalizeMap(entryMap);
		} else {
			Logger.log(LogCategory.DATABASE, LOG_TAG, "getEntryById(): Unable to find entry for " + entryId);
		}
		return null;
	}

}
