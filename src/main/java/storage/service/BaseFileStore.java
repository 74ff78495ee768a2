/*
 * Manages file containers whose content lives as chunked attachments in the AttachmentStore.
 * Creating a container fills in its owner details and runs prepareContainer. It then uploads the
 * content under the container's id and revision, and finally reloads the container by id. Reading
 * finds the container, picks a non-thumbnail attachment key and returns the merged chunk stream.
 * Thumbnail creation saves two containers: the first holds the thumbnail upload, and the returned
 * one holds the main upload and records the first container's id as its thumbnail id.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.FileOwner;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import java.io.IOException;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.resource.StreamResource;
import app.util.Filters;
import app.util.StringFilter;

public abstract class BaseFileStore implements FileStore {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Accepts only keys that isThumbnailId rejects; apply casts each candidate to String.
   */
  private final StringFilter thumbnailFilter = new StringFilter() {

    @Override
    public boolean apply(Object o) {
      return accept((String) o);
    }

    public boolean accept(String key) {
      return !isThumbnailId(key);
    }

  };
  private final AttachmentStore attachmentStore;

  public BaseFileStore(AttachmentStore attachmentStore) {
    this.attachmentStore = attachmentStore;
  }

  @Override
  public NamedInputStream getFile(String fileContainerId, boolean thumbnailOnly) {
    // The start time is used only for the trace log below.
    long now = System.currentTimeMillis();
    FileContainer fileContainer = findFileContainer(fileContainerId, thumbnailOnly);
    // A missing container or one with an empty attachment map gives null.
    if (!this.hasAttachments(fileContainer)) {
      return null;
    }

    NamedInputStream attachmentStream = getAttachmentStream(fileContainer);
    long t2 = System.currentTimeMillis();
    log.trace("getFile time: {}ms", (t2 - now));
    return attachmentStream;
  }

  @Override
  public FileContainer createThumbnailContainer(StreamResource attachmentResource,
                                                StreamResource thumbnailAttachmentResource,
                                                String thumbnailFileName, Table table,
                                                Column column, String recordId,
                                                boolean replicateFile) {
    String companyId = table.getCompany();
    String columnType = column.getDataTypeDefinitionId();
    String field = column.getField();

    FileContainer fileContainer = new FileContainer();
    fileContainer.setFileName(thumbnailFileName);
    fileContainer.setCompany(companyId);
    fileContainer.setColumnType(columnType);
    fileContainer.setFileOwner(new FileOwner(field, recordId, table.getId(), table.getAppId()));
    // Only the container holding the thumbnail upload skips size checks; the other container keeps
    // FileContainer's default.
    fileContainer.setIgnoreSize(true);
    fileContainer.setReplicateFile(replicateFile);
    fileContainer.setTimestamp(System.currentTimeMillis());
    saveFileContainer(fileContainer, thumbnailAttachmentResource);

    FileContainer thumbnailFileContainer = new FileContainer();
    thumbnailFileContainer.setFileName(thumbnailFileName);
    // Links this container to the one saved above, so saveFileContainer must have left that
    // container with its id.
    thumbnailFileContainer.setThumbnailId(fileContainer.getId());
    thumbnailFileContainer.setCompany(companyId);
    thumbnailFileContainer.setColumnType(columnType);
    thumbnailFileContainer.setFileOwner(new FileOwner(field, recordId, table.getId(),
        table.getAppId()));
    thumbnailFileContainer.setReplicateFile(replicateFile);
    thumbnailFileContainer.setTimestamp(System.currentTimeMillis());
    saveFileContainer(thumbnailFileContainer, attachmentResource);

    // Reloads the container so the caller gets the stored state of the main-upload container, not
    // the in-memory object.
    return getFileContainerById(thumbnailFileContainer.getId());
  }

  @Override
  public FileContainer createFileContainer(StreamResource attachmentResource, String fileName,
                                           Table table,
                                           Column column, String recordId,
                                           boolean ignoreSize, boolean replicateFile) {
    FileContainer fileContainer = new FileContainer();

    fileContainer.setFileName(fileName);
    fileContainer.setCompany(table.getCompany());
    fileContainer.setColumnType(column.getDataTypeDefinitionId());
    fileContainer.setFileOwner(new FileOwner(column.getField(), recordId, table.getId(),
        table.getAppId()));
    fileContainer.setIgnoreSize(ignoreSize);
    fileContainer.setReplicateFile(replicateFile);
    fileContainer.setTimestamp(System.currentTimeMillis());
    saveFileContainer(fileContainer, attachmentResource);

    // Reloads by id, so the result reflects whatever the store saved.
    return getFileContainerById(fileContainer.getId());
  }

  protected boolean hasAttachments(FileContainer fileContainer) {
    // MapUtils.isNotEmpty is false for both a null and an empty attachment map.
    return fileContainer != null && MapUtils.isNotEmpty(fileContainer.getAttachments());
  }

  /**
   * Finds the first attachment that is not a thumbnail and returns its stream. If file is large,
   * it is split to several parts. So the returned stream is the merged stream of all parts.
   */
  public NamedInputStream getAttachmentStream(FileContainer fileContainer) {
    //@formatter:off
    String attachmentId = Filters.findFirstMatch(fileContainer.getAttachments().keySet(), thumbnailFilter);
    // A container whose keys all have thumbnail prefixes is logged and yields null.
    if (attachmentId == null) {
      log.warn("there is no attachmentId matching criteria(thumbnail={}, attachmentIds: {})", false, fileContainer.getAttachments().keySet());
      return null;
    }
    return attachmentStore.getAttachmentStream(fileContainer, attachmentId);
  }

  protected boolean isThumbnailId(String attachmentId) {
    // Keys starting with either "blob_/$thumbnail" or "$thumbnail" count as thumbnails.
    return attachmentId.startsWith("blob_/$thumbnail") || attachmentId.startsWith("$thumbnail");
  }

  /**
   * upload attachment and save file container.
   */
  protected void saveFileContainer(FileContainer fileContainer, StreamResource attachmentResource) {
    // prepareContainer runs before the upload, so any id or revision it sets is what the
    // attachment is saved under.
    prepareContainer(fileContainer);
    try {
      attachmentStore.saveAttachment(fileContainer.getId(), fileContainer.getRevision(),
          attachmentResource);
    } catch (IOException e) {
      // IOException from the upload is rethrown unchecked, so callers of the create methods see a
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }

  protected abstract void prepareContainer(FileContainer fileContainer);

}
