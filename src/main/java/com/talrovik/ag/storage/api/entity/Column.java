/*
 * Holds one table column's definition (label, field key, data-type id, settings, localized names,
 * validation and uniqueness flags, styles and on-set actions), read from and written to JSON by
 * Jackson. Two nested enums map the required-validation and visibility modes to their stored
 * strings. Getters for required, uniqueKeys and visibility substitute defaults for null, and
 * getNameByLocale falls back from the localized map to the plain name. equals and hashCode cover
 * the same eight fields.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import enums.EnumValues;
import enums.EnumValue;

public class Column extends DbDocument implements Translated {

  /**
   * Validation required types.
   */
  public static enum RequiredValidationModel implements EnumValue {
    ALL("true"),//
    CLIENT("client"),//
    NONE("false");//

    private final String value;

    private RequiredValidationModel(final String vl) {
      this.value = vl;
    }

    /**
     * Jackson calls this when reading JSON and passes the stored string to EnumValues.find.
     * value() writes the same string back, so each constant's string must stay unchanged for
     * stored values to round-trip.
     */
    @JsonCreator
    public static RequiredValidationModel fromValue(final String v) {
      return EnumValues.find(RequiredValidationModel.class, v, true);
    }

    @JsonValue
    @Override
    public String value() {
      return value;
    }
  }

  /**
   * Column visibility types.
   */
  public static enum Visibility implements EnumValue {
    VISIBLE("visible"),//
    INVISIBLE("invisible"),//
    HIDDEN("hidden");

    private final String value;

    private Visibility(final String vl) {
      this.value = vl;
    }

    @JsonCreator
    public static Visibility fromValue(final String vl) {
      // Passes VISIBLE as the third argument, the same default that the field initializer, getter
      // and setter use.
      return EnumValues.getByValue(Visibility.class, vl, VISIBLE);
    }

    @JsonValue
    @Override
    public String value() {
      return value;
    }
  }

  private String creator;
  private List<Style> customStyles;
  @Deprecated
  private boolean hidden;
  private Map<String, String> nameI18n;
  private List<ValueSetAction> onSetActions;
  @JsonProperty("required")
  private RequiredValidationModel required;
  private boolean unique;
  private List<String> uniqueKeys;
  private Visibility visibility = Visibility.VISIBLE;

  private String dataTypeDefinitionId;
  private Map<String, Object> settings;
  @Deprecated
  private String id;
  private String name;
  private String field;

  public Column() {
  }

  /**
   * Copies the field key into the deprecated id, so two columns built here with the same field
   * also match on id.
   */
  public Column(final String lblName, final String fldName,
          final String typeDefId, final Map<String, Object> settingsMap) {
    dataTypeDefinitionId = typeDefId;
    settings = settingsMap;
    name = lblName;
    field = fldName;
    id = field;
  }

  /**
   * Compares dataTypeDefinitionId, field, id, name, required, settings, nameI18n and unique.
   * Creator, styles, visibility, hidden, uniqueKeys and onSetActions are ignored. Because it uses
   * instanceof, a subclass instance can equal a Column.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof Column)) {
      return false;
    }

    Column other = (Column) obj;

    if (dataTypeDefinitionId == null ? other.dataTypeDefinitionId != null : !dataTypeDefinitionId.equals(
            other.dataTypeDefinitionId)) {
      return false;
    }
    if (field == null ? other.field != null : !field.equals(other.field)) {
      return false;
    }
    if (id == null ? other.id != null : !id.equals(other.id)) {
      return false;
    }
    if (name == null ? other.name != null : !name.equals(other.name)) {
      return false;
    }
    // Enum constants are singletons, so a reference check is enough. A null field and NONE differ
    // here until getRequired turns the null into NONE.
    if (required != other.required) {
      return false;
    }
    if (settings == null ? other.settings != null : !settings.equals(other.settings)) {
      return false;
    }
    if (nameI18n == null ? other.nameI18n != null : !nameI18n.equals(other.nameI18n)) {
      return false;
    }

    return unique == other.unique;
  }

  public String getCreator() {
    return creator;
  }

  public List<Style> getCustomStyles() {
    return customStyles;
  }

  public String getDataTypeDefinitionId() {
    return dataTypeDefinitionId;
  }

  public String getField() {
    return field;
  }

  @Deprecated
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Example: with nameI18n {"de": "Spalte"} and name "Column", locale "de" returns "Spalte".
   * Locale "fr", a null locale or an empty "de" entry returns "Column".
   */
  public String getNameByLocale(final String locale) {
    String value = this.getName();
    if (locale != null && nameI18n != null && StringUtils.isNotEmpty(nameI18n.get(locale))) {
      value = nameI18n.get(locale);
    }
    return value;
  }

  @Override
  public Map<String, String> getNameI18n() {
    return nameI18n;
  }

  public List<ValueSetAction> getOnSetActions() {
    return onSetActions;
  }

  /**
   * On the first read of a null value this writes NONE into the field, so calling the getter
   * changes what equals, hashCode and toString see.
   */
  public RequiredValidationModel getRequired() {
    if (required == null) {
      required = RequiredValidationModel.NONE;
    }
    return required;
  }

  public Map<String, Object> getSettings() {
    return settings;
  }

  /**
   * Returns a new empty list when none is set. That list is not stored in the field, so anything
   * added to it is lost.
   */
  public List<String> getUniqueKeys() {
    return ObjectUtils.defaultIfNull(uniqueKeys, new ArrayList<String>());
  }

  public Visibility getVisibility() {
    return ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
  }

  @Override
  public int hashCode() {
    int result;
    result = dataTypeDefinitionId != null ? dataTypeDefinitionId.hashCode() : 0;
    result = 31 * result + (settings != null ? settings.hashCode() : 0);
    result = 31 * result + (nameI18n != null ? nameI18n.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (id != null ? id.hashCode() : 0);
    // Hashes the enum by its name string rather than by the enum's identity hash, so the value is
    // the same from run to run. The fields mirror equals, so equal columns get equal hashes.
    result = 31 * result + (required != null ? required.name().hashCode() : 0);
    result = 31 * result + (field != null ? field.hashCode() : 0);
    result = 31 * result + (unique ? 1 : 0);
    return result;
  }

  @Deprecated
  public boolean isHidden() {
    return hidden;
  }

  /**
   * Reads the raw field rather than calling getRequired, so only ALL gives true; null and CLIENT
   * both give false. JsonIgnore keeps this out of the JSON next to required.
   */
  @JsonIgnore
  public boolean isRequired() {
    return RequiredValidationModel.ALL.equals(required);
  }

  public boolean isUnique() {
    return unique;
  }

  public void setCreator(final String newCreator) {
    this.creator = newCreator;
  }

  public void setCustomStyles(final List<Style> newCustomStyles) {
    this.customStyles = newCustomStyles;
  }

  public void setDataTypeDefinitionId(final String newDataTypeDefinitionId) {
    this.dataTypeDefinitionId = newDataTypeDefinitionId;
  }

  public void setField(final String vlField) {
    this.field = vlField;
  }

  @Deprecated
  public void setHidden(final boolean isHidden) {
    this.hidden = isHidden;
  }

  @Deprecated
  public void setId(final String newId) {
    this.id = newId;
  }

  public void setName(final String newName) {
    this.name = newName;
  }

  public void setNameI18n(final Map<String, String> nameI18Map) {
    this.nameI18n = nameI18Map;
  }

  public void setOnSetActions(final List<ValueSetAction> newOnSetActions) {
    this.onSetActions = newOnSetActions;
  }

  /**
   * Maps true to ALL and false to NONE, so CLIENT can only be set through the enum overload.
   * JsonIgnore leaves the enum setter as the one Jackson uses.
   */
  @JsonIgnore
  public void setRequired(final boolean requiredValue) {
    if (requiredValue) {
      setRequired(RequiredValidationModel.ALL);
    } else {
      setRequired(RequiredValidationModel.NONE);
    }
  }

  public void setRequired(final RequiredValidationModel requiredVal) {
    this.required = requiredVal;
  }

  public void setSettings(final Map<String, Object> newSettings) {
    this.settings = newSettings;
  }

  public void setUnique(final boolean val) {
    this.unique = val;
  }

  public void setUniqueKeys(final List<String> uniqueFields) {
    this.uniqueKeys = uniqueFields;
  }

  public void setVisibility(final Visibility vlVisibility) {
    // A null argument stores VISIBLE.
    visibility = ObjectUtils.defaultIfNull(vlVisibility, Visibility.VISIBLE);
  }

  /**
   * Prints the equals fields except nameI18n.
   */
  @Override
  public String toString() {
    return "Column{"
            + "dataTypeDefinitionId='" + dataTypeDefinitionId + '\''
            + ", settings=" + settings
            + ", name='" + name + '\''
            + ", id='" + id + '\''
            + ", required=" + required
            + ", unique=" + unique
            + ", field='" + field + '\''
            + '}';
  }
}
