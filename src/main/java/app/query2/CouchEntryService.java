package app.query2;

import com.talrovik.ag.storage.api.service.EntryServiceImpl;
import com.talrovik.ag.storage.api.service.FileService;

import app.access.EntryAccess;
import app.provider.EntryServiceProvider;
import resources.ResourceCache;
import resources.ResourceLookup;
import storage.service.TableStore;
import storage.service.ValidationService;

/**
 * Service for entry maintenance.
 */
public class CouchEntryService extends EntryServiceImpl implements EntryServiceProvider {

    /** Stored entries */
    EntryAccess entryStore;


    /**
     * Constructor.
     *
     * @param entryStore Entry storable
     * @param fileService File service
     * @param ts Table store
     * @param vs Validation service
     * @param entryLabelVisitorFactory Entry label visitor factory
     * @param entryColorVisitorFactory Entry color visitor factory
     */
    public CouchEntryService(EntryAccess entryStore, FileService fileService, TableStore ts, ValidationService vs, ResourceLookup entryLabelVisitorFactory, ResourceCache entryColorVisitorFactory) {
        // All arguments are handed to EntryServiceImpl unchanged, in the same order.
        super(entryStore, fileService, ts, vs, entryLabelVisitorFactory, entryColorVisitorFactory);
        this.entryStore = entryStore;
    }
}
