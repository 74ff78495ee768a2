package storage.service;

import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;

import java.util.List;

/**
 * Creates, loads and saves modification requests. The find method returns the requests of one
 * assignment ID.
 */
public interface ModificationRequestStore {

  ModificationRequest getModificationRequest(String id);

  List findModificationRequests(String assignmentId);

  void saveModificationRequest(ModificationRequest modificationRequest);

  void createModificationRequest(ModificationRequest modificationRequest);

}
