/*
 * Checks one row of table data, held as a map from column field names to values, against the
 * column definitions, and mutates that map along the way. validateEntry drives the flow: for each
 * column it either rejects or drops an empty value, or runs validateColumn and then convertNumber.
 * validateColumn first checks the value's shape against its datatype through validateColumnValue,
 * validateNested and validateByType, whose require helpers throw InvalidValueException. It then
 * checks each datatype setting through checkSetting. validateDataType wraps shape failures into
 * SettingsException. The class holds no mutable state; every method is static.
 */
package storage.validation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.CompoundFieldSettings;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.ColumnDefinitions;
import app.columns.definition.DataTypeDefinition;
import app.columns.definition.Field;
import app.columns.definition.RelationSettings;
import app.columns.rules.BaseSetting;
import app.columns.rules.FieldSetting;

import settings.SettingsHelper;
import messages.LocalizedMessage;
import enums.EnumValue;
import content.ContentSource;
import exceptions.SettingsException;
import exceptions.InvalidValueException;

/**
 * Validator to check column value against column settings.
 */
public abstract class ColumnValueValidator {

  /** Logger instance. */
  protected static final Logger logger = LoggerFactory.getLogger(ColumnValueValidator.class);

  /**
   * Returns whether passed value for boolean parameter is false.
   *
   * @param value a value.
   * @param setting a setting.
   * @return true if passed value for boolean parameter is false.
   */
  private static boolean isFalseBoolean(final Object value, final BaseSetting setting) {
    // Only an actual Boolean.FALSE counts, so a string such as "false" is still passed on to
    // checkSetting.
    return SettingsHelper.isBooleanSetting(setting) && Boolean.FALSE.equals(value);
  }

  /**
   * For the "map" datatype the left side is true, and the right side is the field named "map" of
   * type MAP, or null when none matches. For every other datatype it returns false and null, so
   * validateNested goes on to the next rule.
   */
  private static Pair<Boolean, Field> resolveMapField(final DataTypeDefinition dataType, final Map value, final List<Field> datatypeFields) {
    boolean mapDatatype = false;
    Field datatypeField = null;
    String datatypeId = dataType.getTypeId();
    if ("map".equals(datatypeId)) {
      mapDatatype = true;
      datatypeField = findMapRoot(value, datatypeFields);
    }
    return Pair.of(mapDatatype, datatypeField);
  }

  /**
   * Validates column settings. If a setting value is empty and the setting is required then IllegalStateException is thrown.
   *
   * @param columnValue a column value. It is a representation of java object for specific column datatype.
   * @param column a column.
   * @param tableId an id of table.
   * @throws SettingsException if settings are invalid.
   */
  public static void validateSettings(final Object columnValue, final Column column, final String tableId)
      throws SettingsException {

    // The datatype definition supplies the list of settings that apply; column.getSettings()
    // supplies their values.
    DataTypeDefinition dataType = ColumnDefinitions.getDefinition(column.getDataTypeDefinitionId());

    Map<String, Object> columnSettings = column.getSettings();

    List<FieldSetting> settingsToCheck = SettingsHelper.getSettings(dataType);
    Object settingValue;
    for (FieldSetting setting : settingsToCheck) {
      // A fixed value on the setting takes priority over whatever the column configures, so a
      // column cannot override it.
      if (setting.getFixedValue() != null) {
        settingValue = setting.getFixedValue();
      } else {
        settingValue = columnSettings.get(setting.getName());
      }
      // Empty follows isEmpty: null, a blank string, an empty list or an empty map. Such a setting
      // is skipped unless it is required.
      if (!isEmpty(settingValue)) {
        // A boolean setting switched off imposes no rule, so its check is skipped entirely.
        if (!isFalseBoolean(settingValue, setting)) {
          checkSetting(columnValue, setting, settingValue, column.getField(), tableId);
        }
      } else if (setting.isRequired()) {
        // A missing required setting is a configuration fault rather than a data fault, so it is
        // raised as IllegalStateException, not SettingsException.
        throw new IllegalStateException(String.format("no value for required setting with name '%s' related to column '%s'", setting.getName(),
            column.getField()));
      }
    }
  }

