/*
 * Wraps one record's row, a mutable string-keyed map that the constructor stores without copying,
 * so every put or remove here changes the caller's map. Typed getters read a key from getRow() and
 * convert it, reading lists by their first element and maps by their "value" entry where a string
 * is wanted. Keys starting with "$" or "_" hold record metadata such as revision, timestamp, color
 * and change info. IdRecord and ReferenceRecord change only the key getId reads, and
 * UsedReferences wraps the "$references" and "$lookups" entries in them.
 */
package com.talrovik.inviu.ag.plugin.service;

import com.talrovik.ag.storage.api.entity.change.UIChangedFields;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import enums.EnumValue;
import enums.EnumValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class DataRecord {

  public static final String COLOR_GREEN   = "color-2";
  public static final String COLOR_ORANGE  = "color-1";
  public static final String COLOR_YELLOW  = "color-3";
  public static final String COLOR_PURPLE  = "color-4";
  public static final String COLOR_BLUE    = "color-5";
  public static final String COLOR_RED     = "color-6";

  /**
   * Keys that cloneData leaves out, so a clone holds only the user-visible fields.
   */
  private final static List<String> Metadata = Arrays.asList("_id", "_rev", "$createdOn", "$timeCheating", "$timestamp",
                                                             "$info", "tempRow", "$createdBy", "$color", "$uiChangedFields");

  /**
   * Null records sort first, then records whose timestamp is missing or unparsable (getTimestamp
   * returns null), then by ascending timestamp.
   */
  public static final Comparator<DataRecord> TimestampComparator = Comparator
      .nullsFirst(Comparator.comparing(DataRecord::getTimestamp, Comparator.nullsFirst(Comparator.naturalOrder())));

  /**
   * Each constant carries the string stored under "$color", for example Red holds "color-6", and
   * value() exposes it so fromColorValue can find a constant from that stored string.
   */
  public enum Color implements EnumValue {
    Orange(COLOR_ORANGE),
    Green(COLOR_GREEN),
    Yellow(COLOR_YELLOW),
    Purple(COLOR_PURPLE),
    Blue(COLOR_BLUE),
    Red(COLOR_RED);

    private String colorValue;

    Color(String colorValue) {
      this.colorValue = colorValue;
    }

    public String getColorValue() {
      return colorValue;
    }

    public static Color fromColorValue(String colorValue) {
      return EnumValues.find(Color.class, colorValue, true);
    }

    @Override
    public String value() {
      return colorValue;
    }
  }

  protected final Map<String , Object> _arguments;

  /**
   * The map is kept by reference, so changes made through this record and by the caller are
   * visible to both.
   */
  public DataRecord(Map<String , Object> arguments) {
    _arguments = arguments;
  }

  /**
   * Both entries resolve to "A" through getNullableString, which takes the first element of a
   * String[] or a List alike.
   */
  public static void main(String[] args) {
    DataRecord dataRecord = new DataRecord(new HashMap<>());

    String[] array = new String[] {"A", "B"};
    List<String> list = Arrays.asList(array);

    dataRecord.nonNullPut("array", array);
    dataRecord.nonNullPut("list", list);

    dataRecord.getNullableString("array").equals(dataRecord.getNullableString("list"));
  }

  /**
   * Collectors.toMap throws NullPointerException if any kept entry has a null value, and it also
   * builds a new map, so changes to the clone never reach the row.
   */
  public Map<String , Object> cloneData() {
    return _arguments.entrySet().stream().filter(map -> !Metadata.contains(map.getKey()))
                     .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public Map<String , Object> get$Info() {
    return (Map<String , Object>) getRow().get("$info");
  }

  public String get$InfoProperty(Object key) {
    final Map<String , Object> info = get$Info();
    if (info != null) {
      final Object infoObj = info.get(key);
      if (infoObj != null) {
        return infoObj.toString();
      }
    }

    return null;
  }

  public String getAppId() {
    return getNonNullableString("$appId");
  }

  public Map<String , Object> getArguments() {
    return this._arguments;
  }

  public Boolean getAsBoolean(String key) {
    return Boolean.valueOf(getNullableString(key));
  }

  /**
   * A missing key becomes the text "null", which fails parsing and is rethrown with the key and
   * record id in the message; "1.5E3" parses to 1500.0.
   */
  public Double getAsDouble(String key) {
    String value = null;

    try {
      value = String.valueOf(getRow().get(key));
      
      if (value.contains("E")) {
        final Double doubleValue = Double.valueOf(value);
        final double d = doubleValue.doubleValue();
        return Double.valueOf(d);
      }

      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Double Value '" + value + "' for Key '" + key + "' could not be parsed for record " + getId());
    }
  }

  public List<String> getAsEnums(String key) {
    return getAsList(key);
  }

  /**
   * Only plain integer text parses, so a stored 3.0 or "3.0" throws with the key and id in the
   * message.
   */
  public Integer getAsInteger(String key) {
    String value = null;
    try {
      value = String.valueOf(getRow().get(key));
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Integer Value '" + value + "' for Key '" + key + "' could not be parsed for record " + getId());
    }
  }

  /**
   * A missing key yields a fresh empty list that is not put into the row, so adding to it changes
   * nothing stored.
   */
  public List<String> getAsList(String key) {
    return Optional.ofNullable((List<String>) getRow().get(key)).orElse(new ArrayList<>());
  }

  /**
   * Unlike getAsDouble, a missing key returns null; exponent text goes through double, so "1.5E3"
   * gives 1500 and "1.9E0" truncates to 1.
   */
  public Long getAsLong(String key) {
    String value = null;
    try {
      
      Object attrValue = getRow().get(key);
      
      if (attrValue == null) {
        return null;
      }
      
      value = String.valueOf(attrValue);
      
      if (value.contains("E")) {
        final Double doubleValue = Double.valueOf(value);
        return doubleValue.longValue();
      }
      
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Long Value '" + value + "' for Key '" + key + "' could not be parsed for record with id " + getId());
    }
  }

  public Map<String , Object> getAsMap(String key) {
    return Optional.ofNullable((Map<String , Object>) getRow().get(key)).orElse(new HashMap<String , Object>());
  }

  public Number getAsNumber(String key) {
    return (Number) getRow().get(key);
  }

  public Object getAsObject(String key) {
    return Optional.ofNullable(getRow().get(key)).orElse(null);
  }

  /**
   * Resolution goes through resolveValue, so a missing key gives the text "null", not null.
   */
  public String getAsString(String key) {
    final Object object = getRow().get(key);

    return resolveValue(object);
  }

  public List<Map<String , Object>> getAssignment(String key) {
    return (List<Map<String , Object>>) getRow().get(key);
  }

  public List<Map<String , Object>> getAttachment(String key) {
    return (List<Map<String , Object>>) getRow().get(key);
  }

  @JsonIgnore
  public Color getColor() {
    // Any failure, including an unknown or missing color string, is reported as null.
    try {
      return Color.fromColorValue(getAsString("$color"));
    } catch (Exception e) {
      return null;
    }
  }

  public String getCompanyName() {
    return getAsString("$company");
  }

  /**
   * getAsLong returns null when "$createdOn" is absent, and unboxing it to long then throws
   * NullPointerException.
   */
  public long getCreatedOn() {
    return getAsLong("$createdOn");
  }

  public String getCreator() {
    Object object = getRow().get("$createdBy");

    if (object == null) {
      return null;
    }

    return object.toString();
  }

  public String getCurrentRevision() {
    final String _rev = (String) getRow().get("_rev");
    return _rev;
  }

  public List<Map<String , Object>> getFileList(String key) {
    return (List<Map<String , Object>>) getRow().get(key);
  }

  /**
   * The key comes from getIdKey, so subclasses read "id" or "reference"; a missing value is
   * reported as the text "null", which hasNullId checks for.
   */
  public String getId() {
    Object object = getRow().get(getIdKey());

    if (object == null) {
      return "null";
    }

    return object.toString();
  }

  protected String getIdKey() {
    return "_id";
  }

  public String getLastComment() {
    return get$InfoProperty("comment");
  }

  public String getLastModifier() {
    return get$InfoProperty("actor");
  }

  public String getLastModifierId() {
    return get$InfoProperty("actorId");
  }

  public String getLastPlatform() {
    return get$InfoProperty("platform");
  }

  public Object getLookupColumnReference(String key) {
    return getSubValue(key, "reference");
  }

  public Object getLookupColumnValue(String key) {
    return getSubValue(key, "value");
  }

  public String getNonNullableString(String key) {
    final String string = getNullableString(key);

    if (string == null) {
      throw new IllegalArgumentException("Value of key " + key + " is null");
    }

    return string;
  }

  /**
   * Arrays and lists give their first element cast to String, or null when empty; any other value
   * gives its toString.
   */
  public String getNullableString(String key) {
    Object object = Optional.ofNullable(getRow().get(key)).orElse(null);

    if (object == null) {
      return null;
    }

    List<?> list = null;
    if (object instanceof String[]) {
      list = Arrays.asList((String[]) object);
    } else if (object instanceof List) {
      list = (List<?>) object;
    }

    if (list != null) {
      return (String) list.stream().findFirst().orElse(null);
    }

    return Objects.toString(object, null);
  }

  public Map<String , Object> getPointer(String key) {
    return (Map<String , Object>) getRow().get(key);
  }

  /**
   * "3-abc" splits on "-" into (3, "abc"); a revision with no "-" runs out of tokens and nextToken
   * throws NoSuchElementException, and a non-numeric first part throws NumberFormatException.
   */
  public Pair<Integer , String> getRevision() {
    final String currentRevision = getCurrentRevision();
    if (currentRevision == null) {
      return Pair.of(0, null);
    }
    
    final StringTokenizer st = new StringTokenizer(currentRevision, "-");

    return Pair.of(Integer.parseInt(Optional.ofNullable(st.nextToken()).orElse("0")),
                   Optional.ofNullable(st.nextToken()).orElse(null));
  }

  @JsonIgnore
  public Map<String , Object> getRow() {
    return _arguments;
  }

  public boolean getStatus(String key) {
    return Boolean.parseBoolean(Objects.toString(getRow().get(key)));
  }

  public String getTableId() {
    final Object object = getRow().get("$tableId");

    return object == null ? null : object.toString();
  }

  public Long getTimestamp() {
    try {
      return getAsLong("$timestamp");
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * JSON text is parsed and a map is converted; any other type, an absent key or an IOException,
   * which is only printed, yields a new empty UIChangedFields.
   */
  public UIChangedFields getUiChangedFields() {
    UIChangedFields result = null;
    try {
      final Object changedFields = getRow().get("$uiChangedFields");

      if (changedFields instanceof String) {
        result = new ObjectMapper().readValue(changedFields.toString(), UIChangedFields.class);
      } else if (changedFields instanceof Map) {
        result = new ObjectMapper().convertValue(changedFields, UIChangedFields.class);
      }

    } catch (IOException e) {
      System.err.println(e.getMessage());
    }

    return Optional.ofNullable(result).orElse(new UIChangedFields());
  }

  @JsonIgnore
  public UsedReferences getUsedReferences() {
    // A null "$references" or "$lookups" entry just leaves the matching list empty.
    return new UsedReferences((List<Map<String , Object>>) getRow().get("$references"), (List<Map<String , Object>>) getRow().get("$lookups"));
  }

  public boolean hasNullId() {
    final String id = getId();

    // getId never returns null, so the "null" text is what marks a missing id.
    return id == null || "null".equals(id);
  }

  public boolean isDeleted() {
    return Optional.ofNullable(getRow().get("_deleted"))
        .map(obj -> obj instanceof Boolean ? ((Boolean) obj).booleanValue() : Boolean.parseBoolean(obj.toString()))
        .orElse(Boolean.FALSE);
  }

  /**
   * A record with no "_rev" or with a revision starting "1-" counts as new, so "2-x" is not new.
   */
  public boolean isNew() {
    String rev = getCurrentRevision();

    if (rev == null) {
      return true;
    }

    return rev.startsWith("1-");
  }

  @JsonIgnore
  public void nonNullPut(String key, Object valueToPut) {
    // The string "null" is treated like null and not stored, so an existing entry keeps its old
    // value.
    if (key != null && valueToPut != null && !"null".equals(valueToPut)) {
      getRow().put(key, valueToPut);
    }
  }

  /**
   * nonNullable, in addition removes also null key, if value is null
   */
  @JsonIgnore
  public void nullablePut(String key, Object valueToPut) {
    nonNullPut(key, valueToPut);
    
    // Only a real null removes the key; passing the string "null" neither stores nor removes
    // anything.
    if (key != null && valueToPut == null) {
      getRow().remove(key);  
    }
  }

  public void resetUiChangeFields() {
    getRow().remove("$uiChangedFields");
  }

  /**
   * Stores a one-element list of enum names, so Color.Red becomes ["Red"], not "color-6".
   */
  public void setAsEnum(String key, Enum<?> valueToPut) {
    setAsEnum(key, Arrays.asList(valueToPut));
  }

  @JsonIgnore
  public void setColor(DataRecord.Color color) {
    getRow().put("$color", color.getColorValue());
  }

  /**
   * The list of names is never null, so it is always stored, even when empty.
   */
  public void setAsEnum(String key, List<Enum<?>> valueToPut) {
    nonNullPut(key, valueToPut.stream().map(Enum::name).collect(Collectors.toList()));
  }

  protected void error(String message) {
  }

  private String firstValue(List<?> object) {
    if (object == null) {
      return "null";
    }
    List<?> t = object;

    if (t.isEmpty()) {
      return "null";
    }
    final Object object2 = t.get(0);
    return resolveValue(object2);
  }

  private Object getSubValue(String key, String subkey) {
    return Optional.ofNullable(getAsMap(key)).orElse(new HashMap<String , Object>()).get(subkey);
  }

  private String resolveMapValue(Map<String , Object> map) {
    Object value = map.get("value");
    value = value == null ? "null" : value;

    return resolveValue(value);
  }

  /**
   * Lists resolve to their first element and maps to their "value" entry, recursively, so
   * [{"value": 5}] gives "5", while null, an empty list or a map without "value" gives "null".
   */
  protected String resolveValue(Object object) {
    if (object instanceof List<?>) {
      return firstValue((List<?>) object);
    }

    if (object instanceof Map) {
      return resolveMapValue((Map<String , Object>) object);
    }

    if (object == null) {
      return "null";
    }

    return object.toString();
  }

  /**
   * Reads its id from "id"; UsedReferences builds one for each "$references" entry.
   */
  public static class IdRecord extends DataRecord {

    public IdRecord(Map<String , Object> arguments) {
      super(arguments);
    }

    @Override
    public String getIdKey() {
      return "id";
    }
  }

  /**
   * Reads its id from "reference"; UsedReferences builds one for each "$lookups" entry.
   */
  public static class ReferenceRecord extends DataRecord {

    public ReferenceRecord(Map<String , Object> arguments) {
      super(arguments);
    }

    @Override
    public String getIdKey() {
      return "reference";
    }
  }

  /**
   * Each wrapper shares the entry map it was built from, so writes through it change the row's
   * nested data.
   */
  public static class UsedReferences {

    private final List<IdRecord>        idRecords        = new ArrayList<>();
    private final List<ReferenceRecord> referenceRecords = new ArrayList<>();

    public UsedReferences(List<Map<String , Object>> references, List<Map<String , Object>> lookups) {
      if (references != null) {
        for (Map<String , Object> value : references) {
          idRecords.add(new IdRecord(value));
        }
      }

      if (lookups != null) {
        for (Map<String , Object> value : lookups) {
          referenceRecords.add(new ReferenceRecord(value));
        }
      }
    }

  }

}
