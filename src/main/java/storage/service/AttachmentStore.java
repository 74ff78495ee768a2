package storage.service;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

import app.resource.StreamResource;

/**
 * Reads and writes document attachments. Saving returns the new revision ID, which any later write
 * to the same document has to use.
 */
public interface AttachmentStore {

  /**
   * Returns InputStream for the attachment.
   *
   * @param document a document with the attachment
   * @param attachmentId an attachment ID
   */
  NamedInputStream getAttachmentStream(AgCouchDbDocument document, String attachmentId);

  /**
   * Saves provided attachment to the storage.
   *
   * @param docId a document ID
   * @param revId a revision ID
   * @param streamResource provided attachment
   * @return new revision ID
   * @throws IOException On error
   */
  String saveAttachment(String docId, String revId, StreamResource streamResource)
      throws IOException;

}
