/*
 * Holds a process-wide StorageHandler that wires up the app's storage layer. On first use it takes
 * the DatabaseManager, resets the replicator listeners and builds the data and translation
 * services once. The create methods, by contrast, build fresh DAO and service stacks for a given
 * app id on every call. It also keeps the current Android context (preferring the live
 * LayoutActivity), the loaded variables map and one lazily created TransactionQueue. Callers reach
 * it through getInstance or getInstanceWithContext; both build the services before returning, so
 * dataService and syncService are non-null after either call.
 */
package com.obrolio.storage;

import android.content.Context;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.api.service.FileServiceImpl;
import com.talrovik.ag.storage.api.service.RequestService;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;

import app.core.TranslationService;
import app.data.DataHandler;
import app.query.RowQuery;

import checks.ModificationTracker;
import checks.RecordChecker;

import app.actions.DeviceSerial;

import logging.Logger;

import app.query2.CommandRequestService;
import app.query2.CouchAttachmentStore;
import app.query2.CouchEntryService;
import app.query2.CouchbaseRequestDao;
import app.query2.CouchbaseRowQuery;
import app.query2.ConfigurationSetStore;
import app.query2.ConfigurationSetTypeService;
import app.query2.DataEntryHandler;
import app.query2.DelegatingTableService;
import app.query2.EntryStore;
import app.query2.FileContainerStore;
import app.query2.PermissiveTableFilter;
import app.query2.TableRepository;
import app.query2.TranslationResources;

import app.replication.DatabaseManager;
import app.replication.ReplicatorRegistry;

import app.provider.ConfigurationSetTypeProvider;
import app.replication2.DataService;
import com.talrovik.ag.storage.api.service.EntryService;
import app.service.AppTableService;

import app.replication2.ReplicationDataService;
import app.replication2.ReplicationSetup;

import app.resources.ResourceUtils;

import app.diagnostics.BitmapUtils;
import app.diagnostics.NumberUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage handler
 */
public class StorageHandler {
	
	/**
	 * Current instance of the storage handler
	 */
	public static StorageHandler instance;
	
	/**
	 * Flag whether db initialization has been finished
	 */
	private boolean dbInitialized = false;
	
	/**
	 * Flag whether storage is ready
	 */
	private boolean storageReady = false;
	
	/**
	 * Stored context
	 */
	private Context context;
	/**
	 * Created on the first getTransactionQueue call and then shared by every caller of this
	 * handler.
	 */
	TransactionQueue transactionQueue = null;


	public String errorMessage = null;
	/**
	 * Stays null until initializeServices runs; its null state is what makes initialization happen
	 * only once.
	 */
	protected DatabaseManager database = null;

	/**
	 * Set by loadVariables, which may store null; getVariables then swaps in an empty map.
	 */
	Map<String, Variable> variables;

	private static String TAG = "com.obrolio.storage.i";

	protected DataService dataService = null;

	protected TranslationService syncService = null;


	/**
	 * Resolve application id if reference is external
	 */
	public static String resolveAppId(String tableName) {
		// Defaults to the current launcher app. For an external reference, the id is the text
		// after the first '/' and before the first '_'. Example: a second segment of app1_orders
		// gives app1.
		String resolvedAppId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		if (tableName.startsWith(ResourceUtils.EXTERNAL_TABLE_PREFIX)) {
			resolvedAppId = tableName.split("/")[1].split("_")[0];
		}
		return resolvedAppId;
	}

	/**
	 * Resolve TableName if reference is external
	 */
	public static String resolveTableName(String tableName) {
		if (tableName.startsWith(ResourceUtils.EXTERNAL_TABLE_PREFIX)) {
			// Takes the piece between the first and second '_' of that segment, so app1_orders
			// gives orders and app1_order_lines gives order.
			return tableName.split("/")[1].split("_")[1];
		} else
			return tableName;
	}
	
	/**
	 * Retrieves instance of Storage Engine handler
	 *
	 * @return Storage Engine handler
	 */
	public static StorageHandler getInstance() {
		// Lazy creation without a lock; initializeServices itself is synchronized and does nothing
		// after its first run.
		if (instance == null) {
			instance = new StorageHandler();
		}
		// Falls back to the application context only when none is stored, so an activity context
		// set earlier is kept.
		if (instance.context == null) {
			instance.setContext(ObrolioLauncherApplication.getAppContext());
		}
		instance.initializeServices();
		return instance;
	}

	/**
	 * Retrieves instance of Storage Engine handler
	 *
	 * @return Storage Engine handler
	 */
	public static StorageHandler getInstanceWithContext(Context context) {
		if (instance == null) {
			instance = new StorageHandler();
		}
		// A LayoutActivity always replaces the stored context; any other context is used only when
		// none is stored yet.
		if (context instanceof LayoutActivity || instance.getContext() == null) {
			instance.setContext(context);
		}
		instance.initializeServices();
		return instance;
	}

	private synchronized void initializeServices() {
		if (database == null) {
			database = DatabaseManager.getInstance();
			// Listeners already registered on the shared registry are dropped before the new
			// ReplicationSetup is built.
			ReplicatorRegistry.getInstance().clearChangeListeners();
			ReplicatorRegistry.getInstance().clearErrorListeners();
			ReplicationSetup replicationManager = new ReplicationSetup(database);
			syncService = new TranslationResources();
			dataService = new ReplicationDataService( replicationManager );
			Logger.log(Logger.LogCategory.OTHER, TAG, "StorageHandler instanced!");
		}
	}

	/**
	 * Order matters: variables must be in the map before restoreVariableValues runs, because it
	 * reads them through getVariables.
	 */
	public void loadVariables() {
		// Load variables from variables.xml
		variables = VariablesLoader.loadVariables();
		// Restore persisted variable values
		VariablesLoader.restoreVariableValues();
	}

