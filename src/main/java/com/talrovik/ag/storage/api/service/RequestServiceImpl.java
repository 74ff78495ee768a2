package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.RemoteConfirmRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import content.ContentSource;

import storage.service.AttachmentStore;
import storage.service.ModificationRequestStore;
import storage.service.TableStore;

import exceptions.EntryReferencedException;
import exceptions.MissingActorException;
import exceptions.MissingActorFieldsException;
import exceptions.MissingAttachmentException;
import exceptions.MissingEntryException;
import exceptions.SettingsException;
import exceptions.TableNotFoundException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.resource.StreamResource;

import util.FileNameHelper;
import util.FileTypes;

import storage.validation.ValidationRule;

/**
 * This class is a facade for accessing a database
 * 
 */
public abstract class RequestServiceImpl implements RequestService {

	/**
	 * Placeholder actor that addCommandExecution uses when no actor is given. Its company and user
	 * id are non-empty, so it passes validate.
	 */
	protected static final String COMPANY_OF_UNKNOWN_USER = "mainUser";

	protected static final String ID_OF_UNKNOWN_USER = "-1";

	protected static final String NAME_OF_UNKNOWN_USER = "-";

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final AttachmentStore attachmentDao;

	private final String device;

	private final EntryService entryService;

	private final FileService fileService;

	private final ModificationRequestStore requestDao;

	private final TableStore tableDao;

	/**
	 * Creates request facade service
	 * 
	 * @param requestDao
	 *            request dao
	 * @param tableDao
	 *            table dao
	 * @param attachmentDao
	 *            attachment dao
	 * @param entryService
	 *            entry service
	 * @param fileService
	 *            file service
	 * @param device
	 *            device identification
	 */
	public RequestServiceImpl(final ModificationRequestStore requestDao,
			final TableStore tableDao, AttachmentStore attachmentDao,
			EntryService entryService, FileService fileService,
			final String device) {
		this.requestDao = requestDao;
		this.tableDao = tableDao;
		this.attachmentDao = attachmentDao;
		this.entryService = entryService;
		this.fileService = fileService;
		this.device = device;
	}

	/**
	 * Helping method for updating entry values which copies the values that are
	 * not edited into the new entry.
	 * 
	 * @param table
	 *            table {@link com.talrovik.ag.storage.api.entity.Table}
	 * @param entry
	 *            contains names of newly changed columns
	 * @param previousEntry
	 *            contains previous values of other non edited columns
	 */
	private void addMissingColumns(Table table, Map<String, Object> entry,
			Map<String, Object> previousEntry) {
		// Mutates entry in place and fills only table columns. A key already in entry is kept even
		// if its value is null. Example: columns a, b, c with entry {a=1} and previous {a=0, b=2}
		// gives {a=1, b=2}, and c stays absent.
		for (Column column : table.getColumns()) {
			String fieldName = column.getField();
			if (!entry.containsKey(fieldName)
					&& previousEntry.containsKey(fieldName)) {
				entry.put(fieldName, previousEntry.get(fieldName));
			}
		}
		// $tableId always comes from the stored entry and overwrites any value the caller passed.
		entry.put("$tableId", previousEntry.get("$tableId"));
	}

	/**
	 * Creates and adds new modification request of type DELETE
	 * 
	 * @param entry
	 *            to delete
	 * @param table
	 *            containing entry
	 * @param actor
	 *            requesting delete
	 * @throws EntryReferencedException
	 *             thrown in case of entry references existence
	 */
	private void deleteEntry(final Map<String, Object> entry,
			final Table table, AgUser actor) throws EntryReferencedException {
		if (table == null) {
			throw new IllegalArgumentException("table is null");
		}
		if (table.getId().equals(entry.get("_id"))) {
			throw new IllegalArgumentException("incorrect table");
		}
		String entryId = (String) entry.get("_id");
		Set<String> references = getEntryService().getReferredToIds(entryId);
		// Self references are ignored. The first other referrer found aborts the delete, and no
		// request is stored.
		for (String ref : references) {
			if (!entryId.equals(ref)) {
				throw new EntryReferencedException(
						entryId,
						ref,
						references,
						MessageFormat
								.format("entry with id {0} is referred by entry {1}",
										entryId, ref));
			}
		}
		ModificationRequest request = new DeleteEntryRequest(entryId, actor,
				getDevice(), isTimeCheating());
		request.setReady(true);
		getRequestDao().createModificationRequest(request);
	}

