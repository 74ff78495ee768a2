/*
 * Contract for map-based entry storage: validating and saving entries with an audit context,
 * loading them singly or in bulk by id, attaching derived reference lists for a table's entries,
 * and a set lookup keyed by a reference string.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audit.AuditContext;

public interface EntryStore {

  boolean hasNoErrors(Map entry, AuditContext auditContext, boolean changeTimestamp);

  List validate(List entries, AuditContext auditContext, boolean changeTimestamp);

  Map getEntry(String entryId);

  List findEntries(Collection entryIds);

  void addReferenceLists(Table table, List entries);

  void saveEntries(List entries, AuditContext auditContext);

  List loadEntries(Collection entryIds);

  Map getEntryById(String entryId);

  Set getReferredToIds(String reference);

}
