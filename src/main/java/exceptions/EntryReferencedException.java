package exceptions;

import java.util.Set;

/** An entry that can't be deleted while other entries refer to it. */
public class EntryReferencedException extends ConflictException {

    private static final long serialVersionUID = 1L;

    public EntryReferencedException(String entryId, String referrerId, Set<String> referrerIds, String message) {
        super(message);
    }
}
