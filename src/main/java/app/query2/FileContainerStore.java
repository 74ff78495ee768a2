/*
 * Stores FileContainer records as Couchbase Lite documents and rebuilds them on read. Creation
 * goes through prepareContainer, which saves the container as a new document and assigns it the
 * generated id. Reads go through findDocument, which checks the current app's databases before
 * this store's database, and then restore attachment lengths from the document's blobs. Owner
 * updates rewrite one property in this store's database, and deletion does nothing.
 */
package app.query2;

import com.couchbase.lite.Blob;
import com.couchbase.lite.ConcurrencyControl;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableDocument;
import com.talrovik.ag.storage.api.entity.Attachment;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.ObjectListConverter;

import app.replication.DatabaseManager;
import app.replication2.ReplicationSetup;
import storage.service.AttachmentStore;
import storage.service.BaseFileStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Couch DB implementation of file store.
 */
public class FileContainerStore extends BaseFileStore {

	/** Database manager used to access documents and repositories */
	DatabaseManager databaseManager;
	
	/** Database name */
	String databaseName;
	
	
	/**
	 * Create a new FileContainerStore.
	 * 
	 * @param databaseName Name of the database used to store file containers
	 * @param dbManager Database manager used to access documents with
	 * @param attachmentStore Attachment store
	 */
	public FileContainerStore(String databaseName, DatabaseManager dbManager, AttachmentStore attachmentStore) {
		super(attachmentStore);
		this.databaseManager = dbManager;
		this.databaseName = databaseName;
	}
	

	/** Restores the stored attachment lengths for given file container. */
    private void restoreAttachmentLengths(Document doc, FileContainer fileContainer) {
		// Lengths are taken from the stored blobs and matched by chunk path against the keys of
		// the container's attachment map; a path present on only one side is skipped.
		Dictionary attachments = doc.getDictionary("_attachments");
		if (attachments != null && fileContainer.getAttachments() != null) {
			try {
				// setLength is looked up reflectively and made accessible so the length can be set
				// from outside Attachment; a reflection or invocation failure is printed and
				// leaves the remaining lengths unset.
				Method setAttachmentLength = Attachment.class.getDeclaredMethod("setLength", long.class);
				setAttachmentLength.setAccessible(true);
				for (String chunkPath : attachments.getKeys()) {
					Blob blob = attachments.getBlob(chunkPath);
				    Attachment attachment = fileContainer.getAttachments().get(chunkPath);
					if (blob != null && attachment != null) {
						setAttachmentLength.invoke(attachment, blob.length());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	

	/**
	 * Looks up the document in the app databases first, then in this store's database.
	 */
	private Document findDocument(String currentId) {
        // The first app database holding the id wins; iteration order over the HashSet decides
        // among several.
        HashSet<String> ids = ReplicationSetup.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for(String key: ids){
            Document doc = databaseManager.getDatabase(key).getDocument(currentId);
            if (doc != null) {
                return doc;
            }
        }

		return databaseManager.getDatabase(this.databaseName).getDocument(currentId);
	}
	
	
	@Override
	public void deleteFiles(Collection fileContainerIds) {
		// nothing happens, the entry is left behind
	}

	
	@Override
	public void updateFileOwners(Collection fileContainers) {
		// Only this store's database is updated, and containers without a document there are
		// skipped.
		Database database = DatabaseManager.getInstance().getDatabase(databaseName);
		for (Object fileContainer : fileContainers) {
			FileContainer container = (FileContainer) fileContainer;
			Document doc = database.getDocument(container.getId());
			if (doc == null) {
				continue;
			}
			MutableDocument file = doc.toMutable();
			// The owner is converted to a Map so it is stored as a nested dictionary under
			// FILE_OWNER, leaving the other properties untouched.
			file.setValue(FileContainer.FILE_OWNER,
					ObrolioLauncherApplication.objectMapper.convertValue(container.getFileOwner(), Map.class));
			try {
				database.getDefaultCollection().save(file, ConcurrencyControl.LAST_WRITE_WINS);
			} catch (CouchbaseLiteException e) {
				// A failed save stops the loop, and containers saved before it stay saved.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public List getFiles(Collection fileContainerIds) {
		List files = new ArrayList();
		for (Object fileContainerId : fileContainerIds) {
			// A missing id adds null at that position, so the result keeps the input's size and
			// order.
			FileContainer fileContainer = getFileContainerById((String) fileContainerId);
			files.add(fileContainer);
		}
		return files;
	}

	@Override
	public FileContainer findFileContainer(final String id, final boolean thumbnail) {
		// The thumbnail flag does not change the lookup; the full container is returned.
		return getFileContainerById(id);
	}
	

	@Override
	public FileContainer getFileContainerById(String id) {
		FileContainer fileContainer = null;
		Document doc = findDocument(id);

		if (doc != null) {
			fileContainer = ObjectListConverter.convert(doc.toMap(), FileContainer.class);
			// The document id is copied onto the container, overriding any id value in the mapped
			// body.
			fileContainer.setId(doc.getId());
			restoreAttachmentLengths(doc, fileContainer);
		}
		return fileContainer;
	}
	
	
	@Override
	protected void prepareContainer(FileContainer container) {
	    // A new MutableDocument gets a generated id, which is copied to the container before
	    // saving so the caller can read it.
	    MutableDocument file = new MutableDocument();
        // The map is built before the id is assigned, so the saved body holds the container's
        // previous id value, not the new one.
        Map map = ObrolioLauncherApplication.objectMapper.convertValue(container, Map.class);
        try {
            file.setData(map);
            container.setId(file.getId());
            DatabaseManager.getInstance().getDatabase(databaseName).getDefaultCollection().save(file, ConcurrencyControl.LAST_WRITE_WINS);
        } catch (Exception e) {

			e.printStackTrace();
			// If saving fails, the container already holds the new id but no document exists for
			// it; the failure is rethrown as a RuntimeException without its cause.
			throw new RuntimeException();
		}

	}
	

}