	/**
	 * Validates the actor of the request and throws
	 * {@link MissingActorException} or {@link MissingActorFieldsException} if
	 * something is wrong
	 * 
	 * @param actor
	 *            actor
	 */
	private void validate(AgUser actor) {
		if (actor == null) {
			throw new MissingActorException("actor");
		}
		// Only company and userId are checked. Both gaps are collected, so one exception reports
		// all of them. The exception carries this service's device, not a device the caller
		// passed.
		List<String> missingFields = new ArrayList<String>();
		if (StringUtils.isEmpty(actor.getCompany())) {
			missingFields.add("company");
		}
		if (StringUtils.isEmpty(actor.getUserId())) {
			missingFields.add("userId");
		}
		if (missingFields.size() > 0) {
			throw new MissingActorFieldsException(device, missingFields);
		}
	}

	/**
	 * Persists new command execution modification request
	 * 
	 * @param company
	 *            company
	 * @param applicationId
	 *            application id
	 * @param name
	 *            name of the command
	 * @param content
	 *            input stream with the file
	 * @param fileName
	 *            name of the file
	 * @param actor
	 *            requesting update
	 * @param device
	 *            where request was sent from
	 * @return created modification request
	 */
	@Override
	public CommandExecutionRequest addCommandExecution(String company,
			String applicationId, String name, ContentSource content,
			String fileName, AgUser actor, String device) {
		AgUser updatedActor;
		// A missing actor is replaced by the placeholder user, so a null actor never fails
		// validation here.
		if (actor == null) {
			updatedActor = new AgUser(ID_OF_UNKNOWN_USER,
					COMPANY_OF_UNKNOWN_USER, NAME_OF_UNKNOWN_USER);
		} else {
			updatedActor = actor;
		}
		validate(updatedActor);
		CommandExecutionRequest request = new CommandExecutionRequest(company,
				applicationId, name, updatedActor, device, isTimeCheating());
		request.setFileName(fileName);
		// With content, the request is stored as not ready and is marked ready only after the
		// attachment step. It must be stored first because the attachment is keyed by its id and
		// revision.
		request.setReady(content == null);
		getRequestDao().createModificationRequest(request);
		if (content != null) {
			String fileNameWithoutExt = FileNameHelper
					.getFileNameWithoutExtension(fileName);
			// Base names over 200 characters are replaced by a generated name. The MIME type still
			// comes from the original file name.
			if (fileNameWithoutExt.length() > 200) {
				fileNameWithoutExt = FileNameHelper
						.generateFileName();
			}
			String mimeType = FileTypes.getMimeType(fileName);
			try {
				getAttachmentDao().saveAttachment(
						request.getId(),
						request.getRevision(),
						new StreamResource(content, fileNameWithoutExt, mimeType));
			} catch (IOException e) {
				// A failed save leaves the stored request not ready and is reported to the caller.
				logger.error("Can't save attachment", e);
				throw new IllegalStateException("Can't save attachment", e);
			}
			// Reloads the stored request so the ready flag is saved onto the persisted state.
			request = (CommandExecutionRequest) getRequestDao()
					.getModificationRequest(request.getId());
			request.setReady(true);
			getRequestDao().saveModificationRequest(request);
		}
		return request;
	}

	/**
	 * Persists new add entry modification request
	 * 
	 * @param tableId
	 *            of the table
	 * @param entry
	 *            to create
	 * @param actor
	 *            requesting update
	 * @return entry id
	 * @throws SettingsException
	 *             thrown in case of some entry data is not valid
	 * @throws MissingAttachmentException
	 *             thrown in case of missing attachments
	 * @throws TableNotFoundException
	 *             thrown in case of incorrect table id
	 */
	@Override
	public String addEntry(final String tableId,
			final Map<String, Object> entry, AgUser actor)
			throws SettingsException, MissingAttachmentException,
			TableNotFoundException {
		// An empty id is rejected the same way as a null one.
		if (tableId == null || tableId.isEmpty()) {
			throw new IllegalArgumentException("tableId is null");
		}
		final Table table = getTableDao().getTableById(tableId);
		if (table == null) {
			throw new TableNotFoundException("table with id=" + tableId
					+ " doesn't exist");
		}
		// Delegates with this service's device as the device name.
		CreateEntryRequest request = addEntry(table, entry, actor, getDevice());
		return request.getDocId();
	}