	/**
	 * Builds a new attachment store, configuration set store and service for appId on each call.
	 */
	public ConfigurationSetTypeProvider createDocumentStore(String appId) {
		CouchAttachmentStore couchbaseAttachmentDao = new CouchAttachmentStore(appId);
		ConfigurationSetStore configurationSetDao = new ConfigurationSetStore( DatabaseManager.getInstance(), couchbaseAttachmentDao);
		return new ConfigurationSetTypeService( configurationSetDao );
	}

	public Context getContext() {

		// To prevent storing replaced Activity context
		if (context == null ||
				!(context instanceof LayoutActivity) && LayoutActivity.instance != null) {
			// A stored non-activity context, or none at all, is replaced by
			// LayoutActivity.instance when one exists; the result can still be null if both are
			// absent.
			context = LayoutActivity.instance;
		}
		return context;
	}

	public DatabaseManager getDatabase() {
		return database;
	}

	public EntryService getEntryService(String appId) {
		// Every call builds a new stack for appId: table repository, entry store, attachment
		// store, file store and file service.
		TableRepository tableAccessor = new TableRepository(appId);
		EntryStore entryDao = new EntryStore(appId);
		CouchAttachmentStore attachmentDao = new CouchAttachmentStore(appId);
		FileContainerStore fileDao = new FileContainerStore( appId, DatabaseManager.getInstance(), attachmentDao);
		FileService fileService = new FileServiceImpl( fileDao, tableAccessor, entryDao, BitmapUtils.createScaler());

		// The anonymous RecordChecker returns TRUE for every record, so this check never rejects
		// an entry.
		return new CouchEntryService( entryDao, fileService, tableAccessor, new PermissiveTableFilter(), new RecordChecker() {
			@Override
			public Object check(String typeId, Table type, Map columns) {
				return Boolean.TRUE;
			}
		}, new ModificationTracker());
	}

    /**
     * Creates FileService for ObrolioApp storage
     *
     * @param appId Application identifier
     */
    public FileService createFileService(String appId) {
		TableRepository tableAccessor = new TableRepository(appId);
		CouchAttachmentStore attachmentDao = new CouchAttachmentStore(appId);
		EntryStore entryDao = new EntryStore(appId);
		FileContainerStore fileDao = new FileContainerStore( appId, DatabaseManager.getInstance(), attachmentDao);
		// Same wiring as the file service inside getEntryService, without the entry service
		// around it.
		FileService fileService = new FileServiceImpl( fileDao, tableAccessor, entryDao, BitmapUtils.createScaler());
		return fileService;
    }

	/**
	 * Creates row query for the given application
	 *
	 * @param appId Application identifier
	 */
	public RowQuery createFileStorage(String appId) {
		return new CouchbaseRowQuery(appId);
	}

	public DataService getDataService() {

		return dataService;
	}

	/**
	 * Creates request service
	 *
	 * @param appId Application identifier
	 */
	public RequestService createRequestService(String appId) {
        TableRepository tableAccessor = new TableRepository( appId);
        CouchAttachmentStore attachmentDao = new CouchAttachmentStore(appId);
		EntryStore entryDao = new EntryStore(appId);
		CouchbaseRequestDao requestDao = new CouchbaseRequestDao(appId);
                FileContainerStore fileDao = new FileContainerStore( appId, DatabaseManager.getInstance(), attachmentDao);
		FileService fileService = new FileServiceImpl( fileDao, tableAccessor, entryDao, BitmapUtils.createScaler());
		// Built the same way as in getEntryService. The request service shares this table
		// accessor, attachment store and file service.
		EntryService entryService = new CouchEntryService(entryDao, fileService, tableAccessor, new PermissiveTableFilter(), new RecordChecker() {
			@Override
			public Object check(String typeId, Table type, Map columns) {
				return Boolean.TRUE;
			}
		}, new ModificationTracker());

		// DeviceSerial.getSerial() is read each time a request service is built.
		return new CommandRequestService( requestDao, tableAccessor, attachmentDao, entryService, fileService, DeviceSerial.getSerial());
	}

	/**
	 * Creates table service
	 *
	 * @param appId Application identifier
	 */
	public AppTableService createTableAccessor(String appId) {

		TableRepository tableDao = new TableRepository( appId);
		// Returns a new repository and service on each call; PurgeFilterLoader calls this once per
		// table name.
		return new DelegatingTableService( tableDao);
	}

	public TransactionQueue getTransactionQueue() {
		// Not synchronized; the first caller creates the queue that every later caller shares.
		if (transactionQueue == null) {
			transactionQueue = new TransactionQueue();
		}
		return transactionQueue;
	}

	public TranslationService getSyncService() {
		return syncService;
	}

	public Map<String, Variable> getVariables() {
		if (variables == null) {
			// The empty map is stored, so entries that callers add to it stay until loadVariables
			// replaces the map.
			variables = new HashMap<>();
		}
		return variables;
	}

	/**
	 * @return new storage backend
	 */
	public DataHandler createStorageBackend() {
		// Returns a new DataEntryHandler on each call; TransactionQueue asks for one per
		// transaction.
		DataEntryHandler dataEntryHandler = new DataEntryHandler();
		return dataEntryHandler;
	}

	public String localizeDecimal(String number) {
		// The same localisation as NumberUtils; a null value passes through unchanged.
		return NumberUtils.localizeDecimal(number);
	}

	/**
	 * Sets application context
	 *
	 * @param context Context
	 */
	public void setContext(Context context) {
		// Overwrites unconditionally; getContext may still swap it for LayoutActivity.instance
		// later.
		this.context = context;
	}
}
