/*
 * Reads configuration sets from the "system" Couchbase Lite database and turns them into
 * ConfigurationSet objects through the application's shared object mapper. A lookup by id reads
 * one document directly. A lookup by app id runs a query over documents whose $type is
 * "configurationSet". The id lookup by app name builds on that query. Failures are printed or
 * logged and come back as null rather than being thrown, so callers must handle null.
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
import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.obrolio.ObrolioLauncherApplication;

import app.access.ConfigurationSetAccess;
import app.replication.DatabaseManager;
import logging.Logger;
import logging.Logger.LogCategory;
import storage.service.AttachmentStore;
import storage.service.BaseConfigurationStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Couch DB / Replication implementation of ConfigurationSetAccess.
 */
public class ConfigurationSetStore extends BaseConfigurationStore implements ConfigurationSetAccess {

	/** Log tag */
	private static final String LOG_TAG = "o5.b";
	

	/** Database to access the configuration set with */
	private DatabaseManager databaseManager;
	
	
	/**
	 * Create a new ConfigurationSetStore
	 * 
	 * @param databaseManager Database manager to access the configuration set with.
	 * @param attachmentStore Attachment store
	 */
	public ConfigurationSetStore(DatabaseManager databaseManager, AttachmentStore attachmentStore) {
		super(attachmentStore);
		// Used only by the id lookup; the query path resolves the database through the
		// DatabaseManager singleton instead.
		this.databaseManager = databaseManager;
	}

	/**
	 * Get a config set and transforms the document to an ConfigurationSet object.
	 * 
	 * @param configSetId ID of configuration set
	 * @return Configuration set object
	 */
	@Override
	public ConfigurationSet getConfigurationSet(String configSetId) {
		if (configSetId == null) {
			return null;
		}
		ConfigurationSet configSet = null;
		try {
			// If no document has this id, getDocument yields null and the toJSON call throws; the
			// catch below then leaves configSet null.
			Document configSetDoc = databaseManager.getDatabase("system").getDefaultCollection().getDocument(configSetId);
			configSet = ObrolioLauncherApplication.objectMapper.readValue(configSetDoc.toJSON(), ConfigurationSet.class);
			// Sets the id from the lookup key, so the result carries it whatever the JSON body
			// holds.
			configSet.setId(configSetId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configSet;
	}
	
	@Override
	public ConfigurationSet getConfigurationSetByName(String appId) {

		// Selects every property plus Meta.id for documents whose $type is "configurationSet" and
		// whose appId property equals the argument.
		final Where queryBuilder = QueryBuilder.select(
				SelectResult.all(),
				SelectResult.expression(Meta.id))
				.from(DataSource.database(app.replication.DatabaseManager.getInstance().getDatabase("system")))
				.where(
						Expression.property("$type").equalTo(Expression.string("configurationSet"))
								.and(Expression.property("appId").equalTo(Expression.string(appId))));

				List requestList =  new ArrayList();

				try {
					// A query failure is logged and leaves the list empty, which the check below
					// then reports as not found.
					requestList = CouchbaseRowQuery.executeQuery(queryBuilder);
				} catch (CouchbaseLiteException e) {
					Logger.log(LogCategory.EXCEPTION, LOG_TAG, "Exception when querying: " + e.getMessage());
					e.printStackTrace();
				}

		    try {
				String valueStr;
				// Exactly one match is required: zero matches and two or more both yield null, and
				// the second case is logged as an exception.
				if (requestList.size() == 0) {
					Logger.log(LogCategory.ACTION, LOG_TAG, "No configuration set found");
					return null;
				} else if (requestList.size() > 1) {
					Logger.log(LogCategory.EXCEPTION, LOG_TAG, "more than one configuration set returned");
					return null;
				} else {
					// The row is written to a JSON string and read back as a ConfigurationSet,
					// converting it in two steps through the mapper.
					valueStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(requestList.get(0));
					return ObrolioLauncherApplication.objectMapper.readValue(valueStr, ConfigurationSet.class);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
	}
	
	
	
	@Override
	public String getConfigurationSetId(String appname) {
		// Returns null both when no set matches and when more than one does.
		ConfigurationSet conf = getConfigurationSetByName(appname);
		if (conf == null) {
			return null;
		}
		return conf.getId();
	}

}
