package app.query2;

import com.talrovik.ag.storage.api.service.EntryServiceImpl;
import com.talrovik.ag.storage.api.service.FileService;

import app.provider.EntryServiceProvider;
import checks.ModificationTracker;
import checks.RecordChecker;
import storage.service.EntryStore;
import storage.service.TableStore;
import storage.service.ValidationService;

/**
 * Service for entry maintenance.
 */
public class CouchEntryService extends EntryServiceImpl implements EntryServiceProvider {

    /** Stored entries */
    EntryStore entryStore;


    /**
     * Constructor.
     *
     * @param entryStore Entry storable
     * @param fileService File service
     * @param ts Table store
     * @param vs Validation service
     * @param recordChecker Record checker
     * @param modificationTracker Modification tracker
     */
    public CouchEntryService(EntryStore entryStore, FileService fileService, TableStore ts, ValidationService vs, RecordChecker recordChecker, ModificationTracker modificationTracker) {
        // All arguments are handed to EntryServiceImpl unchanged, in the same order.
        super(entryStore, fileService, ts, vs, recordChecker, modificationTracker);
        this.entryStore = entryStore;
    }
}
