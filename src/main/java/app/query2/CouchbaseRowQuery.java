/*
 * Reads rows of application tables from a Couchbase Lite database and turns them into typed
 * DtRows, DtRow and GnValue objects. The public RowQuery methods resolve a Table, and most then
 * call queryRows. queryRows either fetches documents directly by id, or turns key/value lists into
 * FilterCriterion objects through buildCriteria and then into expressions through
 * criterionExpression. It chains them as select, from, where, orderBy and limit, and runs the last
 * stage built. executeQuery flattens each result map. convertQueryResults applies COUNT and TOP in
 * memory, and toRows and buildRow map each stored property through column metadata to a typed
 * value made by toGnValue. The instance state is only the app id and the table lookup built from
 * it, and both stay fixed after construction.
 */
package app.query2;

import android.widget.Toast;

import com.couchbase.lite.ArrayExpression;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.From;
import com.couchbase.lite.Function;
import com.couchbase.lite.Limit;
import com.couchbase.lite.Meta;
import com.couchbase.lite.OrderBy;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.Select;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.VariableExpression;
import com.couchbase.lite.Where;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ObjectListConverter;
import com.obrolio.storage.QueryViewsLoader;
import com.obrolio.storage.StorageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.DocumentFields;
import app.diagnostics.NumberUtils;
import logging.Logger;
import app.query.RowQuery;
import app.core.TableRegistry;
import app.replication.DatabaseManager;
import app.resources.ResourceManager;
import ui.DialogHelper;

/**
 * Serves one application: queries use the database DatabaseManager returns for appId, unless a
 * named query schema names another app id.
 */
public class CouchbaseRowQuery implements RowQuery {

	/**
	 * Shared log tag for every log line of this class, including those written by the static
	 * helpers such as executeQuery.
	 */
	private static String logTag = "o5.h";
	/**
	 * Fixed at construction; selects the database for queries and the tables known to tableLookup.
	 */
	private String appId;
	/**
	 * Resolves table names and ids to Table metadata (columns, id) for this app; queryRows,
	 * findRowsByTableName, getRowsByTableName and getRowById use it.
	 */
	private TableRegistry tableLookup;
	
	public CouchbaseRowQuery (String appId) {
		this.appId = appId;
		// Built once per instance from the same appId, so it stays consistent with the database
		// the queries run against.
		tableLookup = new TableRepository(appId);
	}
	
	
	// ------------------------------------------------- queries --------

	private Query pickQuery(From queryFrom, Where queryWhere, OrderBy queryOrderBy, Limit queryLimit) {
		// Returns the latest stage of the builder chain, because each later stage wraps the
		// earlier ones and running it runs the whole query. For example, with a where and a limit
		// built and no orderBy, the limit is returned; running the where instead would drop the
		// limit.
		Query query = null;
		if (queryLimit != null) {
			query = queryLimit;
		} else if (queryOrderBy != null) {
			query = queryOrderBy;
		} else if (queryWhere != null) {
			query = queryWhere;
		} else {
			query = queryFrom;
		}
		return query;
	}

