/*
 * Shared entry logic for stores that keep entries as raw maps. addReferenceLists scans a table's
 * columns and writes three sorted, de-duplicated lists onto each entry: $attachments, $references
 * and $lookups. There are two write paths. saveEntries stamps entries with the audit context's
 * time and persists them with validation skipped. validate and validateEntries stamp entries with
 * wall-clock time and persist them with validation on, returning what persistEntries returns. Both
 * paths add an $info map and then call the prepareEntry hook last, just before persisting.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.audit.AuditContext;
import app.columns.ColumnDefinitions;
import app.columns.definition.RelationSettings;
import app.common.PlatformProvider;

public abstract class BaseEntryStore implements EntryStore {

  /**
   * A single shared mapper turns reference values into JSON strings for value entries.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Orders value entries by "id", then by "field", with null ranked lowest. In a TreeSet, two
   * entries with the same id and field count as one, so only the first one added survives even if
   * the values differ.
   */
  private static final Comparator idFieldComparator = new Comparator() {

    @Override
    public int compare(Object o1, Object o2) {
      return compareById((Map) o1, (Map) o2);
    }

    public int compareById(Map entry1, Map entry2) {
      int id = ObjectUtils.compare((String) entry1.get("id"), (String) entry2.get("id"));
      if (id == 0) {
        return ObjectUtils.compare((String) entry1.get("field"), (String) entry2.get("field"));
      } else {
        return id;
      }
    }

  };
  /**
   * Orders lookup entries by "reference", then by "field"; entries that match on both collapse to
   * one in a TreeSet.
   */
  private static final Comparator referenceComparator = new Comparator() {

    @Override
    public int compare(Object o1, Object o2) {
      return compareByReference((Map) o1, (Map) o2);
    }

    public int compareByReference(Map entry1, Map entry2) {
      int ref = ObjectUtils
          .compare((String) entry1.get("reference"), (String) entry2.get("reference"));
      if (ref == 0) {
        return ObjectUtils.compare((String) entry1.get("field"), (String) entry2.get("field"));
      } else {
        return ref;
      }
    }

  };
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final PlatformProvider platformProvider;

  public BaseEntryStore(PlatformProvider platformProvider) {
    this.platformProvider = platformProvider;
  }

  /**
   * Builds a lookup entry with keys in insertion order: reference first, then field.
   */
  private Map newReferenceEntry(String referenceId, String field) {
    Map reference = new LinkedHashMap();
    reference.put("reference", referenceId);
    reference.put("field", field);
    return reference;
  }

  private Map newValueEntry(String recordId, String field, Object value) {
    return createValueEntry(recordId, field, value, log);
  }

  /**
   * The value is stored as JSON text: "Alice" becomes "\"Alice\"" and {a=1} becomes "{\"a\":1}",
   * while null becomes "". If serialization fails, the error is logged and the entry is returned
   * without a "value" key.
   */
  public static Map createValueEntry(String recordId, String field, Object value, Logger log) {
    Map valueEntry = new LinkedHashMap();
    valueEntry.put("id", recordId);
    valueEntry.put("field", field);
    try {
      valueEntry.put("value", value != null ? mapper.writeValueAsString(value) : "");
    } catch (JsonProcessingException e) {
      log.error("Serialization error", e);
    }
    return valueEntry;
  }

  @Override
  public boolean hasNoErrors(Map entry, AuditContext auditContext, boolean changeTimestamp) {
    return CollectionUtils.isEmpty(
        validate(Collections.singletonList(entry), auditContext, changeTimestamp));
  }

  @Override
  public List validate(List entries, AuditContext auditContext, boolean changeTimestamp) {
    return validateEntries(entries, auditContext, false, changeTimestamp);
  }

  @Override
  public Map getEntry(String entryId) {
    return getEntryById(entryId);
  }

  @Override
  public List findEntries(Collection entryIds) {
    return loadEntries(entryIds);
  }

  @Override
  public void addReferenceLists(Table table, List entries) {
    // Each entry gets fresh sets, so ids from one entry never appear in another's lists.
    for (Map entry : (List<Map>) entries) {
      Set attachmentIds = new TreeSet();
      Collection references = new TreeSet(idFieldComparator);
      Collection lookups = new TreeSet(referenceComparator);
      for (Column column : table.getColumns()) {
        // Five file-like data types are handled here. Every element with a non-null "id" is
        // collected, and the TreeSet sorts the ids and drops duplicates across columns.
        if ("pictures".equals(column.getDataTypeDefinitionId()) || "audio"
            .equals(column.getDataTypeDefinitionId()) || "video"
            .equals(column.getDataTypeDefinitionId()) || "signature"
            .equals(column.getDataTypeDefinitionId()) || "documents"
            .equals(column.getDataTypeDefinitionId())) {
          Iterator attachments =
              ListUtils.emptyIfNull((List) entry.get(column.getField())).iterator();
          while (attachments.hasNext()) {
            Map attachment = (Map) attachments.next();
            if (attachment.get("id") != null) {
              attachmentIds.add((String) attachment.get("id"));
            }
          }
        } else if ("pointer".equals(column.getDataTypeDefinitionId())) {
          // A pointer value adds one reference made of its id, the column field and its serialized
          // "value". For file columns, each map in a non-empty "original" list that has an "id"
          // key adds a further reference, whose value is the whole serialized map.
          Map pointerValue = (Map) entry.get(column.getField());
          if (pointerValue != null) {
            references.add(newValueEntry((String) pointerValue.get("id"), column.getField(),
                pointerValue.get("value")));
            // originals are referenced under "<field>.original"
            if (ColumnDefinitions.isFileColumn(column) && pointerValue.get("original") instanceof List
                && ((List) pointerValue.get("original")).size() > 0) {
              for (Object originalObj : (List) pointerValue.get("original")) {
                if (originalObj instanceof Map) {
                  Map original = (Map) originalObj;
                  if (original.containsKey("id")) {
                    references.add(
                        newValueEntry((String) original.get("id"), column.getField() + ".original",
                        originalObj));
                  }
                }
              }
            }
          }
        } else if ("assignment".equals(column.getDataTypeDefinitionId())) {
          // A null assignment list is treated as empty. Each item adds a reference whose value is
          // its serialized "name", and originals are handled as for pointers.
          List pointerValues = (List) entry.get(column.getField());
          for (Iterator iterator = CollectionUtils.emptyIfNull(pointerValues).iterator();
               iterator.hasNext(); ) {
            Map assignement = (Map) iterator.next();
            references.add(newValueEntry((String) assignement.get("id"), column.getField(),
                assignement.get("name")));
            if (ColumnDefinitions.isFileColumn(column) && assignement.get("original") instanceof List
                && ((List) assignement.get("original")).size() > 0) {
              for (Object originalObj : (List) assignement.get("original")) {
                if (originalObj instanceof Map) {
                  Map original = (Map) originalObj;
                  if (original.containsKey("id")) {
                    references.add(
                        newValueEntry((String) original.get("id"), column.getField() + ".original",
                            originalObj));
                  }
                }
              }
            }
          }
        } else if ("lookup".equals(column.getDataTypeDefinitionId())) {
          Map<String, Object> settings = column.getSettings();
          RelationSettings relationSettings = new RelationSettings(settings);

          log.debug("Lookup Column {} isValue {} isWeak {}", column.getName(),
              relationSettings.isValue(), relationSettings.isWeak());
          Map lookupValue = (Map) entry.get(column.getField());
          if (lookupValue != null) {
            Object reference = lookupValue.get("reference");
            Object objValue = lookupValue.get("value");

            log.debug("Lookup Reference Id {} and Value {} where relation is 'value'", reference,
                objValue);
            // For "value" relations, the entry's own lookup map loses its "reference" key in
            // place. Otherwise a {reference, field} entry is queued, with the reference turned
            // into a String through toString().
            if (reference != null) {
              if (relationSettings.isValue()) {
                lookupValue.put("value", objValue);
                lookupValue.remove("reference");
              } else {
                lookups.add(newReferenceEntry(reference.toString(), column.getField()));
              }
            }
          }
        }
      }
      // These three keys are overwritten on every call and hold lists copied from the sorted sets.
      entry.put("$lookups", new ArrayList(lookups));
      entry.put("$references", new ArrayList(references));
      entry.put("$attachments", new ArrayList(attachmentIds));
    }
  }

  @Override
  public void saveEntries(List entries, AuditContext auditContext) {
    // An empty list stamps and persists nothing; whatever persistEntries returns is discarded.
    if (entries.isEmpty()) {
      return;
    }
    stampEntries(entries, auditContext);
    // Passing true skips validation in persistEntries.
    this.persistEntries(entries, true);
  }

  /**
   * Save entries.
   */
  protected abstract List persistEntries(List entries, boolean ignoreValidation);

  /**
   * Replaces any existing $info. The platform falls back to the injected provider when the audit
   * context has none, and "time" is wall-clock time rather than the audit context's time.
   */
  protected void addInfo(Map entry, AuditContext auditContext) {
    PlatformProvider pInfo = platformProvider;
    Map info = new HashMap();
    info.put("platform",
        auditContext.getPlatform() != null ? auditContext.getPlatform() : pInfo);
    info.put("actor", auditContext.getActor());
    info.put("actorId", auditContext.getActorId());
    info.put("comment", auditContext.getComment());
    info.put("time", System.currentTimeMillis());
    entry.put("$info", info);
  }

  /**
   * A hook for subclasses that does nothing by default; it runs after the timestamps and $info are
   * set.
   */
  protected void prepareEntry(Map entry) {

  }

  /**
   * Both timestamps come from the audit context. $createdOn is set only when missing, while
   * $timestamp is always overwritten.
   */
  protected void stampEntries(List entries, AuditContext auditContext) {
    for (Map entry : (List<Map>) entries) {
      long now = auditContext.getTime();
      if (entry.get("$createdOn") == null) {
        entry.put("$createdOn", now);
      }
      entry.put("$timestamp", now);
      addInfo(entry, auditContext);
      prepareEntry(entry);
    }
  }

  /**
   * Stamps the entries and persists them with validation.
   *
   * @param entryInfoAdded whether the entries already have info map added
   */
  public List validateEntries(List entries, AuditContext auditContext, boolean entryInfoAdded,
                              boolean changeTimestamp) {
    // An empty list returns an immutable empty list without calling persistEntries.
    if (entries.isEmpty()) {
      return Collections.EMPTY_LIST;
    }

    for (Map entry : (List<Map>) entries) {
      // Wall-clock time is used here. $timestamp is kept unless it is missing or changeTimestamp
      // is true, and the two separate clock reads may differ by a millisecond.
      if (entry.get("$createdOn") == null) {
        entry.put("$createdOn", System.currentTimeMillis());
      }
      if (entry.get("$timestamp") == null || changeTimestamp) {
        entry.put("$timestamp", System.currentTimeMillis());
      }
      // Callers that already attached $info pass true so it is not replaced.
      if (!entryInfoAdded) {
        addInfo(entry, auditContext);
      }
      prepareEntry(entry);
    }

    // Passing false turns validation on; hasNoErrors treats an empty result from this call as
    // success.
    return this.persistEntries(entries, false);
  }

}