	/**
	 * Persists new remote confirm modification request
	 * 
	 * @param entryId
	 *            of the entry to modificate
	 * @param actor
	 *            requesting update
	 */
	@Override
	public void addRemoteConfirmRequest(String company, String moduleId,
			String tableName, String fieldName, String entryId,
			String confirmSuccessText, String confirmNoLongerPossibleText,
			String confirmRetryText, AgUser actor) {
		validate(actor);
		RemoteConfirmRequest request = new RemoteConfirmRequest(company,
				moduleId, tableName, fieldName, entryId, actor, getDevice(),
				isTimeCheating());
		request.setConfirmNoLongerPossibleText(confirmNoLongerPossibleText);
		request.setConfirmRetryText(confirmRetryText);
		request.setConfirmSuccessText(confirmSuccessText);
		request.setReady(true);
		getRequestDao().createModificationRequest(request);
	}

	/**
	 * Persists new report creation request
	 * 
	 * @param reportName
	 *            name of the report
	 * @param reportLabel
	 *            label of the report
	 * @param actor
	 *            requesting update
	 */
	@Override
	public void addReport(final String reportName, final String reportLabel,
			AgUser actor) {
		validate(actor);
		ModificationRequest request = new ReportGeneratorRequest(reportName,
				reportLabel, actor, getDevice(), isTimeCheating());
		request.setReady(true);
		getRequestDao().createModificationRequest(request);
	}

	/**
	 * Persists new delete entry modification request
	 * 
	 * @param entryId
	 *            of the entry to delete
	 * @param actor
	 *            requesting delete
	 * @throws MissingEntryException
	 *             thrown in case of entry doesn't exists
	 * @throws EntryReferencedException
	 *             thrown in case of entry references existence
	 */
	@Override
	public void deleteEntryById(String entryId, AgUser actor)
			throws MissingEntryException, EntryReferencedException {
		// The id is checked before the actor, so an empty id reports a missing entry even when the
		// actor is invalid.
		if (entryId == null || entryId.isEmpty()) {
			throw new MissingEntryException("missing entry in table");
		}
		validate(actor);
		final Map<String, Object> entry = getEntryService()
				.getEntryById(entryId);
		if (entry == null) {
			throw new MissingEntryException("missing entry in table");
		}
		// The stored entry must carry $tableId, or this fails with a NullPointerException.
		final String tableId = entry.get("$tableId").toString();
		try {
			deleteEntry(entry, getTableDao().getTableById(tableId),
					actor);
		} catch (SettingsException e) {
			throw new IllegalStateException(
					"AgValidation should not be thrown because validation is disabled");
		}
	}

	/**
	 * @return {@link AttachmentStore}
	 */
	public AttachmentStore getAttachmentDao() {
		return attachmentDao;
	}

	/**
	 * Getter for device
	 * 
	 * @return device name
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * Getter for entry service
	 * 
	 * @return {@link EntryService}
	 */
	public EntryService getEntryService() {
		return entryService;
	}

	/**
	 * @return {@link FileService}
	 */
	public FileService getFileService() {
		return fileService;
	}

	/**
	 * Getter for request dao
	 * 
	 * @return {@link ModificationRequestStore}
	 */
	public ModificationRequestStore getRequestDao() {
		return requestDao;
	}

	/**
	 * Getter for table dao
	 * 
	 * @return {@link TableStore}
	 */
	public TableStore getTableDao() {
		return tableDao;
	}

	/**
	 * Implemented by subclasses; the result is passed to every created
	 * modification request.
	 * 
	 * @return time cheating flag for new requests
	 */
	public abstract boolean isTimeCheating();

