/*
 * Stores the entries of a BaseEntryStore in memory for tests, in a LinkedHashMap by id that keeps
 * insertion order. Entries go in and come out as copies, so changes a caller makes to a map it
 * passed or received do not alter the stored entry.
 */
package storage.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Entries as maps by id; new entries get the ids "1", "2", ... */
public class MemoryEntries extends BaseEntryStore {

  public final Map<String, Map> entries = new LinkedHashMap<>();

  public MemoryEntries() {
    super(app.common.PlatformProvider.LAUNCHER);
  }

  @Override
  protected List persistEntries(List list, boolean ignoreValidation) {
    for (Map entry : (List<Map>) list) {
      // An entry without an _id gets the count of stored entries plus one, e.g. "3" when two are
      // stored; the id is also written back into the caller's map.
      String id = entry.get("_id") != null ? (String) entry.get("_id")
          : String.valueOf(entries.size() + 1);
      entry.put("_id", id);
      entries.put(id, new LinkedHashMap(entry));
    }
    // Always an empty list, whatever was stored.
    return new ArrayList();
  }

  @Override
  public List loadEntries(Collection entryIds) {
    List found = new ArrayList();
    for (Object id : entryIds) {
      // An unknown id adds null at its place, so the result keeps the order and size of entryIds.
      found.add(getEntryById((String) id));
    }
    return found;
  }

  @Override
  public Map getEntryById(String entryId) {
    Map entry = entries.get(entryId);
    return entry == null ? null : new LinkedHashMap(entry);
  }

  @Override
  public Set getReferredToIds(String reference) {
    Set ids = new HashSet();
    for (Map entry : entries.values()) {
      // An entry without "$references" counts as having none; a match is any reference map whose
      // "id" equals reference.
      for (Map ref : (List<Map>) entry.getOrDefault("$references", new ArrayList())) {
        if (reference.equals(ref.get("id"))) {
          ids.add(entry.get("_id"));
        }
      }
    }
    return ids;
  }
}
