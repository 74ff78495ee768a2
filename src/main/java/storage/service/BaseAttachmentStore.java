/*
 * Stores an attachment as a run of chunks of at most 19 MiB each and reads those chunks back as
 * one stream. On write, the source is read into a fixed buffer. The first chunk takes the
 * attachment's own name and later chunks take "<name>.1", "<name>.2" and so on. Each chunk is
 * saved by writeChunk using the revision returned by the previous save. On read, AttachmentChunks
 * gathers the chunk names present in the document's attachment map and feeds them to a
 * SequenceInputStream, which asks readChunk for each one in turn. Subclasses supply only readChunk
 * and writeChunk.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.Attachment;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.resource.StreamResource;
import content.BytesContent;

public abstract class BaseAttachmentStore implements AttachmentStore {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public NamedInputStream getAttachmentStream(AgCouchDbDocument document, String attachmentId) {
    // A document with no attachment map yields null here; the AttachmentChunks constructor below
    // would otherwise fail on keySet().
    if (document.getAttachments() == null) {
      return null;
    }

    // The requested id is always the first chunk name, whether or not it is a key of the map.
    AttachmentChunks elements = new AttachmentChunks(document, attachmentId);
    if (!elements.hasMoreElements()) {
      return null;
    }
    SequenceInputStream sequenceInputStream;
    // The SequenceInputStream constructor pulls the first chunk through readChunk at once, and it
    // throws NullPointerException when that chunk is null; that case is logged and reported as
    // null.
    try {
      sequenceInputStream = new SequenceInputStream(elements);
    } catch (NullPointerException e) {
      log.error(
          "No input stream available for attachment ID " + attachmentId + " in Document " + document
              .getId());
      return null;
    }

    // The content type is taken from the first chunk's entry only.
    Attachment attachment = document.getAttachments().get(attachmentId);
    long contentLength = 0L;

    // The reported length is the sum over every chunk, e.g. chunks of 19,922,944 + 19,922,944 +
    // 5,154,112 bytes give 45,000,000.
    for (String chunkId : (List<String>) elements.chunkNames) {
      Attachment chunk = document.getAttachments().get(chunkId);
      contentLength += chunk.getContentLength();
    }

    return new NamedInputStream(attachmentId, sequenceInputStream, attachment.getContentType(),
        contentLength);
  }

  @Override
  public String saveAttachment(String docId, String revId, StreamResource streamResource)
      throws IOException {

    // The source stream is closed quietly in finally, whether writeChunks returns or throws.
    java.io.InputStream inputStream = streamResource.openStream();
    try {
      return writeChunks(docId, revId, streamResource.getName(), inputStream,
          streamResource.getUrl());
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private String writeChunks(String docId,
                             String revId,
                             String attachmentName,
                             java.io.InputStream inputStream, String attachmentURL)
      throws IOException {

    // An empty or null docId is rejected before any chunk is written.
    if (StringUtils.isEmpty(docId)) {
      throw new IllegalArgumentException("docId can't be empty");
    }
    // 19 * 1024 * 1024 = 19,922,944 bytes per chunk; the same array is refilled on every pass.
    int maxBytesToRead = 19 * 1024 * 1024;
    byte[] bytes = new byte[maxBytesToRead];
    int chunkIndex = 0;
    while (true) {
      // Chunk 0 keeps the plain name, e.g. "a.pdf", then "a.pdf.1", "a.pdf.2"; the reader depends
      // on this scheme to find them again.
      String name = chunkIndex == 0 ? attachmentName : attachmentName + "." + chunkIndex;
      // IOUtils.read keeps reading until the buffer is full or the stream ends. A 45,000,000-byte
      // input gives two full chunks and then 5,154,112 bytes, which stops the loop. An input that
      // is an exact multiple of the chunk size, or an empty input, ends with a chunk of 0 bytes.
      int read = IOUtils.read(inputStream, bytes);

      StreamResource streamResource = new StreamResource(new BytesContent(bytes, read), name,
          attachmentURL);
      // Each write returns the revision that the next write must use, and the last one is returned
      // to the caller.
      revId = writeChunk(docId, revId, streamResource);
      if (read < maxBytesToRead) {
        break;
      }
      chunkIndex++;
    }
    return revId;
  }

  /**
   * Returns the stream of one named attachment of the document; a null result for the first chunk
   * makes getAttachmentStream return null.
   */
  protected abstract NamedInputStream readChunk(AgCouchDbDocument document, String attachmentId);

  /**
   * Stores one chunk under the resource's name against the given revision and returns the new
   * revision id.
   */
  protected abstract String writeChunk(String docId, String revId,
                                       StreamResource streamResource);

  /**
   * Enumerates the chunk streams in name order, opening each one only when nextElement is called.
   */
  protected class AttachmentChunks implements Enumeration<NamedInputStream> {

    private final AgCouchDbDocument document;

    /**
     * Holds the base id followed by consecutive suffixes, stopping at the first gap: keys "a",
     * "a.1", "a.3" give ["a", "a.1"].
     */
    private final List chunkNames;
    /**
     * -1 means nothing has been handed out yet; nextElement pre-increments before each read.
     */
    private int index = -1;

    public AttachmentChunks(AgCouchDbDocument document, String attachmentId) {
      this.document = document;
      chunkNames = new ArrayList();
      chunkNames.add(attachmentId);
      // This local counter shadows the field and only drives the suffix scan.
      int index = 1;
      final Set attachmentKeys = document.getAttachments().keySet();
      while (attachmentKeys.contains(attachmentId + "." + index)) {
        chunkNames.add(attachmentId + "." + index);
        index++;
      }
    }

    @Override
    public NamedInputStream nextElement() {
      return readChunk(document, (String) chunkNames.get(++index));
    }

    @Override
    public boolean hasMoreElements() {
      return index + 1 < chunkNames.size();
    }

  }

}