	/**
	 * Validates the values and persists a new update entry modification
	 * request.
	 * 
	 * @param entryId
	 *            of the entry to modificate
	 * @param tableId
	 *            of the table
	 * @param values
	 *            changed values of the entry
	 * @param actor
	 *            requesting update
	 * @param deviceName
	 *            device name sending the request
	 * @return created modification request
	 * @throws SettingsException
	 *             thrown in case of some entry data is not valid
	 * @throws MissingEntryException
	 *             thrown in case of incoming entry doesn't exists
	 * @throws MissingAttachmentException
	 *             thrown in case of missing attachments
	 * @throws TableNotFoundException
	 *             thrown in case of incorrect table id
	 */
	@Override
	public UpdateEntryRequest updateEntryValues(final String entryId,
			final String tableId, final Map<String, Object> values,
			AgUser actor, String deviceName) throws SettingsException,
			MissingEntryException, MissingAttachmentException,
			TableNotFoundException {
		// Argument checks run before any lookup. The actor is validated only after the table and
		// entry are found, so an unknown table or entry is reported first.
		if (values == null) {
			throw new IllegalArgumentException("entry is null");
		}
		if (StringUtils.isEmpty(entryId)) {
			throw new IllegalArgumentException("missing entry id");
		}
		if (StringUtils.isEmpty(tableId)) {
			throw new IllegalArgumentException("missing table id");
		}
		final Table table = getTableDao().getTableById(tableId);
		if (table == null) {
			throw new TableNotFoundException("table with id=" + tableId
					+ " doesn't exist");
		}
		Map<String, Object> current = getEntryService().getEntryById(entryId,
				table);
		if (current == null) {
			throw new MissingEntryException("missing entry in table");
		}
		validate(actor);
		// remember the fields that were passed in
		final Set<String> fields = new HashSet<String>(values.keySet());

		// Merges unchanged columns into values so validation sees the whole entry. fields, copied
		// just before this, still holds only the keys the caller sent.
		addMissingColumns(table, values, current);

		// Validation runs on the merged entry, before it is cut back to the sent fields.
		getEntryService().updateEntryValidate(table, values,
				false, new ValidationRule());

		// we store only the passed attributes
		for (Iterator<Map.Entry<String, Object>> iter = values.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<String, Object> entry = iter.next();
			// Drops every merged key, including $tableId unless the caller sent it.
			if (!fields.contains(entry.getKey())) {
				iter.remove();
			}
		}

		// support for removing editable fields
		for (String field : fields) {
			// A sent field that validation removed from values is stored as an explicit null, but
			// only if it is a column of the table.
			if (!values.containsKey(field)
					&& table.getColumnByFieldName(field) != null) {
				values.put(field, null);
			}
		}

		// Files are saved after trimming, so only the sent fields are considered.
		getFileService().saveFiles(entryId, values, table);

		UpdateEntryRequest request = new UpdateEntryRequest(entryId, values,
				table, actor, deviceName, isTimeCheating());
		// Earlier requests for the same entry are attached to the new one.
		request.setPreviousRequests(getRequestDao()
				.findModificationRequests(entryId));
		request.setReady(true);
		getRequestDao().createModificationRequest(request);
		return request;
	}

	/**
	 * Persists new add entry modification request
	 * 
	 * @param table
	 *            to which entry is added
	 * @param entry
	 *            to create
	 * @param actor
	 *            requesting update
	 * @param deviceName
	 *            device name sending the request
	 * @return created modification request
	 * @throws SettingsException
	 *             thrown in case of some entry data is not valid
	 * @throws MissingAttachmentException
	 *             thrown in case of missing attachments
	 */
	@Override
	public CreateEntryRequest addEntry(final Table table,
			final Map<String, Object> entry, AgUser actor, String deviceName)
			throws SettingsException, MissingAttachmentException {
		validate(actor);
		// The table is not null-checked here; addEntry(String, ...) resolves it before calling.
		getEntryService().addEntryValidate(table, entry, actor, false,
				new ValidationRule(), null);
		// No entry id exists yet, so files are saved with null and linked to the request id once
		// the request is stored.
		List<FileContainer> fileContainers = getFileService().saveFiles(null, entry,
				table);
		CreateEntryRequest request = new CreateEntryRequest(entry, table,
				actor, deviceName, isTimeCheating());
		getRequestDao().createModificationRequest(request);
		getFileService().addEntryIdToFilesSecurityFields(fileContainers, request.getId());
		// Reloaded from the store before the doc id is derived from it. Ready is set only after
		// the doc id, so a ready create request always has one.
		request = (CreateEntryRequest) getRequestDao()
				.getModificationRequest(request.getId());
		request.setDocId(CreateEntryRequest.createDocId(request));
		request.setReady(true);
		getRequestDao().saveModificationRequest(request);
		return request;
	}
}
