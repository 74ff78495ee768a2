package storage.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collection;
import java.util.List;

import app.resource.StreamResource;

/**
 * Stores files in file containers that hold the file's attachments. Thumbnails live in separate
 * containers.
 */
public interface FileStore {

  /**
   * thumbnailOnly selects which container is looked up for fileId.
   */
  NamedInputStream getFile(String fileId, boolean thumbnailOnly);

  FileContainer createThumbnailContainer(StreamResource attachmentResource,
                                         StreamResource thumbnailAttachmentResource, String name,
                                         Table table, Column column, String recordId,
                                         boolean replicateFile);

  /**
   * Creates new file container.
   *
   * @param attachmentResource attachment resource content
   * @param containerName file name to be stored
   * @param table Table, where file belongs to
   * @param column Column, where file belongs to
   * @param recordId Record id, where file belongs to
   * @param ignoreSize whether to skip file size validation
   * @return Created file container
   */
  FileContainer createFileContainer(StreamResource attachmentResource, String containerName,
                                    Table table, Column column, String recordId,
                                    boolean ignoreSize, boolean replicateFile);

  /**
   * Removes the containers with the given IDs.
   */
  void deleteFiles(Collection fileIds);

  /**
   * Stores the file owner (field, row, table, app) of each given container.
   */
  void updateFileOwners(Collection fileContainers);

  /**
   * Get file containers from store.
   *
   * @param fileIds Collection of file ids
   * @return List of file containers.
   */
  List getFiles(Collection fileIds);

  /**
   * thumbnailOnly selects the thumbnail container rather than the main one.
   */
  FileContainer findFileContainer(String fileId, boolean thumbnailOnly);

  FileContainer getFileContainerById(String containerId);

}