	/**
	 * Inner Query
	 */
	private DtRows queryByTable(String tableName, Table table) {
		// An unknown table is logged and yields null rather than a query over all documents.
		if (table == null) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "queryRowsByTableName, "
					+ "no table found: " + tableName);
			return null;
		}
			
		// Selects the document id (result key "id") plus all properties, which Couchbase returns
		// nested under a collection key that executeQuery then flattens into the row.
		Query query = QueryBuilder.select(SelectResult.expression(Meta.id), 
										SelectResult.all())
				.from(DataSource.database(DatabaseManager.getInstance().getDatabase(appId)))
				.where(Expression.property(DocumentFields.TABLE_ID)
						.equalTo(Expression.string(table.getId())));

		// Starts as an empty list, so a failed execute still converts to an empty DtRows instead
		// of null.
		List<Map<String, Object>> result = new ArrayList<>();
		try {
			result = CouchbaseRowQuery.executeQuery(query);
		} catch (CouchbaseLiteException e) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
					+ e.getMessage());
			e.printStackTrace();
		}

		// REGULAR leaves the rows unchanged; the table name stands in as the query name only for
		// the empty-result log line.
		return convertQueryResults(tableName, table, QueryType.REGULAR, result);
	}

	/**
	 * Query rows by keys and values, optionally sorted, ranged and limited
	 */
	private DtRows queryRows(String queryName, String tableName, List<String> queryFields,
                             List<GnValue> queryValues, List rangeValues, QueryType queryType, int limit,
			int from, String splitKeyValues, String[] selectedColumns2) {
		
		// Start time of the whole call; the following log line therefore prints a duration of
		// about zero, and the END log measures from here.
		long elapsedTime = System.currentTimeMillis();
		Logger.log(Logger.LogCategory.SPEED, logTag, "queryRows START: "+((System.currentTimeMillis() - elapsedTime)/(double) 1000));
		
		// The table must exist and the current user must have READ access on it; either failure
		// shows a short toast and returns null before any query runs.
		Table table = tableLookup.getTableByName(tableName);
		if (table == null) {
			Logger.log(Logger.LogCategory.ACTION, logTag, "No table found by name: " + tableName);
			DialogHelper.showMessage(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorNoTable"), Toast.LENGTH_SHORT);
			return null;
		}
		
		if (!ObrolioLauncherApplication.getCurrentUser().hasAccessToTable(Action.READ, table)) {
			Logger.log(Logger.LogCategory.ACTION, logTag, "No read rights for current user on table: " + table.getName());
			DialogHelper.showMessage(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxErrorNoRights"), Toast.LENGTH_SHORT);
			return null;
		}

		// For the four sort types the last element of queryValues never becomes a filter; the sort
		// property comes from the last schema key instead. The removal mutates the caller's list,
		// and an empty list throws here.
		if (queryType == QueryType.SORTREVERSE || //handle list of values
				queryType == QueryType.SORTREVERSETOP||
				queryType == QueryType.SORT || queryType == QueryType.SORTTOP) {
			queryValues.remove(queryValues.size() - 1);
		}

		// A named query must exist in the loaded query views, otherwise the call aborts with null;
		// without a name, an ad hoc schema is built whose keys are queryFields.
		QuerySchema querySchema = null;
		if (queryName != null) {
			querySchema = QueryViewsLoader.loadQueryViews().get(queryName);
			if (querySchema == null) {
				Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Query not defined in queries.xml, aborting. : " + queryName);
				return null;
			}
		} else {
			querySchema = new QuerySchema();
			querySchema.setKeys(queryFields);
		}

		// A schema app id redirects the query to another app's database, while the table id filter
		// and the access check still come from this instance's table lookup.
		Database queryDatabase = querySchema.getAppId() != null ?
				DatabaseManager.getInstance().getDatabase(querySchema.getAppId()) :
				DatabaseManager.getInstance().getDatabase(this.appId);
		
		List<Map<String, Object>> result = new ArrayList<>();
		
		// Fast path: when the only key is "_id", rows are fetched by document id from the default
		// collection instead of through a query.
		if (querySchema.getKeys() != null && querySchema.getKeys().size() == 1
				&& querySchema.getKeys().get(0).equals("_id")) {
			try {
				// A null first value leaves result empty, so the conversion yields an empty
				// DtRows.
				if (queryValues.get(0) != null) {
					// An assignment holds several ids; each item's "id" is fetched, and ids with
					// no stored document are skipped silently.
					if (queryValues.get(0).getDataType() == DataType.ASSIGNMENT) {
						DtAssignment assignment = queryValues.get(0).getValue(DtAssignment.class);
						for (DtAssignmentItem item : assignment.getAssignmentList()) {
							String docId = item.get("id").toString();
							
							Document document = null;
							document = queryDatabase.getDefaultCollection().getDocument(docId);
							if (document != null) {
								result.add(CouchbaseRowQuery.documentToMap(document, docId));
							}
						}
					} else {
						// A TEXT value is the id itself, and a POINTER value supplies its id's
						// text; any other type leaves document null.
						Document document = null;
						switch (queryValues.get(0).getDataType()) {
							case TEXT: {
								DtText text = queryValues.get(0).getValue(DtText.class);
								document = queryDatabase.getDefaultCollection().getDocument(text.getText());
								break;
							}
							case POINTER: {
								DtPointer pointer = queryValues.get(0).getValue(DtPointer.class);
								document = queryDatabase.getDefaultCollection().getDocument(pointer.getId().getText());
								break;
							}
						}
						
						// A null document makes documentToMap throw, and the catch below swallows
						// that, so this lookup adds no row.
						Map<String, Object> map = CouchbaseRowQuery.documentToMap(document, null);
						// When the stored properties carry no id, both "id" and "_id" are filled
						// from the looked-up value, so that buildRow can still emit "_id".
						if (!map.containsKey("_id")) {
							switch (queryValues.get(0).getDataType()) {
								case TEXT: {
									DtText text = queryValues.get(0).getValue(DtText.class);
									map.put("id", text.getText());
									map.put("_id", text.getText());
									break;
								}
								case POINTER: {
									DtPointer pointer = queryValues.get(0).getValue(DtPointer.class);
									map.put("id", pointer.getId());
									map.put("_id", pointer.getId());
									break;
								}
							}
						}
						result.add(map);
					}
				}
			} catch(Exception err) {
				err.printStackTrace();
			}
		} else {
			DataSource.As from2 = DataSource.database(queryDatabase);
			Select select;
			// With selected columns, each name becomes a projected property, and the rows contain
			// only those keys (no "id" unless selected); otherwise the id plus all properties are
			// selected.
			if (selectedColumns2 != null && selectedColumns2.length > 0) {
				SelectResult[] selectedColumns = new SelectResult[selectedColumns2.length];
				for(int i = 0; i < selectedColumns2.length; i++) {
					selectedColumns[i] = SelectResult.property(selectedColumns2[i]);
				}
				select = QueryBuilder.select(selectedColumns);
			} else select = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all());
			
			From queryFrom = select.from(from2);
			
			// Base filter that every variant ANDs onto, so each query stays restricted to
			// documents of this table.
			Expression combined = Expression.property("$tableId").equalTo(Expression.string(table.getId()));
			// Stays empty when the schema has no keys; buildCriteria returns null for null values,
			// so queryValues must be non-null whenever the schema has keys.
			List<FilterCriterion> critArray = new ArrayList<>();
			if (querySchema.getKeys() != null) {
				critArray = buildCriteria(table, querySchema.getKeys(), queryValues);
			}
			
			// Set here only when there are no criteria; the AND/OR and range branches below set it
			// otherwise.
			Where queryWhere = null;
			if (critArray.isEmpty()) {
				queryWhere = queryFrom.where(combined);
			}
			
			// This view type runs a fixed query and returns early, skipping sort and limit.
			// critArray[0] is a name prefix: a TEXT value "sm" is already uppercased by
			// buildCriteria and becomes "SM%", which matches first or last names starting with
			// "sm" in any case. critArray[1] is cast to Long, so it must come from a DATE,
			// DATETIME, TIME or COUNTER value, which buildCriteria stores as a long; it is the
			// lower bound on the expiration date.
			if (querySchema.getViewType() != null && querySchema.getViewType().getValue().equals("NFZEVENTCUSTOM")) {
				Where query = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
						.from(from2)
						.where(Expression.property("$tableId").equalTo(Expression.string(table.getId()))
								.and(Function.upper(Expression.property("attendee_firstName"))
										.like(Expression.string(critArray.get(0).getValue() + "%"))
										.or(Function.upper(Expression.property("attendee_lastName"))
												.like(Expression.string(critArray.get(0).getValue() + "%"))))
								.and(Expression.property("attendee_expirationDate")
										.greaterThanOrEqualTo(Expression.longValue((Long)critArray.get(1).getValue()))));

				try {
					result = CouchbaseRowQuery.executeQuery(query);
				} catch (CouchbaseLiteException e) {
					Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
							+ e.getMessage());
					e.printStackTrace();
				}
				Logger.log(Logger.LogCategory.SPEED, logTag, "queryRows END: "+((System.currentTimeMillis() - elapsedTime)/(double) 1000));
				long m2 = System.currentTimeMillis();
				// Same conversion as the normal path, so COUNT and TOP still apply to this view's
				// rows.
				DtRows rows = convertQueryResults(queryName, table, queryType, result);
				Logger.log(Logger.LogCategory.SPEED, logTag, "queryRows CONVERT END: "+((System.currentTimeMillis() -m2)/(double) 1000) + " rows: "+ (result != null ? result.size() : 0));
				return rows;
			}
			
			// Without range values, criteria are ANDed, or ORed when splitKeyValues is
			// "SPLITKEYVALUES".
			if (!critArray.isEmpty() && rangeValues == null) {
				// The constant-first equals accepts a null splitKeyValues, which means AND.
				if (!"SPLITKEYVALUES".equals(splitKeyValues)) {
					Expression expression = andAllCriteria(combined, critArray);
					queryWhere = queryFrom.where(expression);
				} else {
					Expression expression = orAllCriteria(combined, critArray);
					queryWhere = queryFrom.where(expression);
				}
			}
			
			// With range values, leading keys are matched for equality and the last key as a
			// range; range criteria are built from the same schema keys as the start values.
			if (!critArray.isEmpty() && rangeValues != null) {
				combined = rangeCriteria(combined, critArray, buildCriteria(table, querySchema.getKeys(), rangeValues));
				queryWhere = queryFrom.where(combined);
			}
			
			OrderBy queryOrderBy = null;

			// Sorting uses the last schema key. For keys ["status", "date"], rows are ordered by
			// date, ascending for SORT and SORTTOP and descending for the reverse types; the TOP
			// variants then keep only the first row in applyQueryType.
			if (queryType == QueryType.SORT || queryType == QueryType.SORTTOP) {
				if (queryWhere == null) {
					queryOrderBy = queryFrom.orderBy(Ordering.expression(Expression.property(querySchema.getKeys().get(querySchema.getKeys().size() - 1))).ascending());
				} else {
					queryOrderBy = queryWhere.orderBy(Ordering.expression(Expression.property(querySchema.getKeys().get(querySchema.getKeys().size() - 1))).ascending());
				}
			} else if (queryType == QueryType.SORTREVERSE || queryType == QueryType.SORTREVERSETOP) {
				if (queryWhere == null) {
					queryOrderBy = queryFrom.orderBy(Ordering.expression(Expression.property(querySchema.getKeys().get(querySchema.getKeys().size() - 1))).descending());
				} else {
					queryOrderBy = queryWhere.orderBy(Ordering.expression(Expression.property(querySchema.getKeys().get(querySchema.getKeys().size() - 1))).descending());
				}
			}

			// Offset applies only when both limit and from are positive: limit 20 with from 40
			// skips 40 rows and returns up to 20. With from 0 only the limit is applied, and with
			// limit 0 or less there is no limit at all, even if from is positive.
			Limit queryLimit = null;
			if (limit > 0 && from > 0) {
				if (queryOrderBy == null) {
					if (queryWhere == null) {
						queryLimit = queryFrom.limit(Expression.intValue(limit), Expression.intValue(from));
					} else {
						queryLimit = queryWhere.limit(Expression.intValue(limit), Expression.intValue(from));
					}
				} else {
					queryLimit = queryOrderBy.limit(Expression.intValue(limit), Expression.intValue(from));
				}
			} else {
				if (limit > 0) {
					if (queryOrderBy == null) {
						if (queryWhere == null) {
							queryLimit = queryFrom.limit(Expression.intValue(limit));
						} else {
							queryLimit = queryWhere.limit(Expression.intValue(limit));
						}
					} else {
						queryLimit = queryOrderBy.limit(Expression.intValue(limit));
					}
				}
			}

			// ---------------------------- Do the query with its most specific stage
			Query query = pickQuery(queryFrom, queryWhere, queryOrderBy, queryLimit);
			// A failed execute is logged and leaves result as it was (an empty list), which then
			// converts to an empty DtRows.
			try {
				result = CouchbaseRowQuery.executeQuery(query);
			} catch (CouchbaseLiteException e) {
				Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
						+ e.getMessage());
				e.printStackTrace();
			}
			Logger.log(Logger.LogCategory.SPEED, logTag, "queryRows END: "+((System.currentTimeMillis() - elapsedTime)/(double) 1000));
		}
		
		// Both paths convert here with the caller's queryType, so COUNT and TOP apply to direct id
		// lookups too.
		long m2 = System.currentTimeMillis();
		DtRows rows = convertQueryResults(queryName, table, queryType, result);
		Logger.log(Logger.LogCategory.SPEED, logTag, "queryRows CONVERT END: "+((System.currentTimeMillis() -m2)/(double) 1000) + " rows: "+ (result != null ? result.size() : 0));
		return rows;
	}

	/**
	 * Converts a raw ResultSet the way executeQuery would, but unwraps only the "_default" and "_"
	 * keys; a null set, as left by a failed execute, yields null.
	 */
	private DtRows convertSqlResults(String queryName, Table table, ResultSet resultSet) {
		if (resultSet == null) {
			Logger.log(Logger.LogCategory.ACTION, logTag, "Empty results:" + queryName);
			return null;
		}
		
		// allResults reads the whole set into memory; the set cannot be iterated again afterwards.
		List<Result> resultList = resultSet.allResults();
		List<Map<String, Object>> newResultList = new ArrayList<>();
		for(Result result : resultList) {
			Map<String, Object> map = result.toMap();
			
			// A map nested under a collection key is merged into the top level and then the key is
			// removed; nested keys overwrite top-level keys of the same name.
			String[] defaultCollections = new String[] {"_default", "_"};
			for(int i = 0; i < defaultCollections.length; i++) {
				String defaultCollection = defaultCollections[i];
				Object object = map.get(defaultCollection);
				if (object instanceof Map) {
					Map<String, Object> defaultMap = (Map<String, Object>) object;
					Iterator<String> it = defaultMap.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						map.put(key, defaultMap.get(key));
					}
					map.remove(defaultCollection);
				}
			}
			// Mirrors the id in both directions: a row with only "id" also gets "_id", and a row
			// with "_id" gets "id" copied from it.
			if (map.containsKey("_id")) {
				map.put("id", map.get("_id"));
			}
			if (map.containsKey("id")) {
				map.put("_id", map.get("id"));
			}
			newResultList.add(map);
		}
		
		
		// REGULAR means raw SQL results are never counted or cut to their first row.
		return convertQueryResults(queryName, table, QueryType.REGULAR, newResultList);
	}
	
	/**
	 * Returns null for a null result (logged as empty) and otherwise always returns a DtRows,
	 * which may be empty.
	 */
	private DtRows convertQueryResults(String queryName, Table table, QueryType queryType, List<Map<String, Object>> result) {
		if (result != null) {
			Logger.log(Logger.LogCategory.ACTION, logTag, "Query result size : "
					+ result.size());

			// Raw rows are logged only when ACTION logging is enabled and there are at most 50 of
			// them, since printing larger sets costs processing time.
			if (result.size() > 0 && Logger.isLoggable(Logger.LogCategory.ACTION)) {
				if (result.size() <= 50) {
					Logger.log(Logger.LogCategory.ACTION, logTag, "Raw queryRows result: "+result);
				} else {
					Logger.log(Logger.LogCategory.ACTION, logTag, "Raw queryRows result not printed, too many rows ("+result.size()+") - it steals time in processing.");
				}
			}

			// COUNT and TOP are applied in memory after the query has already fetched the rows.
			List<Map<String, Object>> resultList = applyQueryType(appId, result, queryType);

			// COUNT returns one row holding "$count" as a DtNumber; the Integer cast matches the
			// map that applyQueryType builds, and the table is not consulted.
			if  (queryType == QueryType.COUNT) {
				Integer number = (Integer) resultList.get(0).get("$count");
				DtNumber dtNumber = new DtNumber(number);
				DtRow dtRow = new DtRow();
				dtRow.put("$count", dtNumber);
				DtRows dtRows = new DtRows();
				dtRows.addRow(dtRow);
				return dtRows;
			} else return toRows(table, resultList);
		} else {
			Logger.log(Logger.LogCategory.ACTION, logTag, "Empty results:" + queryName);
			return null;
		}
	}

	/**
	 * Apply COUNT or TOP QueryType (in-memory)
	 */
	private static  List<Map<String, Object>> applyQueryType(String appId, List<Map<String, Object>> results, QueryType queryType) {
		Database database = DatabaseManager.getInstance().getDatabase(appId);

		List<Map<String, Object>> resultList = new ArrayList<>();
		// A null result gives an empty list rather than null.
		if (results == null) {
			return resultList;
		}
		
		// Counts the rows already fetched, so when a limit is applied the count cannot exceed it:
		// with limit 20 the count is at most 20.
		if (queryType == QueryType.COUNT) {
			Map<String, Object> map = new HashMap<>();
			map.put("$count", Integer.valueOf(results.size()));
			resultList.add(map);
			return resultList;
		} else if (queryType == QueryType.SORTTOP || queryType == QueryType.SORTREVERSETOP) {
			resultList = firstRowOnly(database, results);
			return resultList;
		} else return results;
	}

	/**
	 * Returns a new list holding only the first row; an empty input gives an empty list.
	 */
	private static List<Map<String, Object>> firstRowOnly(Database database, List<Map<String, Object>> results) {
		List<Map<String, Object>> resultList  = new ArrayList<>();
		if (results.size() > 0) {
			resultList.add(results.get(0));
		}
		return resultList;
	}

	// database lookup: get all rows of mentioned table name
	/**
	 * @return all rows of mentioned table name
	 */
	@Override
	public DtRows findRowsByTableName(String tableName) {
		// Resolves the name through tableLookup; an unknown name yields null from queryByTable.
		Table table = tableLookup.getTableByName(tableName);
		return queryByTable(tableName, table);
	}

	// database lookup: get all rows of mentioned table id
	/**
	 * @return all rows of mentioned table id
	 */
	@Override
	public DtRows getRowsByTableId(String tableId) {
		// Resolves the id through a table accessor from StorageHandler rather than through
		// tableLookup; an unknown id returns null before querying.
		Table table = StorageHandler.getInstance().createTableAccessor(this.appId).getTableById(tableId);
		if (table == null) {
			return null;
		}
		
		// Same table filter as queryByTable, but the raw ResultSet goes through convertSqlResults,
		// which unwraps only the "_default" and "_" keys.
		Query queryByTableId = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
				.from(DataSource.database(DatabaseManager.getInstance().getDatabase(appId)))
				.where(Expression.property(DocumentFields.TABLE_ID).equalTo(Expression.string(table.getId())));
			
		// Stays null when execute fails, which makes convertSqlResults return null.
		ResultSet resultSet = null;
		try {
			resultSet = queryByTableId.execute();
		} catch (CouchbaseLiteException e) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return convertSqlResults("queryRowsByTableId", table, resultSet);
	}

	// Get a row by a given value for the mentioned key column, searches in mentioned table name
	/**
	 * Get a row by a given value for the mentioned key column, searches in mentioned table name
	 */
	@Override
	public DtRows queryRowsByFields(String tableName, List queryFields, List queryValues, List rangeValues, 
			QueryType queryType, int limit, int from, String splitKeyValues) {
		// The field names become the keys of an ad hoc schema, and no column projection is
		// applied.
		return queryRows(null, tableName, queryFields, queryValues, rangeValues, queryType, limit, from, 
				splitKeyValues, null);
	}

	// Get a row by a given value for the keys of the named query, searches in mentioned table name
	/**
	 * Get a row by a given value for the keys of the named query, searches in mentioned table name
	 */
	@Override
	public DtRows queryRowsByQueryName(String queryName, String tableName, List queryValues,
                    List rangeValues, QueryType queryType, int limit, int from, String splitKeyValues) {
		// Keys come from the named query schema, so queryValues must line up with that schema's
		// key order.
		return queryRows(queryName, tableName, null, queryValues, rangeValues, queryType, limit, from, splitKeyValues, null);
	}
	
	// Get a row by a given value for the mentioned key column, searches in mentioned table name (with fetching selected columns)
	/**
	 * Get a row by a given value for the mentioned key column, searches in mentioned table name (with fetching selected columns)
	 */
	@Override
	public DtRows queryRowsWithColumns(String queryName, String tableName, List queryValues, List rangeValues,
                    QueryType queryType, int limit, int from, String splitKeyValues, String[] selectedColumns) {
		// The selected names become the projected properties; buildRow later maps whatever
		// properties come back onto table columns.
		return queryRows(queryName, tableName, null, queryValues, rangeValues, queryType, limit, from, splitKeyValues, selectedColumns);
	}


	/**
	 * Get all rows of mentioned table
	 * @param tableName table name
	 * @return rows
	 */
	@Override
	public DtRows getRowsByTableName(String tableName) {
		// Same behaviour as findRowsByTableName.
		Table table = tableLookup.getTableByName(tableName);
		return queryByTable(tableName, table);
	}

	/**
	 * Get a row by a given value for the _id key
	 *
	 * @return row
	 */
	@Override
	public DtRows getRowById(String rowId) {
		// Reads the document by id from the database directly, without a query or a table filter.
		Database queryDB = DatabaseManager.getInstance().getDatabase(this.appId);
		Document document = queryDB.getDocument(rowId);
		if (document == null) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "getRowById: invalid row. "
						+ "Document by id not found :" + rowId);
			return null;
		}

		// A row must carry $tableId, because column metadata from its table is needed to build
		// typed values.
		if (document.toMap().get("$tableId") == null) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "getRowById: invalid row. "
						+ "Row does not contain :$tableId");
			return null;
		}

		// Only the stored properties are converted; the document's own id is not added to the map,
		// so the row's "_id" exists only if it was stored as a property.
		return toRows(tableLookup.getTableById(document.toMap().get("$tableId").toString()), Collections.singletonList(new HashMap<>(document.toMap())));
	}

	/**
	 * Get all documents of the current application
	 *
	 * @return Collection of all documents from mentioned Application
	 */
	@Override
	public List getAllDocuments() {
		// Selects the id and all properties of every document in this app's database, across all
		// tables.
		Database database = DatabaseManager.getInstance().getDatabase(appId);
		
		Query query = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
				.from(DataSource.database(database));
		
		ResultSet resultSet = null;
		try {
			resultSet = query.execute();
		} catch (CouchbaseLiteException e) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
					+ e.getMessage());
			e.printStackTrace();
		}
		
		// Stays null when there are no results, so both a failed query and an empty database
		// return null.
		List<Object> documentList = null;
		// allResults consumes the result set, so it is read once.
		List<Result> resultList = resultSet == null ? null : resultSet.allResults();
		if (resultList == null) {
			Logger.log(Logger.LogCategory.ACTION, logTag, "Empty results:" + appId);
			return null;
		} else {
			for (Result result : resultList) {
				if (documentList == null) {
					documentList = new ArrayList<>();
				}
				// "id" is the default result key of Meta.id; each row's id is then used to load
				// the full Document.
				documentList.add(database.getDocument(result.getString("id")));
			}
		}
		return documentList;
	}

	/**
	 * Query a set of rows from (internal) storage by a given SQL select String
	 *
	 * @param sql select String
	 * @return Collection of rows for a given select query
	 */
	@Override
	public DtRows queryBySql(String sql) {
		// The SQL string is passed to Couchbase Lite unchanged; this class does not add a table
		// filter or an access check.
		Query queryBySql = DatabaseManager.getInstance().getDatabase(appId).createQuery(sql);
		ResultSet resultSet = null;
		try {
			// Logs the query in formatted form before running it.
			Logger.log(Logger.LogCategory.DATABASE, logTag, "Executing query SQL: "+N1qlQueryFormatter.format(queryBySql));
			resultSet =  queryBySql.execute();
		} catch (CouchbaseLiteException e) {
			Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Exception when querying: "
					+ e.getMessage());
			e.printStackTrace();
		}
		// With no table, toRows resolves one from the first row that has $tableId.
		return convertSqlResults("sqlQuery", null, resultSet);
	}

	// ------------------------------------------------- query helpers --------

	/**
	 * criteria (user friendly) for find Rows
	 */
	static class FilterCriterion {

		/**
		 * One filter term: name is the property path, value is the plain Java value taken from a
		 * GnValue, and dataType is the type of that value.
		 */
		FilterCriterion(String name, Object value, DataType dataType) {
			this.name = name;
			this.value = value;
			this.dataType = dataType;
		}

		String name;
		Object value;
		DataType dataType;
		/**
		 * The declared type of the column; null for the "_id" and "id" keys and whenever the
		 * three-argument constructor is used, and criterionExpression treats null as the same type
		 * as the value.
		 */
		DataType columnType;

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public DataType getDataType() {
			return dataType;
		}

		public DataType getColumnType() { return columnType; }

		/**
		 * criterionExpression uses this to rename "_id" to "id" in place, so a criterion can
		 * change after its expression is built.
		 */
		public void setName(String name) {
			this.name = name;
		}

		FilterCriterion(String name, Object value, DataType dataType, DataType columnType) {
			this.name = name;
			this.value = value;
			this.dataType = dataType;
			this.columnType = columnType;
		}
	}

	/**
	 * property
	 */
	private Expression propertyExpression(FilterCriterion item) {
		// Plain property reference used as the left side of the range comparisons.
		return Expression.property(item.getName());
	}

	/**
	 * value
	 */
	private Expression valueExpression(FilterCriterion item) {
		// Wraps the raw Java value as a literal; the range comparisons use it for both bounds.
		return Expression.value(item.getValue());
	}

	/**
	 * match value of field
	 */
	private Expression matchExpression(FilterCriterion item) {
		// A null or empty value tests for a null or missing property: a TEXT value "" matches
		// documents without that field. Any other value goes to a case-insensitive equality test.
		if (item.getValue() == null || item.getValue().toString().equals("")) {

			return nullOrMissingExpression(item);

		} else return caseInsensitiveEquals(item);
	}

	/**
	 * equal to a field
	 */
	private Expression propertyEquals(FilterCriterion item) {
		// Exact equality with no case folding; NUMBER criteria use it.
		return Expression.property(item.getName()).equalTo(Expression.value(item.getValue()));
	}

	/**
	 * equal to a field
	 */
	private Expression plainEquals(FilterCriterion item) {
		// Exact equality with no case folding; DATE, DATETIME and TIME criteria use it.
		return Expression.property(item.getName()).equalTo(Expression.value(item.getValue()));
	}

	/**
	 * equal to a field, ignoring upper/lowercase
	 */
	private Expression caseInsensitiveEquals(FilterCriterion item) {
		// STATUS holds a boolean, so it is compared as is; other values are compared in upper case
		// on both sides, so a stored "open" matches a value "Open".
		if (item.dataType == DataType.STATUS)
			return Expression.property(item.getName()).equalTo(Expression.value(item.getValue()));
		else
			return Function.upper(Expression.property(item.getName())).
				equalTo(Expression.value(item.getValue().toString().toUpperCase()));
	}

	/**
	 * test if the field is null
	 */
	private Expression nullOrMissingExpression(FilterCriterion item) {
		// True when the property is absent or holds null.
		return Expression.property(item.getName()).isNullOrMissing();
	}

	/**
	 * build criteria for find Rows
	 */
	public static List buildCriteria(Table table, List<String> keys, List values) {
		// Null values give null rather than an empty list; queryRows relies on the values being
		// present whenever there are keys.
		if (values == null) {
			return null;
		}

		List critArray = new ArrayList<>();

		if (keys != null) {
			// The removal happens on the caller's list and drops only one element. For keys [a, b]
			// and values [x, y, z] the pairs become a=y and b=z, but with two surplus values
			// keys.get(i) throws.
			if (keys.size() < values.size()) {
				// more values than keys: drop the first value
				values.remove(0);
			}

			// Iterates over values, so keys beyond the number of values add no criterion.
			for (int i=0; i < values.size(); i++) {
				DataType columnType = null;
				String key = keys.get(i);
				Object value = values.get(i);

				// A null value takes its type from the table's column, so the key must name an
				// existing column; the criterion then matches null or missing properties.
				if (value == null) {
					Column column = table.getColumnByName(key);
					columnType = DataType.getDataTypeByValue(column.getDataTypeDefinitionId());
					critArray.add(new FilterCriterion(key, null, columnType));
					continue;
				}

				// "_id" and "id" get no column type. Other keys get the column's declared type, or
				// TEXT when the table has no columns or no such column.
				columnType = (!key.equals("_id") && !key.equals("id")) ?
						(table.getColumns() != null && table.getColumnByName(key) != null ?
								DataType.getDataTypeByValue(table.getColumnByName(key).getDataTypeDefinitionId()) :
								DataType.TEXT) :
						null;

				// Each case casts the GnValue to its concrete class and stores a plain value.
				// Types without a case add no criterion, so critArray can be shorter than values.
				switch (((GnValue) values.get(i)).getDataType()) {
					case POINTER:
						// A pointer filters by the id text of the row it references.
						String row_id = ((DtPointer) value).getId().getText();
						critArray.add(new FilterCriterion(key, row_id, ((GnValue) values.get(i)).getDataType(), columnType));
						break;

					case EMAIL:
						// Only the first email address of the value is used.
						DtEmail dtEmail      = (DtEmail) value;
						EmailAddress email   = dtEmail.getEmails().get(0);
						String strEmail      = email.get("email");
						critArray.add(new FilterCriterion(key, strEmail, ((GnValue) values.get(i)).getDataType()));
						break;

					// The text is stored in upper case ("abc" becomes "ABC") to match the
					// upper-cased property in caseInsensitiveEquals; both branches store the same
					// value.
					case TEXT:
						DtText dtText = (DtText) value;
						String strText = dtText.getText();
						if (strText.equals("")) {
							critArray.add(new FilterCriterion(key, dtText.getText().toUpperCase(), ((GnValue) values.get(i)).getDataType(), columnType));
						} else
							critArray.add(new FilterCriterion(key, dtText.getText().toUpperCase(), ((GnValue) values.get(i)).getDataType(), columnType));
						break;

					// Stores the list of item ids; criterionExpression matches any of them.
					case ASSIGNMENT:
						DtAssignment dtAssignment = (DtAssignment) value;
						List<DtAssignmentItem> assignmentList = dtAssignment.getAssignmentList();
						ArrayList<String> valueArrayList = new ArrayList<>();
						for (DtAssignmentItem assignmentItem : assignmentList) {
							valueArrayList.add(assignmentItem.get("id").toString());
						}
						critArray.add(new FilterCriterion(key, valueArrayList, ((GnValue) values.get(i)).getDataType(), columnType));
						break;
					// Stores the selected weekday set for an any-element match.
					case WEEKDAY:
						DtWeekDay dtWeekday = (DtWeekDay) value;
						EnumSet dtWeekDays  = dtWeekday.getWeekdays();
						critArray.add(new FilterCriterion(key, dtWeekDays, ((GnValue)values.get(i)).getDataType()));
						break;
					// DATE, DATETIME and TIME are stored as long values, which is what the range
					// queries and the custom view's Long cast expect.
					case DATE:
						DtDate dtDate     = (DtDate) value;
						long dateValue    = dtDate.getDate();
						critArray.add(new FilterCriterion(key, dateValue, ((GnValue) values.get(i)).getDataType()));
						break;
					case DATETIME:
						DtDateTime dtDateTime = (DtDateTime) value;
						long dateTimeValue    = dtDateTime.getDateTime();
						critArray.add(new FilterCriterion(key, dateTimeValue, ((GnValue) values.get(i)).getDataType()));
						break;
					case TIME:
						DtTime dtTime = (DtTime) value;
						long timeValue    = dtTime.getTime();
						critArray.add(new FilterCriterion(key, timeValue, ((GnValue) values.get(i)).getDataType()));
						break;
					// Stored as a double for exact numeric equality.
					case NUMBER:
						DtNumber dtNumber = (DtNumber) value;
						double number     = dtNumber.getNumber().doubleValue();
						critArray.add(new FilterCriterion(key, number, ((GnValue) values.get(i)).getDataType()));
						break;
					// Stores the enum's current key, which is matched against the elements of the
					// stored enum array.
					case ENUM:
						DtEnum dtEnum = (DtEnum) value;
						String ekey = dtEnum.getCurrentKey();
						critArray.add(new FilterCriterion(key, ekey, ((GnValue) values.get(i)).getDataType()));
						break;
					// Each entry's string form is upper-cased, because the matching expressions
					// upper-case the stored ids.
					case ROWSCOLUMN:
						DtRowsColumn dtRowsColumn                      = (DtRowsColumn) value;
						List<GnValue> valueList                        = dtRowsColumn.getRowsColumn();
						ArrayList<String> rowsColumnCriteriaArrayList   = new ArrayList<>();
						for (GnValue gnValue : valueList) {
							rowsColumnCriteriaArrayList.add(gnValue.toString().toUpperCase());
						}
						critArray.add(new FilterCriterion(key, rowsColumnCriteriaArrayList, ((GnValue) values.get(i)).getDataType(), columnType));
						break;

					// The boolean is compared directly by caseInsensitiveEquals.
					case STATUS:
						DtStatus status = (DtStatus) value;
						boolean sbool = status.getStatus();
						critArray.add(new FilterCriterion(key, sbool, ((GnValue) values.get(i)).getDataType()));
						break;
					// Counters have no dedicated expression, so they fall to matchExpression in
					// criterionExpression.
					case COUNTER:
						DtCounter counter = (DtCounter) value;
						long cnt = counter.getLongNumber();
						critArray.add(new FilterCriterion(key, cnt, ((GnValue) values.get(i)).getDataType()));
						break;
					// Only the first phone number of the value is used.
					case PHONENUMBERS:
						DtPhoneNumbers dtPhone = (DtPhoneNumbers) value;
						PhoneNumber phone = dtPhone.getPhoneNumbers().get(0);
						String phoneNumber = phone.get("phoneNumber");
						critArray.add(new FilterCriterion(key, phoneNumber, ((GnValue) values.get(i)).getDataType()));
						break;
				}
			}
		}
		return critArray;
	}

	/**
	 * AND together all criterias
	 */
	private Expression andAllCriteria(Expression criteria, List<FilterCriterion> critArray) {
		// Produces tableFilter AND c1 AND c2 …; with no criteria only the table filter remains.
		Expression and_criterias = criteria;
		for (FilterCriterion item : critArray) {
			and_criterias = and_criterias.and(criterionExpression(item));
		}
		return and_criterias;
	}

	/**
	 * AND together all criterias, the last key is matched as a range against the range values
	 */
	private Expression rangeCriteria(Expression criteria, List<FilterCriterion> keyList, List<FilterCriterion> rangeValues) {
		// Walks the range values by index. Each index before the last key adds an equality test on
		// that key, and the index of the last key adds a range between the key's start value and
		// the range value at the same index. With keys [status, date], values [S, D1] and range
		// values [S2, D2], the result is status = S AND date BETWEEN D1 AND D2. If there are fewer
		// range values than keys, the trailing keys are ignored.
		Expression and_criterias = criteria;
		for (int i = 0; i < rangeValues.size(); i++) {
			try {
				if (i + 1 < keyList.size()) {
					and_criterias = and_criterias.and(criterionExpression(keyList.get(i)));
				} else if (i < keyList.size()) {
					// The bound type follows the start criterion's type; a criterion built from a
					// null value carries the column type instead.
					switch (keyList.get(i).getDataType()) {
						case DATE:
						case DATETIME:
						case TIME:
							// Both bounds are inclusive. Without a start value the test becomes
							// property ≤ range value as a double, OR the property is null or
							// missing, so the range value must parse as a number.
							if (keyList.get(i) != null && keyList.get(i).getValue() != null) {
								and_criterias = and_criterias.and(propertyExpression(keyList.get(i)).
										between(valueExpression(keyList.get(i)),
												valueExpression(rangeValues.get(i))));
							} else
								and_criterias = and_criterias.and(Expression.property(rangeValues.get(i).getName())
										.lessThanOrEqualTo(Expression.doubleValue(Double.parseDouble(rangeValues.get(i).getValue().toString())))
										.or(Expression.property(rangeValues.get(i).getName()).isNullOrMissing()));
							break;
						// Pointer bounds are compared in upper case on the property itself, not on
						// its "id" field.
						case POINTER:
							and_criterias = and_criterias.and(Function.upper(propertyExpression(keyList.get(i))).
									between(Function.upper(valueExpression(keyList.get(i))),
											Function.upper(valueExpression(rangeValues.get(i)))));
							break;
						// Inclusive BETWEEN on the raw values for all other types.
						default:
							and_criterias = and_criterias.and(propertyExpression(keyList.get(i)).
									between(valueExpression(keyList.get(i)),
											valueExpression(rangeValues.get(i))));
					}
				}
			} catch (IndexOutOfBoundsException ioob) {
				// An index error skips only that step, and the remaining steps are still ANDed.
				ioob.printStackTrace();
			}
		}
		return and_criterias;
	}

	/**
	 * OR together all criterias
	 */
	private Expression orAllCriteria(Expression criteria, List<FilterCriterion> critArray) {
		// Produces tableFilter AND (c1 OR c2 …), so the table restriction holds even though the
		// criteria are ORed; no criteria leaves only the table filter.
		Expression or_criterias = null;
		for (FilterCriterion item : critArray) {
			or_criterias = or_criterias == null ? criterionExpression(item) : or_criterias.or(criterionExpression(item));
		}
		return or_criterias == null ? criteria : criteria.and(or_criterias);
	}

	/**
	 * Chooses the expression shape from the value's type. When the column's declared type differs,
	 * the column type decides how the stored property is read.
	 */
	private Expression criterionExpression(FilterCriterion item) {
		switch (item.getDataType()) {
			case POINTER:
				// A pointer value against an assignment column matches any array element whose
				// "id" equals it exactly; against other column types it becomes a plain match on
				// the property.
				if (item.getColumnType() != null && item.getDataType() != item.getColumnType()) {
                    switch (item.getColumnType()) {
                        case POINTER:
							return upperFieldEquals(item, "id");
						case ASSIGNMENT: {
							return anyMatchExpression(item, "id", true);
						}
                        default: return matchExpression(item);
                    }
                } else {
					// With matching or unknown column types, "_id" is renamed to "id" before the
					// path name + ".id" is built, and both sides are compared in upper case.
					if (item.getName().equals("_id")) {
						item.setName("id");
					}
					return upperFieldEquals(item, "id");
				}
			// A text value against an email column matches any stored address, ignoring case;
			// otherwise it is a null-or-missing test or an equality test ignoring case.
			case TEXT:
				if (item.getColumnType() != null && item.getDataType() != item.getColumnType()) {
					switch (item.getColumnType()) {
						case EMAIL:
							return anyMatchExpression(item, "email", false);
						default: return matchExpression(item);
					}
				} else return matchExpression(item);
			case EMAIL:
				return anyMatchExpression(item, "email", false);
			// Null values test for a missing property. A pointer column matches upper(name.id) IN
			// the upper-cased ids. Otherwise the expression is an OR of any-element tests on
			// col.id, one test per id.
			case ASSIGNMENT:
				if (item.getValue() == null) {
					return matchExpression(item);
				} else if (item.getColumnType() != null && item.getDataType() != item.getColumnType()) {
					switch (item.getColumnType()) {
						case POINTER:
							List<Expression> pointerList = new ArrayList<>();
							for(Object id : (List)item.getValue()) {
								pointerList.add(Expression.string(id.toString().toUpperCase()));
							}
							return Function.upper(Expression.property(item.getName() + ".id")).in(
									pointerList.toArray(new Expression[0]));
						default: return matchExpression(item);
					}
				} else {
					ArrayList<String> criterion = (ArrayList<String>) item.getValue();
					Expression expression = null;
					// "col" is the loop variable of the ANY expression, and "col.id" reads that
					// element's id field.
					VariableExpression Item = ArrayExpression.variable("col");
					for (String listItem : criterion) {
						Expression nextExpression = ArrayExpression.any(Item)
								.in(Expression.property(item.getName()))
								.satisfies(ArrayExpression.variable("col.id").equalTo(Expression.string(listItem)));
						if (expression != null) {
							expression = expression.or(nextExpression);
						} else expression = nextExpression;
					}
					return expression;
				}
			// ORs one equality test per selected day on each day's getValue() string, and then
			// requires that any array element satisfies it; the variable name must match the one
			// passed to anyInExpression.
			case WEEKDAY:
				Expression expression = null;
				EnumSet weekDays = (EnumSet) item.getValue();
				for(Iterator<DtWeekDay.WeekDays> iterator = weekDays.iterator(); iterator.hasNext();) {
					DtWeekDay.WeekDays day = iterator.next();
					if (expression == null) {
						expression = ArrayExpression.variable("INTERNAL").equalTo(Expression.string(day.getValue()));
					} else expression = expression.or(ArrayExpression.variable("INTERNAL").equalTo(Expression.string(day.getValue())));
				}
				return anyInExpression(item, "INTERNAL", expression);
			// Without a value the property must be null or missing; otherwise the long is compared
			// exactly, not as a range.
			case DATE:
			case DATETIME:
			case TIME:
				if (item.getValue() == null) {
					return matchExpression(item);
				} else return plainEquals(item);
			case NUMBER:
				return propertyEquals(item);
			// The variable name includes the property name so that distinct enum criteria use
			// distinct variables; the test holds when any element of the stored array equals the
			// current key.
			case ENUM:
				VariableExpression enumItem = ArrayExpression.variable("enumItem_" + item.getName());
				String strEnumItem = ((item.getValue().toString()));
				return ArrayExpression.any(enumItem).
						in(Expression.property(item.getName())).
						satisfies(enumItem.equalTo(Expression.string(strEnumItem)));
			// For a pointer column the result is an OR of upper(name.id) equal to each upper-cased
			// entry. Otherwise any array element whose upper-cased id equals an entry matches. An
			// empty or null list tests for a missing property.
			case ROWSCOLUMN:
				ArrayList<String> items = (ArrayList) item.getValue();
				if (items != null && !items.isEmpty()) {
					if (item.getColumnType() == DataType.POINTER) {
						Expression pointerExpression = null;
						for (String listItem : items) {
							Expression nestedExpression = Function.upper(Expression.property(item.getName() + ".id")).
								equalTo(Expression.string(listItem));
							if (pointerExpression != null) {
								pointerExpression = pointerExpression.or(nestedExpression);
							} else pointerExpression = nestedExpression;
						}
						return pointerExpression;
					}

					Expression rowsColExpression = null;
					VariableExpression rowsColumnItem = ArrayExpression.variable("rowsColItem");
					for (String listItem : items) {
						Expression nestedExpression = ArrayExpression.any(rowsColumnItem).
								in(Expression.property(item.getName())).
								satisfies(Function.upper((ArrayExpression.variable("rowsColItem.id"))).
										equalTo(Expression.string(listItem)));
						if (rowsColExpression != null) {
							rowsColExpression = rowsColExpression.or(nestedExpression);
						} else rowsColExpression = nestedExpression;
					}
					return rowsColExpression;
				} else {
					return nullOrMissingExpression(item);
				}
			// Remaining types, such as STATUS, COUNTER and PHONENUMBERS, use matchExpression,
			// where STATUS gets a direct comparison.
			default:
				return matchExpression(item);
		}
	}

	/**
	 * Wraps a prepared element test in ANY over the named array property; name must be the
	 * variable the expression refers to.
	 */
	private Expression anyInExpression(FilterCriterion item, String name, Expression expression) {
		return ArrayExpression.any(ArrayExpression.variable(name)).
				in(Expression.property(item.getName())).
				satisfies(expression);
	}

	/**
	 * Tests whether any element of the array property has fieldName equal to the value, either
	 * exactly or in upper case on both sides.
	 */
	private Expression anyMatchExpression(FilterCriterion item, String fieldName, boolean caseSensitive) {
		if (caseSensitive) {
			return ArrayExpression.any(ArrayExpression.variable("INTERNAL")).
					in(Expression.property(item.getName())).
					satisfies(ArrayExpression.variable("INTERNAL." + fieldName).
							equalTo(Expression.value(item.getValue())));
		} else {
			return ArrayExpression.any(ArrayExpression.variable("INTERNAL")).
					in(Expression.property(item.getName())).
					satisfies(Function.upper((ArrayExpression.variable("INTERNAL." + fieldName))).
							equalTo(Function.upper(Expression.value(item.getValue()))));
		}
	}

	/**
	 * Compares a sub-field in upper case: key "owner" with field "id" compares upper(owner.id)
	 * with upper(value).
	 */
	private Expression upperFieldEquals(FilterCriterion item, String fieldName) {
		return Function.upper(Expression.property(item.getName() + "." + fieldName)).
				equalTo(Function.upper(Expression.value(item.getValue())));
	}

	// ------------------------------------------------- row helpers --------

	private static Map buildColumnMap(Table table) {
		// A null table or column list yields null, so buildRow falls back to looking each key up
		// on the table.
		if (table == null || table.getColumns() == null) return null;
		
		// One map holds both field names and column ids; putIfAbsent keeps the first column on a
		// collision, including a collision between one column's field and another's id.
		Map<String, Column> columnMap = new HashMap<>();
		for(Column column : table.getColumns()) {
			if (column.getField() != null) columnMap.putIfAbsent(column.getField(), column);
			String id = column.getId(); if (id != null) columnMap.putIfAbsent(id, column); 
		}
		return columnMap;
	}
	
	/**
	 * Converts a single row, building a fresh column map for it.
	 */
	@SuppressWarnings("unchecked")
	public static DtRow toRow(Table table, Map result, String[] selectedColumns) {
		return buildRow(table, result, selectedColumns, buildColumnMap(table));
	}
	
	/**
	 * Builds the column map once per table instead of once per row.
	 */
	public DtRows toRows(Table table, List result) {
		DtRows dtRows = new DtRows();
		Table previousTable = null;
		Map columnMap = null;
		for(Object result2 : result) {
			Map<String, Object> resultMap = (Map) result2;
			// Without a table, it is resolved from the first row that carries $tableId, using the
			// launcher's current app id. The table is then kept for all later rows, even rows of
			// another table.
			if (table == null && resultMap.get("$tableId") !=  null) {
				table = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).
					getTableById(resultMap.get("$tableId").toString());
			}
			// Rebuilds the column map only when the resolved table changes.
			if (table != previousTable) {
				columnMap = buildColumnMap(table);
				previousTable = table;
			}
			DtRow dtRow = buildRow(table, resultMap, null, columnMap);

			dtRows.addRow(dtRow);
		}
		return dtRows;
	}
	
	/**
	 * Maps stored properties onto table columns and converts each to a typed value, and then
	 * appends the "_id", "_rev" and "$tableId" fields as text.
	 */
	private static DtRow buildRow(Table table, Map<String, Object> result, String[] selectedColumns, Map columnMap) {
		DtRow dtRow = new DtRow();

		// companyId defaults to the launcher's app id; toGnValue uses it to load tables referenced
		// by pointer and lookup columns.
		Object tComId    = result.get("$appId");
		Object tRId      = result.get("_id");
		Object tTId      = result.get("$tableId");
		String companyId = (tComId != null) ? tComId.toString() : ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		String rowId     = (tRId   != null) ? tRId  .toString() : null;
		String tableId   = (tTId   != null) ? tTId  .toString() : null;
		
		// Keys are matched to columns by field name or column id, but the value is read under
		// column.getName() and stored under column.getField(). Keys that match no column are
		// dropped.
		if (selectedColumns == null) {
			for (Map.Entry<String, Object> records : result.entrySet()) {
				if (table != null) {
					Column column = null;
					if (columnMap != null) {
						column = (Column) columnMap.get(records.getKey());
					} else column = table.getColumnByFieldName(records.getKey());
					if (column != null) {
						Object value = result.get(column.getName());
						dtRow.put(column.getField(), toGnValue(column, value, companyId, rowId, tableId));
					}
				} else {
					// Without a table, a nested HashMap is treated as the document body: its
					// entries become text values and the method returns at once, skipping the
					// remaining keys and the id fields added at the end.
					if (records.getValue() instanceof HashMap) {
						Set<Map.Entry<String, Object>> set = ((HashMap) records.getValue()).entrySet();
						for (Map.Entry<String, Object> val : set) {
							dtRow.put(val.getKey(), toGnValue(null, val.getValue(), null, null, null));
						}
						return dtRow;
					} else {
						dtRow.put(records.getKey(), toGnValue(null, records.getValue(), null, null, null));
					}
				}
			}
		} else {
			// System fields are read directly, without column metadata; a missing or unparsable
			// value stores null instead of failing the row.
			Column column = null;
			for(String dbCol : selectedColumns) {
				if (dbCol.equals("$company") || dbCol.equals("$tableId") || dbCol.equals("$createdBy")) {
					try {
						dtRow.put(dbCol, new DtText(result.get(dbCol).toString()));
					} catch (Exception err) {
						dtRow.put(dbCol, null);
					}
					continue;
				}
				// Creation and timestamp fields are parsed from their string form into a
				// DtDateTime.
				if (dbCol.equals("$createdOn") || dbCol.equals("$timestamp")) {
					try {
						dtRow.put(dbCol, new DtDateTime(NumberUtils.parseLong(result.get(dbCol).toString())));
					} catch (Exception err) {
						dtRow.put(dbCol, null);
					}
					continue;
				}
                // Reassigned on each pass by this if/else chain, so no column from an earlier name
                // carries over.
                if (columnMap != null) column = (Column) columnMap.get(dbCol);
				else if (table != null) {
					column = table.getColumnByFieldName(dbCol);
				}
				else column = null;
				if (column != null) {
					Object value = result.get(column.getName());
					dtRow.put(column.getField(), toGnValue(column, value, companyId, rowId, tableId));
				}
			}
		}
		// The id, revision and table id are copied as text after the column values; the casts
		// require "_rev" and "$tableId" to be stored as strings.
		if (result.get("_id") != null) {
			dtRow.put("_id", new DtText(result.get("_id").toString()));
		}
		if (result.get("_rev") != null) {
			dtRow.put("_rev", new DtText((String)result.get("_rev")));
		}
		if (result.get("$tableId") != null) {
			dtRow.put("$tableId", new DtText((String)result.get("$tableId")));
		}
		return dtRow;
	}
	
	/**
	 * Converts one stored value using the column's data type, and tags the result with its column,
	 * table and row.
	 */
	@SuppressWarnings("unchecked")
	public static GnValue toGnValue(Column column, Object value, String companyId, String rowId, String tableId) {
		GnValue gnValue        = null;
		// Without a column every value is treated as TEXT; an unknown type definition gives no
		// value.
		DataType dt = column != null ? DataType.getDataTypeByValue(column.getDataTypeDefinitionId()) : DataType.TEXT;
        
		// A null value gives null for every type.
		if (value != null && dt != null) {
			switch (dt) {
				case TEXT:
					gnValue = new DtText(value.toString());
					break;
				// The settings "reference" holds the referenced table id ("category") and field
				// name ("item"), and that column is loaded from companyId's tables; without a
				// reference, the settings "dataType" supplies the type. The stored map's "value"
				// and "original" are converted recursively with that type.
				case POINTER:
					Column tempColumn = new Column();
					if (column.getSettings().get("reference") != null) {
						HashMap<String, Object> reference = (HashMap<String, Object>) column.getSettings().get("reference");
						String refTableId = reference.get("category").toString();
						String refColumnName = reference.get("item").toString();

						Table tempTable = StorageHandler.getInstance().createTableAccessor(companyId).getTableById(refTableId);
						tempColumn = tempTable.getColumnByFieldName(refColumnName);
					} else {
						tempColumn.setDataTypeDefinitionId(column.getSettings().get("dataType").toString());
					}
					HashMap<String, Object> pointerValues = (HashMap<String, Object>) value;
					Object dbPointerValue = pointerValues.get("value");
					Object dbPointerOriginal = pointerValues.get("original");
					
					GnValue gnPointerValue    = toGnValue(tempColumn, dbPointerValue, companyId, rowId, tableId);
					GnValue gnOriginalValue   = toGnValue(tempColumn, dbPointerOriginal, companyId, rowId, tableId);
					
					gnValue	= DtPointer.deserializeFromDbPointer(value, gnOriginalValue, gnPointerValue);
					break;

				// The stored list is converted to EmailAddress objects, and a null conversion
				// gives an empty list.
				case EMAIL:
					List<EmailAddress> emails = ObjectListConverter.toList(value, EmailAddress.class);

					ArrayList<EmailAddress> arrList = new ArrayList<>();
					if (emails != null) {
						for (EmailAddress email : emails) {
							arrList.add(email);
						}
					}
					DtEmail dtEmail = new DtEmail();
					dtEmail.setEmails(arrList);
					gnValue = dtEmail;
					break;

				case ASSIGNMENT: //rows of users
					gnValue = DtAssignment.deserializeFromDbAssignment(value);
					break;
				// The stored value must be a list of weekday strings.
				case WEEKDAY:
					DtWeekDay dtWeekDay = new DtWeekDay(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList((List<String>)value));
					gnValue = dtWeekDay;
					break;
				// Accepts a stored number or a numeric string.
				case DATE:
					DtDate dtDate;
					if (value instanceof Number) {
						dtDate = new DtDate(((Number) value).longValue());
					} else {
						dtDate = new DtDate(NumberUtils.parseLong(value.toString()));
					}
					gnValue = dtDate;
					break;
				// Always parses the string form, so both numbers and numeric strings work.
				case DATETIME:
					DtDateTime dtDateTime = new DtDateTime(NumberUtils.parseLong(value.toString()));
					gnValue               = dtDateTime;
					break;
				case TIME:
					DtTime dtTime;
					if (value instanceof Number) {
						dtTime = new DtTime(((Number) value).longValue());
					} else {
						dtTime = new DtTime(NumberUtils.parseLong(value.toString()));
					}
					gnValue = dtTime;
					break;
				case NUMBER:
					DtNumber dtNum;
					if(value instanceof Number) {
						dtNum = new DtNumber(((Number)value).doubleValue());
					} else dtNum = new DtNumber(Double.parseDouble(value.toString()));
					gnValue = dtNum;
					break;
				// A counter that cannot be parsed gives null instead of failing the row.
				case COUNTER:
					try {
						DtCounter dtCounter     = new DtCounter(NumberUtils.parseLong(value.toString()));
						gnValue                 = dtCounter;
					} catch (Exception e) {
						return null;
					}
					break;
				// A list value uses its first element as the key, so ["k2"] selects key "k2" and
				// the entry "k2" of the column's "valuesList" setting; any failure gives null.
				case ENUM:
					try {
						DtEnum dtEnum = new DtEnum();
						String enumKey = null;
						if (value instanceof ArrayList) {
							dtEnum.setEnumList((HashMap<String, String>) (((HashMap<String, Object>) column.getSettings().get("valuesList")).get(((ArrayList) value).get(0))));
							enumKey = ((ArrayList) value).get(0).toString();
						} else {
							dtEnum.setEnumList((HashMap<String, String>) (((HashMap<String, Object>) column.getSettings().get("valuesList")).get(value)));
							enumKey = value.toString();
						}
						dtEnum.setCurrentKey(enumKey);
						gnValue                 = dtEnum;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					break;
				// parseBoolean yields true only for "true" in any case; every other value becomes
				// false.
				case STATUS:
					DtStatus dtStatus       = new DtStatus(Boolean.parseBoolean(value.toString()));
					gnValue                 = dtStatus;
					break;
				// The stored list is converted to PhoneNumber objects, and a null conversion gives
				// an empty list.
				case PHONENUMBERS:
					List<PhoneNumber> phoneNumbers = ObjectListConverter.toList(value, PhoneNumber.class);

					ArrayList<PhoneNumber> phoneList = new ArrayList<>();
					if (phoneNumbers != null) {
						for (PhoneNumber phoneNumber : phoneNumbers) {
							phoneList.add(phoneNumber);
						}
					}
					DtPhoneNumbers dtPhoneNumbers = new DtPhoneNumbers();
					dtPhoneNumbers.setPhoneNumbers(phoneList);
					gnValue = dtPhoneNumbers;
					break;
				// The stored list is converted to BankDetails objects, and a null conversion gives
				// an empty list.
				case BANKDETAILS:
					ArrayList<BankDetails> bankDetailsArrayList = new ArrayList<>();
					List<BankDetails> details = ObjectListConverter.toList(value, BankDetails.class);

					if (details != null && details.size() > 0) {
						for (BankDetails bankDetails : details) {
							bankDetailsArrayList.add(bankDetails);
						}
					}
					DtBankDetails dtBankDetails = new DtBankDetails();
					dtBankDetails.setBankDetails(bankDetailsArrayList);
					gnValue = dtBankDetails;
					break;
				// A file with an id but no thumbnail id has its entry looked up through the
				// launcher app's entry service to copy "thumbnailId"; this lookup runs for each
				// such file of each row, and a failed lookup leaves the file unchanged.
				case PICTURES:
				case VIDEO:
				case AUDIO:
				case DOCUMENTS:
				case SIGNATURES:
					DtMedia dtMedia         = null;
					List<FileInfo> mediaList = ObjectListConverter.toList(value, FileInfo.class);
					List<MediaAddress> dtAddress = new ArrayList<>();

					if (mediaList != null) {
						for (FileInfo info : mediaList) {
							if (info.getId() != null && info.getThumbnailId() == null) {
								Map<String, Object> document;
								try {
									document = StorageHandler.getInstance().getEntryService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
											.getEntryById(info.getId());
								} catch (Exception e) {
									e.printStackTrace();
									document = null;
								}
								if (document != null && document.get("thumbnailId") != null) {
									info.setThumbnailId((String)document.get("thumbnailId"));
								}
							}
							dtAddress.add(new MediaAddress(rowId, info));
						}
					}
					// The subtype follows the column type; only the five media types reach this
					// switch.
					switch (dt) {
						case PICTURES:
							dtMedia = new DtPictures();
							break;
						case VIDEO:
							dtMedia = new DtVideo();
							break;
						case AUDIO:
							dtMedia = new DtAudio();
							break;
						case DOCUMENTS:
							dtMedia = new DtDocuments();
							break;
						case SIGNATURES:
							dtMedia = new DtSignatures();
							break;
					}
					dtMedia.setMediaAddress(dtAddress);
					gnValue = dtMedia;
					break;
				// The inner "value" is converted with the referenced column type, resolved the
				// same way as for pointers; a map holding "text" is reduced to that text first.
				case LOOKUP:
					Object lookupValue = ((HashMap<String, Object>)value).get("value");
                    Column tColumn = new Column();

					if (column.getSettings().get("reference") != null) {
                        HashMap<String, Object> reference = (HashMap<String, Object>) column.getSettings().get("reference");
                        String refTableId = reference.get("category").toString();
                        String refColumnName = reference.get("item").toString();

                        Table tempTable = StorageHandler.getInstance().createTableAccessor(companyId).getTableById(refTableId);
						tColumn = tempTable.getColumnByFieldName(refColumnName);
                    } else {
						tColumn.setDataTypeDefinitionId(column.getSettings().get("dataType").toString());
                    }

					if (lookupValue instanceof HashMap) {
						HashMap<String,Object> map = ((HashMap<String, Object>) lookupValue);
						if (map.containsKey("text")) lookupValue = map.get("text").toString();
						gnValue = toGnValue(tColumn, lookupValue, companyId, rowId, tableId);
					} else gnValue = toGnValue(tColumn, lookupValue, companyId, rowId, tableId);

					gnValue = DtLookup.deserializeFromDbLookup(value, gnValue);

					break;
				// The value's string form must be JSON with "latitude" and "longitude"; a parse
				// failure gives null.
				case GPS: //double
					try {
						JSONObject jObj = new JSONObject(value.toString());
						double latitude = jObj.getDouble("latitude");
						double longitude = jObj.getDouble("longitude");
						DtGps dtGps = new DtGps();
						dtGps.setLatitude(latitude);
						dtGps.setLongitude(longitude);
						gnValue = dtGps;
					} catch (JSONException err) {
						err.printStackTrace();
						return null;
					}
					break;

				// Built from the value's string form.
				case IBEACON:
					DtIBeacon iBeacon = new DtIBeacon(value.toString());
					gnValue           = iBeacon;
					break;

				// Built from the value's string form.
				case FREQUENCY:
					gnValue = new DtFrequency(value.toString());
					break;
			}
		}

		// DATETIMEDIFF columns never yield a value.
		if(dt == DataType.DATETIMEDIFF) return null;

		// Tags the value with its column field, table id and row id; a value built without a
		// column gets no column id.
		if (gnValue != null) {
			if(column != null) gnValue.setColumn_Id(column.getField());
			gnValue.setTable_Id(tableId);
			gnValue.setContainingRow_Id(rowId);
		}
		return gnValue;
	}

	/**
	 * Read values from couchbase document
	 */
	private static Map<String, Object> documentToMap(Document obj, String rowId) {
		// Copies the properties in their iteration order; a stored "id" is mirrored as "_id". A
		// null document throws here.
		Map<String, Object> result = obj.toMap();
		Map<String, Object> newResult = new LinkedHashMap<>();
		for(Iterator<String> it = result.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			
			if (key.equals("id")) {
				newResult.put("_id", result.get(key));
			}
			newResult.put(key, result.get(key));
		}
		
		// When no id is stored, rowId supplies both "id" and "_id"; with a null rowId the map has
		// no id.
		if (!newResult.containsKey("_id") && rowId != null) {
			newResult.put("id", rowId);
			newResult.put("_id", rowId);
		}

		return newResult;

	}
	
	/**
	 * Returns the result of the query, with collection maps flattened into the row
	 */
	public static List<Map<String, Object>> executeQuery(Query query) throws CouchbaseLiteException {
		// Logs the formatted query before running it.
		Logger.log(Logger.LogCategory.DATABASE, logTag, "Executing query: "+N1qlQueryFormatter.format(query));

		List<Map<String, Object>> result = new ArrayList<>();
		// Errors from execute propagate to the caller, and allResults loads every row into memory.
		ResultSet resultSet = query.execute();
		List<Result> resultList = resultSet.allResults();
		for(Result resultItem : resultList) {
			Map<String, Object> flatResultItemProperties = new LinkedHashMap<>();
			for(Iterator<String> it = resultItem.toMap().keySet().iterator(); it.hasNext();) {
				String key = it.next();
				// "id" is the result key of Meta.id, and it is mirrored as "_id" so that buildRow
				// finds the row id.
				if (key.equals("id")) {
					flatResultItemProperties.put("_id", resultItem.toMap().get(key));
				}
				// && binds tighter than ||, so a key is copied as is unless it is "_", "_default",
				// "system" or begins with "app_" in any case, and also holds a map. Such maps are
				// flattened: "_default" → {name, $tableId} puts name and $tableId at the top
				// level, where later keys overwrite earlier ones with the same name.
				if (!key.equals("_") && !key.equals("_default") && !key.equals("system") && !key.toLowerCase().startsWith("app_") || !(resultItem.toMap().get(key) instanceof Map)) {
					flatResultItemProperties.put(key, resultItem.toMap().get(key));
				} else {
					Map<String, Object> document = (Map<String, Object>) resultItem.toMap().get(key);
					for(Iterator<String> iKey = document.keySet().iterator(); iKey.hasNext();) {
						String nextKey = iKey.next();
						flatResultItemProperties.put(nextKey, document.get(nextKey));
					}
				}
			}
			result.add(flatResultItemProperties);

		}

		return result;
	}

}
