/*
 * Reads and writes document attachments as Couchbase Lite blobs under the "_attachments"
 * dictionary. Reads search the current app's databases before falling back to this store's own
 * database. Writes always go to this store's database, so a read returns the app database's
 * document whenever one there has the same id.
 */
package app.query2;

import com.couchbase.lite.Blob;
import com.couchbase.lite.ConcurrencyControl;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableDictionary;
import com.couchbase.lite.MutableDocument;
import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;

import app.resource.StreamResource;
import app.replication.DatabaseManager;
import app.replication2.ReplicationSetup;
import storage.service.BaseAttachmentStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;

public class CouchAttachmentStore extends BaseAttachmentStore {

    private String databaseName;

    public CouchAttachmentStore(String databaseName) {
        super();

        this.databaseName = databaseName;
    }

    /**
     * Looks up the document in the app databases first, then in this store's database.
     */
    private Document findDocument(String id) {
        // The app ids come from a HashSet, so if several app databases hold the same id, set
        // iteration order decides which document is returned.
        HashSet<String> ids = ReplicationSetup.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for(String key: ids){
            Document doc = DatabaseManager.getInstance().getDatabase(key).getDocument(id);
            if (doc != null) {
                return doc;
            }
        }

        return DatabaseManager.getInstance().getDatabase(this.databaseName).getDocument(id);
    }

    @Override
    protected NamedInputStream readChunk(AgCouchDbDocument document, String chunkName) {
        Document docCouch = findDocument(document.getId());
        // The document must exist and carry the named blob; a missing document, dictionary or blob
        // leads to a NullPointerException.
        Dictionary dict = docCouch.getDictionary("_attachments");
        Blob blob = dict.getBlob(chunkName);
        // The whole blob is loaded into memory and served from a byte array, together with its
        // stored content type and length.
        return new NamedInputStream(chunkName, new ByteArrayInputStream(blob.getContent()), blob.getContentType(), blob.length());
    }

    @Override
    protected String writeChunk(String documentId, String attachmentPath, StreamResource attachment) {
        Database database = DatabaseManager.getInstance().getDatabase(this.databaseName);
        // The document must already exist in this store's database; this method adds attachments
        // to it and never creates it.
        MutableDocument doc = database.getDocument(documentId).toMutable();

        try {
            MutableDictionary dict;

            // Existing attachments are copied into a mutable dictionary, so adding this blob keeps
            // the others; a blob with the same name is replaced.
            if (doc.getDictionary("_attachments") != null) {
                dict = doc.getDictionary("_attachments").toMutable();
            } else {
                dict = new MutableDictionary();
            }

            try (InputStream in = attachment.openStream()) {
                dict.setBlob(attachment.getName(), new Blob(attachment.getUrl(), IOUtils.toByteArray(in)));
            }
            doc.setDictionary("_attachments", dict);

            // LAST_WRITE_WINS overwrites a concurrent change instead of failing on conflict.
            database.getDefaultCollection().save(doc, ConcurrencyControl.LAST_WRITE_WINS);

            return doc.getId();

        } catch (IOException | CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O or database failure, which has already been printed.
        throw new RuntimeException();
    }

}
