package storage.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import app.resource.StreamResource;

/**
 * In-memory stores under the storage services' base classes, for tests: documents live in maps
 * instead of Couchbase databases.
 */
public final class MemoryStores {

  static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private MemoryStores() {
  }

  /** Attachments by document id and chunk name. */
  public static class Attachments extends BaseAttachmentStore {

    public final Map<String, Map<String, byte[]>> chunks = new HashMap<>();
    /**
     * Keyed by document id and chunk name joined with a slash, e.g. "f1/clip.1".
     */
    private final Map<String, String> types = new HashMap<>();

    /** The document as a store gives it back: its attachments listed with their lengths. */
    public FileContainer document(String docId, Map<String, Object> fields) {
      // Copies fields first, so the _id and _attachments put below win over any same keys in
      // fields.
      Map<String, Object> map = new LinkedHashMap<>(fields);
      Map<String, Object> attachments = new LinkedHashMap<>();
      for (Map.Entry<String, byte[]> chunk : chunks.getOrDefault(docId, new HashMap<>()).entrySet()) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("content_type", types.get(docId + "/" + chunk.getKey()));
        // Each chunk is listed as its own attachment, with its stored type and its byte length.
        attachment.put("length", chunk.getValue().length);
        attachments.put(chunk.getKey(), attachment);
      }
      map.put("_id", docId);
      map.put("_attachments", attachments);
      return MAPPER.convertValue(map, FileContainer.class);
    }

    @Override
    protected NamedInputStream readChunk(AgCouchDbDocument document, String attachmentId) {
      // Gives back the bytes writeChunk stored under this document id and chunk name.
      byte[] bytes = chunks.get(document.getId()).get(attachmentId);
      return new NamedInputStream(attachmentId, new ByteArrayInputStream(bytes),
          types.get(document.getId() + "/" + attachmentId), bytes.length);
    }

    @Override
    protected String writeChunk(String docId, String revId, StreamResource streamResource) {
      try {
        // LinkedHashMap keeps the chunks in the order they were written; each stream is read fully
        // into memory.
        chunks.computeIfAbsent(docId, k -> new LinkedHashMap<>())
            .put(streamResource.getName(), IOUtils.toByteArray(streamResource.openStream()));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      // The resource's getUrl value is kept as the chunk's content type; the attachment test reads
      // it back as "video/mp4".
      types.put(docId + "/" + streamResource.getName(), streamResource.getUrl());
      // The revision passed in is returned unchanged; no new revision is made.
      return revId;
    }
  }

  /** File containers as JSON maps; their attachments go to an Attachments store. */
  public static class Files extends BaseFileStore {

    public final Map<String, Map<String, Object>> containers = new LinkedHashMap<>();
    private final Attachments attachments;

    public Files(Attachments attachments) {
      super(attachments);
      this.attachments = attachments;
    }

    @Override
    protected void prepareContainer(FileContainer fileContainer) {
      // Every prepared container gets a fresh random id, replacing any id it had, and is stored as
      // a field map.
      fileContainer.setId(UUID.randomUUID().toString());
      containers.put(fileContainer.getId(), MAPPER.convertValue(fileContainer, Map.class));
    }

    @Override
    public FileContainer getFileContainerById(String containerId) {
      Map<String, Object> fields = containers.get(containerId);
      // An unknown id gives null; otherwise the fields are turned back into a container together
      // with the attachments stored for that id.
      return fields == null ? null : attachments.document(containerId, fields);
    }

    @Override
    public FileContainer findFileContainer(String fileId, boolean thumbnailOnly) {
      // The file id is looked up as a container id; thumbnailOnly makes no difference here.
      return getFileContainerById(fileId);
    }

    @Override
    public List getFiles(Collection fileIds) {
      List files = new ArrayList();
      for (Object id : fileIds) {
        files.add(getFileContainerById((String) id));
      }
      return files;
    }

    @Override
    public void deleteFiles(Collection fileIds) {
      // Only the containers are removed; their chunks stay in the Attachments store.
      containers.keySet().removeAll(fileIds);
    }

    @Override
    public void updateFileOwners(Collection fileContainers) {
      for (Object container : fileContainers) {
        // Only the owner field of the stored map is replaced, converted to a map like the rest of
        // the fields.
        Map<String, Object> fields = containers.get(((FileContainer) container).getId());
        fields.put(FileContainer.FILE_OWNER,
            MAPPER.convertValue(((FileContainer) container).getFileOwner(), Map.class));
      }
    }
  }

  /** Requests by id; a stored request gets a new id, as a new document does. */
  public static class Requests implements ModificationRequestStore {

    public final Map<String, ModificationRequest> requests = new LinkedHashMap<>();

    @Override
    public ModificationRequest getModificationRequest(String id) {
      return requests.get(id);
    }

    @Override
    public List findModificationRequests(String assignmentId) {
      List found = new ArrayList();
      for (ModificationRequest request : requests.values()) {
        // Only UpdateEntryRequest instances whose document id equals assignmentId match; other
        // request types are never returned.
        if (request instanceof UpdateEntryRequest
            && assignmentId.equals(((UpdateEntryRequest) request).getDocId())) {
          found.add(request);
        }
      }
      return found;
    }

    @Override
    public void saveModificationRequest(ModificationRequest modificationRequest) {
      // Keeps the request's own id, so saving again replaces the earlier one.
      requests.put(modificationRequest.getId(), modificationRequest);
    }

    @Override
    public void createModificationRequest(ModificationRequest modificationRequest) {
      // Gives the request a new random id before storing it, so creating one never overwrites
      // another.
      modificationRequest.setId(UUID.randomUUID().toString());
      requests.put(modificationRequest.getId(), modificationRequest);
    }
  }

  /** Tables by id. */
  public static class Tables implements TableStore {

    public final Map<String, Table> tables = new HashMap<>();

    @Override
    public Table findTable(String companyId, String appId, String tableId) {
      // companyId and appId are not used; tables are found by id alone, and findTables returns
      // every table.
      return tables.get(tableId);
    }

    @Override
    public List findTables(String companyId, String appId) {
      return new ArrayList(tables.values());
    }

    @Override
    public Table getTableById(String tableId) {
      return tables.get(tableId);
    }
  }
}