  /**
   * Validates column setting value against real column value.
   *
   * @param columnValue an real column value.
   * @param column a column.
   * @param table a table.
   * @throws SettingsException if value is invalid.
   */
  public static void validateColumn(final Object columnValue, final Column column, final Table table)
      throws SettingsException {
    // The shape is checked before the settings, so setting checks can rely on the value already
    // having the datatype's form.
    ColumnValueValidator.validateDataType(columnValue, column, table);
    validateSettings(columnValue, column, table.getId());
  }

  /**
   * Validates row values from one entry.
   *
   * @param entry a row values keys for column names and values.
   * @param table a table object.
   * @param columns a list of table columns.
   * @throws SettingsException if entry values are invalid.
   */
  public static void validateEntry(final Map entry, final Table table, final List<Column> columns)
      throws SettingsException {
    // Null entry or table is rejected up front; the columns list is iterated as given.
    if (entry == null) {
      throw new IllegalArgumentException("entry is null");
    }
    if (table == null) {
      throw new IllegalArgumentException("table is null");
    }

    // Columns are checked in list order and the first failure stops the loop, so earlier columns
    // may already have been converted or removed in the entry.
    for (Column column : columns) {
      Object columnValue = entry.get(column.getField());
      // Validation sees the raw value; only after it passes is a numeric string replaced in the
      // entry by convertNumber.
      if (!isEmpty(columnValue)) {
        ColumnValueValidator.validateColumn(columnValue, column, table);
        convertNumber(entry, column, table);
      } else {
        // An empty optional value is deleted from the map rather than kept as null or blank, so
        // callers see only keys that carry data.
        if (column.isRequired()) {
          throw new SettingsException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_MISSED, new LocalizedMessage(
              "Empty value in required column. Table: {0}, column: {1}", tableName(table), column.getField()), Pair
              .of("column", column.getField()), Pair.of("tableId", table.getId()));
        } else {
          // empty values of optional columns are removed from the entry
          entry.remove(column.getField());
        }
      }
    }
  }

  /**
   * Checks the number of digits after the decimal point against the decimalPlaces setting. The
   * digits are taken from the value's own text, which for strings keeps trailing zeros as typed.
   */
  private static void validateDecimal(String fieldName, Object columnValue, Object settingValue, Double value) throws SettingsException {
    try {
      // The setting value may be any object; its string form must parse as an int, otherwise the
      // catch below logs the error and the value passes.
      int decimalPlaces = Integer.parseInt(settingValue.toString());

      String numberAsString = columnValue.toString();
      // Scientific notation such as "1.5E+3", or Double.toString of large values, is turned into
      // plain digits with at most 15 fraction digits before counting.
      if (numberAsString.toUpperCase().contains("E")) {
        numberAsString = (new DecimalFormat("#.###############")).format(value);
      }

      // With zero places any "." fails; a Double 12.0 has the text "12.0" and is therefore
      // rejected, while an Integer 12 passes.
      if (decimalPlaces == 0) {
        if (numberAsString.contains(".")) {
          throw new SettingsException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID, new LocalizedMessage(
              "Column value is not accepted by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, value: {0}, setting value: {1}", value
              .toString(), settingValue));
        }
      } else {
        // Counting for nonzero settings is delegated; the count is compared to the allowed places,
        // e.g. 3 counted against 2 allowed rejects.
        int dpAfter = NumberSupport.countDecimalPlaces(settingValue, value, numberAsString);

        if (dpAfter > decimalPlaces) {
          throw new SettingsException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID, new LocalizedMessage("Column value is not accepted for field {0} by the setting: " +
                  "SETTING_NAME_NUMBER_DECIMAL_PLACES, value: {1}, setting value: {2}"
              , fieldName.toString(), value.toString(), settingValue));
        }
      }
    } catch (NumberFormatException e) {
      // A non-integer decimalPlaces setting does not fail the value; it is only logged.
      logger.error("Decimal Setting Validation Was Invalid:" + e.getMessage());
    }
  }

  /**
   * Converts number column value to double.
   *
   * @param entry a row values keys for field names and values.
   * @param column a column.
   * @param table a table.
   * @throws SettingsException if entry values are invalid.
   */
  private static void convertNumber(final Map entry, final Column column, final Table table)
      throws SettingsException {
    // Only "number" columns are converted; every other datatype is left untouched in the entry.
    if (column.getDataTypeDefinitionId().equals("number")) {
      Object columnValue = entry.get(column.getField());
      // When the column's "natural" setting is Boolean.TRUE, the value is kept exactly as given
      // with no parsing or range check.
      if (column.getSettings() == null || !Boolean.TRUE.equals(column.getSettings().get("natural"))) {
        try {
          Double value = null;
          // BigDecimal parsing rejects suffixed text such as "123f" or "1d", which Double parsing
          // would accept, turning it into NumberFormatException.
          if (columnValue instanceof String) {
            // Do not let '##' numbers like "123f" to be converted
            BigDecimal bigNum = new BigDecimal(columnValue.toString());
            // A string that parses as a BigDecimal can still overflow a double, e.g. "1E400"
            // becomes Infinity, so it is rejected below.
            value = bigNum.doubleValue();
            if (value.isInfinite() || value.isNaN()) {
              throw new NumberFormatException();
            }

            // The parsed Double replaces the string in the entry; if conversion is enabled, that
            // result is overwritten again by the converted value.
            entry.put(column.getField(), value);
            if (NumberSupport.isConversionEnabled()) {
              Object numberDouble = NumberSupport.convert(table, column.getField(), value);
              entry.put(column.getField(), numberDouble);
            }
          } else if (columnValue instanceof Double) {
            // Doubles are only checked for infinity and NaN and stay in the entry as they are;
            // Integer and Long values pass through unchecked.
            value = (Double) columnValue;
            if (value.isInfinite() || value.isNaN()) {
              throw new NumberFormatException();
            }
          }
        } catch (NumberFormatException e) {
          // The parse or range failure is reported with the original value, not the partly
          // converted one.
          throw new SettingsException(e, SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID, new LocalizedMessage(
              "Value is not a number. Table: {0}, column: {1}, value: {2}", tableName(table), column.getField(), columnValue), Pair
              .of("column", column.getField()), Pair.of("value", columnValue));
        }
      }
    }
  }

  /**
   * Checks column setting.
   *
   * @param columnValue a column value. It is a representation of java object for specific column datatype.
   * @param setting a column setting object which is a rules for column value validation. See the FieldSetting class.
   * @param settingValue a column setting value. It is a representation of java object for specific column setting.
   * @param fieldName a column name.
   * @param tableId a table id.
   * @throws SettingsException if column settings are invalid.
   */
  private static void checkSetting(final Object columnValue, final FieldSetting setting, final Object settingValue, final String fieldName, final String tableId)
      throws SettingsException {
    // The setting itself decides whether the value meets the configured setting value; a refusal
    // becomes a SettingsException carrying both values.
    if (!setting.accepts(columnValue, settingValue)) {
      throw new SettingsException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID, new LocalizedMessage(
          "Column value is not accepted by the setting. Table: {0}, column: {1}, setting: {2}, value: {3}, setting value: {4}",
          tableId, fieldName, setting.getName(), columnValue, settingValue), Pair.of("column", fieldName), Pair.of("setting", setting
          .getName()), Pair.of("settingValue", settingValue), Pair.of("columnValue", columnValue));
    }
  }

  /**
   * Only a real Boolean passes; strings like "true" are rejected.
   */
  private static void requireBoolean(final Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof Boolean)) {
      throw new InvalidValueException();
    }
  }

  /**
   * Validates column value to correspond to defined datatype. Valid java objects depends of column datatype.
   *
   * @param columnValue a column value. It is a representation of java object for specific column datatype.
   * @param column a column.
   * @param table a table.
   * @throws SettingsException if column value is invalid.
   */
  private static void validateDataType(final Object columnValue, final Column column, final Table table)
      throws SettingsException {
    // An unknown datatype id is a configuration fault, reported as IllegalStateException rather
    // than as an invalid value.
    DataTypeDefinition dataType = ColumnDefinitions.getDefinition(column.getDataTypeDefinitionId());
    if (dataType == null) {
      throw new IllegalStateException("there is no data type with id=" + column.getDataTypeDefinitionId());
    }
    try {
      // The column's settings map serves as the field settings for every nested field, e.g. as the
      // source of "decimalPlaces".
      validateColumnValue(column, columnValue, column.isRequired(), dataType, dataType.getFields(), dataType.isArray(), column
          .getSettings());
    } catch (InvalidValueException e) {
      // Every InvalidValueException from the shape check is wrapped here with table, column and
      // value for the caller.
      throw new SettingsException(e, SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID, new LocalizedMessage(
          "Invalid column value. Table: {0}, column: {1}, value: {2}", tableName(table), column.getField(), columnValue), "column",
          column.getField());
    }
  }

  /**
   * A date is epoch milliseconds that must fall exactly on midnight UTC.
   */
  private static void requireDate(final Object columnValue) throws InvalidValueException {
    requireInteger(columnValue);
    // Example: 86400000 is midnight on the second day and passes; 86400001 differs from its start
    // of day and is rejected.
    DateTime dt = new DateTime(toLong(columnValue), DateTimeZone.UTC);
    if (!dt.equals(dt.withTimeAtStartOfDay())) {
      throw new InvalidValueException();
    }
  }

  /**
   * Checks that a value is numeric, holds no more than the allowed decimal places when
   * decimalPlaces is given, and has no more than 15 significant digits, so it fits a double
   * exactly.
   */
  public static void validateNumber(String fieldName, Object columnValue, Object settingValue) throws SettingsException, InvalidValueException {
    boolean valid;
    // Double, Integer and Long are accepted as they are; other Number types and non-string objects
    // fall to the final branch and are also treated as valid here.
    if (
        (columnValue instanceof Double) || (columnValue instanceof Integer) || (columnValue instanceof Long)) {
      valid = true;
    } else if (columnValue instanceof String) {
      // Do not let '##' numbers like "123f" to be converted
      valid = columnValue.toString().matches("[-]?[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?");
    } else {
      // The regex for strings allows an optional minus, digits, an optional fraction and an
      // exponent only with a sign, so "1.5E+3" passes but "1e3", "+1" and ".5" do not.
      valid = true;
    }
    if (valid) {
      if (columnValue != null) {
        Double number;
        // Strings that passed the regex are parsed as Double; any other non-Number object reaching
        // this point is parsed from its toString.
        if (columnValue instanceof Number) {
          number = ((Number) columnValue).doubleValue();
        } else {
          number = new Double(columnValue.toString());
        }
        // A null setting means no decimalPlaces limit is configured.
        if (settingValue != null) {
          //If decimalPlaces Key is not set no validation is required
          validateDecimal(fieldName, columnValue, settingValue, number);
        }

        // Up to 15 fraction digits are kept, so the length below measures the digits a double can
        // carry.
        DecimalFormat decimalFormat = new DecimalFormat("#.###############");

        // Example: 123.45 formats to "123.45", and removing the point leaves "12345", which is 5
        // digits and passes.
        int digitsNumberBeforeDecimal = decimalFormat.format(Math.abs(number)).replace(".", "").length();
        // Example: 1234567890123456 has 16 digits and is at least 1, so it is rejected. The
        // 16-digit allowance applies only to values below 1.
        valid = digitsNumberBeforeDecimal <= 15
            || (digitsNumberBeforeDecimal == 16 && (Math.abs(number) < 1));
      }
    }
    if (!valid) {
      throw new InvalidValueException();
    }
  }

  /**
   * The field's own declared type chooses the rule applied.
   */
  private static void validateField(Object value, boolean isColumnValueRequired, Field field, Map fieldSettings)
      throws SettingsException, InvalidValueException {
    validateByType(value, isColumnValueRequired, field, fieldSettings, field.getType());
  }

  /**
   * Dispatches on the field type to the matching require helper; each helper throws
   * InvalidValueException when the shape does not match.
   */
  private static void validateByType(Object columnValue, boolean isValueRequired, Field field, Map fieldSettings, Field.FieldType type)
      throws SettingsException, InvalidValueException {
    // Blankness is judged on toString of any object. An empty value fails only when both the
    // caller demands values and the field is marked required.
    if (columnValue == null || StringUtils.isBlank(columnValue.toString())) {
      // Either flag alone being false lets an empty value pass without further checks.
      if (isValueRequired && field.isRequired()) {
        throw new InvalidValueException();
      }
      return;
    }
    switch (type) {
    case INTEGER: {
      requireInteger(columnValue);
      break;
    }
    case DECIMAL: {
      // The field's string form serves as its name in error messages, and the limit comes from the
      // "decimalPlaces" entry, or null when no settings exist.
      validateNumber(field.toString(), columnValue, fieldSettings == null ? null : fieldSettings.get("decimalPlaces"));
      break;
    }
    case BOOLEAN: {
      requireBoolean(columnValue);
      break;
    }
    case SELECT: {
      requireSelect(columnValue, field);
      break;
    }
    case TEXT:
    case PASSWORD: {
      requireString(columnValue);
      break;
    }
    case TIME: {
      requireTime(columnValue);
      break;
    }
    case DATE: {
      requireDate(columnValue);
      break;
    }
    case TIMESTAMP: {
      requireTimestamp(columnValue);
      break;
    }
    case MULTIPLE_SELECT: {
      requireMultipleSelect(columnValue, field);
      break;
    }
    case FILE: {
      requireFile(columnValue);
      break;
    }
    case TWO_LEVEL_SELECT: {
      requireTwoLevelSelect(columnValue);
      break;
    }
    // ANY and UNIT_PRESENTATION accept any non-empty value without a check.
    case ANY:
      // do nothing
      break;
    case UNIT_PRESENTATION:
      break;
    case MAP: {
      requireMap(columnValue);
      break;
    }
    default: {
      throw new IllegalStateException("unsupported field type: " + field.getType());
    }
    }
  }

  /**
   * Validates one non-array value against the datatype's fields. A single field may describe the
   * whole value; otherwise the value must be a map checked by file, map, lookup or per-field
   * rules, in that order.
   */
  private static void validateNested(Column column, Object columnValue, boolean isColumnValueRequired, DataTypeDefinition dataType, List<Field> datatypeFields, Map fieldSettings)
      throws SettingsException, InvalidValueException {
    // Exactly one field marks the simple cases; with any other count the value must be a Map.
    boolean root = datatypeFields.size() == 1;
    boolean isCompoundObject = columnValue instanceof CompoundFieldSettings;
    if (root) {
      Field field = datatypeFields.get(0);
      String fieldName = field.getName();
      // A single field named "_root" means the value itself is that field, not a map containing
      // it.
      if ("_root".equals(fieldName)) {
        validateField(columnValue, isColumnValueRequired, field, fieldSettings);
        return;
      } else {
        // For a compound value the single field's part is extracted; a single non-root field with
        // a non-compound value falls through to the map checks below.
        if (isCompoundObject) {
          CompoundFieldSettings value = (CompoundFieldSettings) columnValue;
          Object subValue = value.valueFor(field);
          // A null part only logs a warning and is accepted, so the required flags are not applied
          // to it.
          if (subValue != null) {
            validateField(subValue, isColumnValueRequired, field, fieldSettings);
            if (column != null) {
              // When a column is given, its "preset" setting must also agree with the compound
              // value for this field.
              Object presetValue = column.getSettings().get("preset");
              if (presetValue != null && !value.validatePresetValue(presetValue, field)) {
                throw new InvalidValueException();
              }
            }
          } else {
            logger.warn("Value null returned for {} from {}", fieldName, value.toString());
          }
          return;
        }
      }
    }
    // From here on the value must be a Map keyed by field name.
    if (!(columnValue instanceof Map)) {
      throw new InvalidValueException();
    }
    Map value = (Map) columnValue;
    // File datatypes must declare a "_root" FILE field; the whole map is validated as that file,
    // and a missing field rejects the value.
    Pair<Boolean, Field> fileS = resolveFileField(dataType, value, datatypeFields);
    if (fileS.getLeft()) {
      Field datatypeField = fileS.getRight();
      if (datatypeField == null) {
        throw new InvalidValueException();
      }
      validateField(value, isColumnValueRequired, datatypeField, fieldSettings);
      return;
    }
    // For the "map" datatype the whole map is validated against the "map" field, without looking
    // at its keys.
    Pair<Boolean, Field> mapS = resolveMapField(dataType, value, datatypeFields);
    if (mapS.getLeft()) {
      validateField(value, isColumnValueRequired, mapS.getRight(), fieldSettings);
      return;
    }
    // Lookup datatypes validate only the fields their relation settings select. Map keys that
    // match no field are not checked, and missing keys count as empty values.
    List<Field> lookupFields = applyLookup(dataType, datatypeFields, fieldSettings);
    for (Field f : lookupFields) {
      String fName = f.getName();
      Object subValue = value.get(fName);
      validateField(subValue, isColumnValueRequired, f, fieldSettings);
    }

  }

  /**
   * For "lookup" datatypes the field list is narrowed by relation settings built from the column
   * settings; for all others the full list is returned unchanged.
   */
  private static List<Field> applyLookup(DataTypeDefinition datatype, List<Field> datatypeFields, final Map value) {
    List<Field> lookupFields;
    String type = datatype.getTypeId();
    if ("lookup".equals(type)) {
      RelationSettings relationSettings = new RelationSettings(value);
      lookupFields = relationSettings.filterItems(datatypeFields);
    } else {
      lookupFields = datatypeFields;
    }
    return lookupFields;
  }

  /**
   * Entry point of the shape check, public so it can be called without a column, in which case the
   * preset check is skipped.
   */
  public static void validateColumnValue(Column column, Object columnValue, boolean isColumnValueRequired, DataTypeDefinition dataType, List<Field> datatypeFields, boolean isArray, Map fieldSettings)
      throws SettingsException, InvalidValueException {
    // An array datatype requires a List; each element is checked on its own, and an empty list
    // passes.
    if (isArray) {
      if (!(columnValue instanceof List)) {
        throw new InvalidValueException();
      }
      for (final Object value : (List) columnValue) {
        validateNested(column, value, isColumnValueRequired, dataType, datatypeFields, fieldSettings);
      }
    } else {
      validateNested(column, columnValue, isColumnValueRequired, dataType, datatypeFields, fieldSettings);
    }
  }

  /**
   * A file value is a map either referring to a stored file by a string "id" or describing a new
   * upload.
   */
  private static void requireFile(final Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof Map)) {
      throw new InvalidValueException();
    } else {
      Map map = (Map) columnValue;
      // With an "id", only its type is checked and the other keys are ignored. Without one, every
      // upload key must be present with the right type; requireString throws rather than returning
      // null, so any missing name fails.
      if (map.get("id") != null) {
        requireString(map.get("id"));
      } else if (!(map.get("timestamp") instanceof Long || map.get("timestamp") instanceof Integer)
          || requireString(map.get("filename")) == null
          || requireString(map.get("uploadedBy")) == null
          || !(map.get("file") instanceof ContentSource)) {
        throw new InvalidValueException();
      }
    }
  }

  private static void requireMap(Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof Map)) {
      throw new InvalidValueException();
    }
  }

  /**
   * Each element goes through selectValue, so it must be a String or EnumValue, and an empty
   * options list allows any value.
   */
  private static void requireMultipleSelect(final Object columnValue, final Field field)
      throws InvalidValueException {
    if (!(columnValue instanceof List)) {
      throw new InvalidValueException();
    } else {
      for (final Object value : (List) columnValue) {
        String selectValue = selectValue(value);
        if (!field.getOptions().isEmpty() && !field.getOptions().contains(selectValue)) {
          throw new InvalidValueException();
        }
      }
    }
  }

  /**
   * Only Integer and Long pass; Short, BigInteger and whole-valued Doubles such as 5.0 are
   * rejected.
   */
  private static void requireInteger(Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof Integer)) {
      if (!(columnValue instanceof Long)) {
        throw new InvalidValueException();
      }
    }
  }

  /**
   * An empty options list disables the membership check, so any string or EnumValue is accepted.
   */
  private static void requireSelect(final Object columnValue, Field field)
      throws InvalidValueException {
    String selectValue = selectValue(columnValue);
    if (!field.getOptions().isEmpty() && !field.getOptions().contains(selectValue)) {
      throw new InvalidValueException();
    }
  }

  /**
   * Returns the value as a String for the chained checks in requireFile; it throws rather than
   * returning null.
   */
  private static String requireString(Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof String)) {
      throw new InvalidValueException();
    }
    return columnValue.toString();
  }

  /**
   * An EnumValue is compared by its value() text; anything else must already be a String.
   */
  private static String selectValue(Object columnValue) throws InvalidValueException {
    if (columnValue instanceof EnumValue) {
      return ((EnumValue) columnValue).value();
    }
    return requireString(columnValue);
  }

  /**
   * A time of day is milliseconds since midnight.
   */
  private static void requireTime(final Object columnValue) throws InvalidValueException {
    requireInteger(columnValue);
    long time = toLong(columnValue);
    // The valid range is 0 to 86399999, so 86400000, which is a full day, is rejected, as is any
    // negative value.
    if (time < 0 || (24 * 60 * 60 * 1000) <= time) {
      throw new InvalidValueException();
    }
  }

  private static void requireTimestamp(final Object columnValue) throws InvalidValueException {
    requireInteger(columnValue);
  }

  /**
   * Both "category" and "item" must be present as strings; other keys are ignored.
   */
  private static void requireTwoLevelSelect(Object columnValue) throws InvalidValueException {
    if (!(columnValue instanceof Map)) {
      throw new InvalidValueException();
    } else {
      Map map = (Map) columnValue;
      requireString(map.get("category"));
      requireString(map.get("item"));
    }
  }

  /**
   * Widens Integer to Long. Callers run requireInteger first, so the exception below is reached
   * only when that order is skipped.
   */
  private static Long toLong(final Object columnValue) {
    if (columnValue instanceof Integer) {
      return ((Integer) columnValue).longValue();
    }
    if (!(columnValue instanceof Long)) {
      throw new IllegalArgumentException("value is not integer or long");
    }
    return (Long) columnValue;
  }


  /**
   * The value argument is not consulted; only the field list decides, returning the first "_root"
   * field of type FILE, or null.
   */
  private static Field findFileRoot(Map value, List<Field> datatypeFields) {
    for (Field field : datatypeFields) {
      if ("_root".equals(field.getName()) && Field.FieldType.FILE.equals(field.getType())) {
        return field;
      }
    }
    return null;
  }

  /**
   * The value argument is not consulted; returns the first field named "map" of type MAP, or null.
   */
  private static Field findMapRoot(Map value, List<Field> datatypeFields) {
    for (Field field : datatypeFields) {
      if ("map".equals(field.getName()) && Field.FieldType.MAP.equals(field.getType())) {
        return field;
      }
    }
    return null;
  }

  /**
   * Messages show the id for real tables and the display name for all others.
   */
  private static String tableName(Table table) {
    if (TablesGeneratorUtil.isRealTable(table)) {
      return table.getId();
    } else {
      return table.getName();
    }
  }

  /**
   * Returns true if the value is null or blank string or empty list or empty map.
   *
   * @param value a value.
   * @return true if the value is null or blank string or empty list or empty map.
   */
  public static boolean isEmpty(Object value) {
    // Other collections such as sets, and non-string blank objects, are not treated as empty here.
    return (value == null) || (value instanceof String && StringUtils.isBlank((String) value))
        || (value instanceof List && ((List) value).isEmpty())
        || (value instanceof Map && ((Map) value).isEmpty());
  }

  /**
   * The audio, video and documents datatypes are file-based; for them the left side is true and
   * the right side is their "_root" FILE field, or null.
   */
  private static Pair<Boolean, Field> resolveFileField(DataTypeDefinition dataType, final Map value, final List<Field> datatypeFields) {
    boolean fileDatatype = false;
    Field datatypeField = null;
    String datatypeId = dataType.getTypeId();
    if ("audio".equals(datatypeId) || "video".equals(datatypeId) || "documents".equals(datatypeId)) {
      fileDatatype = true;
      datatypeField = findFileRoot(value, datatypeFields);
    }
    return Pair.of(fileDatatype, datatypeField);
  }


}
