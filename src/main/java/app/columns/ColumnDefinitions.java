/*
 * Builds, once at class load, a static registry of column data types and the settings each type
 * accepts. Each type is assembled through DataTypeDefinitionBuilder from named fields and setting
 * objects, then stored by register in the insertion-ordered definitions map, where getDefinition
 * looks it up by type id. The static option lists must already be set when the static block runs,
 * and Java guarantees this only because they are declared above it. Two concurrent maps of MIME
 * types and file extensions are shared mutable state that only updateSupportedMimeTypes rewrites.
 * The remaining static helpers classify a Column by its type id, or build small parameter maps
 * whose keys match the fields of the pointer and lookup types.
 */
package app.columns;

import static app.columns.definition.Field.FieldType.ANY;
import static app.columns.definition.Field.FieldType.BOOLEAN;
import static app.columns.definition.Field.FieldType.DATE;
import static app.columns.definition.Field.FieldType.DECIMAL;
import static app.columns.definition.Field.FieldType.FILE;
import static app.columns.definition.Field.FieldType.INTEGER;
import static app.columns.definition.Field.FieldType.MAP;
import static app.columns.definition.Field.FieldType.PASSWORD;
import static app.columns.definition.Field.FieldType.TEXT;
import static app.columns.definition.Field.FieldType.TIME;
import static app.columns.definition.Field.FieldType.TIMESTAMP;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.toMap;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import calendar.CalendarHelper;
import calendar.CalendarService;

import app.columns.definition.DataTypeDefinition;
import app.columns.definition.Field;

import rules.AutoEnterSetting;
import rules.BicFormatSetting;
import rules.DateTimeDiffSetting;
import app.columns.rules.DecimalPlacesSetting;
import app.columns.rules.DeltaSetting;
import app.columns.rules.DefaultValueSetting;
import app.columns.rules.DocumentRegenerationSetting;
import rules.ExcludeFieldSetting;
import app.columns.rules.FieldComparisonDateSetting;
import app.columns.rules.FileExtensionSetting;
import app.columns.rules.FixedDefaultSetting;
import app.columns.rules.GeneralSetting;
import app.columns.rules.BankingSetting;
import app.columns.rules.KeepLeadingZeroesSetting;
import app.columns.rules.LengthSetting;
import app.columns.rules.LogicalDateConstraintSetting;
import app.columns.rules.MaxDateSetting;
import app.columns.rules.MaxItemsSetting;
import app.columns.rules.MaxLengthSetting;
import app.columns.rules.MaxTimeSetting;
import app.columns.rules.MaxValueSetting;
import app.columns.rules.MinDateSetting;
import app.columns.rules.MinTimeSetting;
import app.columns.rules.MinValueSetting;
import app.columns.rules.NumberSignsSetting;
import app.columns.rules.OnlySingleSetting;
import app.columns.rules.OptionOrderingSetting;
import rules.PatternSetting;
import rules.PhoneNumberFormatSetting;
import rules.PresetSetting;
import app.columns.rules.SmtpSetting;
import app.columns.rules.UnchangeableSetting;
import app.columns.rules.ValueComparisonSetting;
import app.columns.rules.ValuesListLocalizedSetting;
import app.columns.rules.ValuesListSetting;

import units.UnitCatalog;
import units.UnitsSetting;

/**
 * all known per-column rules
 */
public abstract class ColumnDefinitions {
    /**
     * Maps each MIME type to an unmodifiable list of its extensions. Nothing in this class fills
     * it except updateSupportedMimeTypes, so it stays empty until that method is first called.
     */
    public static final ConcurrentMap<String, List<String>> supportedMimeTypes = new ConcurrentHashMap<>();
    /**
     * Holds the same entries as supportedMimeTypes after an update, plus application/zip and
     * text/json entries. The documents type receives this map object itself through
     * mimeExtensionsMap, not a copy, and at that point during class loading the map is still
     * empty.
     */
    public static final ConcurrentMap<String, List<String>> mimeExtensions = new ConcurrentHashMap<>();
    /**
     * These three public lists are the select options for the smtpConnector port, ssl and auth
     * fields. Because their references are passed to the builder during class loading, assigning a
     * new list to the field later does not change options the builder already received.
     */
    public static List<String> sslModes = Arrays.asList("sslNone", "sslStartTls", "sslTls");
    public static List<String> smtpPorts = Arrays.asList("port587", "port25", "port465");
    public static List<String> mailAuthModes = Arrays.asList("mailAuthNormalPassword", "mailAuthEncryptedPassword", "mailAuthOpenRelay");
    /**
     * Options for the country select field of the address type, handed out through countries().
     */
    private static List<String> addressCountries = Arrays.asList("Oz", "Wonderland");
    private static List<String> genders = Arrays.asList("male", "female");
    private static List<String> titles = Arrays.asList("miss", "mrs", "ms", "mr");
    /**
     * The weekday names, Monday first. weekdayNumbers turns them into keys of the day-number map
     * used by the weekday type's dayOrdering setting.
     */
    private static List<String> weekdays = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");
    private static List<String> frequencies = Arrays.asList("hourly", "daily", "weekly", "biWeekly", "triWeekly", "fourWeekly", "monthly", "quarterly", "halfYearly", "yearly", "biYearly", "threeYearly", "fourYearly", "fiveYearly");
    /**
     * Filter choices used by the defaultFilter setting of both date and dateTime, and returned as
     * this same shared instance by relativeDateOptions().
     */
    private static List<String> relativeDateOptions = Arrays.asList("today", "yesterday", "lastWeek", "currentWeek", "nextWeek", "lastMonth", "currentMonth", "nextMonth", "prevyear", "thisyear", "nextYear", "prevQuarter", "currentQuarter", "nextQuarter", "untilYesterday", "untilToday", "fromToday", "untilTomorrow", "fromTomorrow");
    /**
     * Choices for the date type's autoEnter option. They also form the first part of
     * dateAndTimeOptions.
     */
    private static List<String> dateOptions = Arrays.asList("today", "yesterday", "tomorrow", "todayPlus", "todayMinus", "singleDate");
    private static List<String> timeOptions = Arrays.asList("singleDateOnly", "singleTimeOnly");
    /**
     * Joins dateOptions and timeOptions in that order, giving the 6 date entries followed by the 2
     * time entries. This field must stay below both of its sources, because static fields
     * initialize in textual order. If it ran first, a null source would make flatMap with
     * Collection::stream throw during class loading.
     */
    private static List<String> dateAndTimeOptions = Stream.of(dateOptions, timeOptions).flatMap(Collection::stream).collect(Collectors.toList());
    private static List<String> alignments = Arrays.asList("left", "center", "right");
    /**
     * Options for the number type's thousandsDelimiter select.
     */
    private static List<String> visibilityOptions = Arrays.asList("show", "hide", "account");
    /**
     * Holds the single choice offered by the assignment type's unchangeable type select.
     */
    private static List<String> otherOptions = Arrays.asList("other");
    /**
     * Options for logicalDateConstraint on date and dateTime. Any offset is supplied separately
     * through the optional logicalOffset integer field.
     */
    private static List<String> dateConstraintOptions = Arrays.asList("earlierThanToday", "earlierThanTodayByMax", "todayOrEarlier", "laterThanToday", "laterThanTodayByMax", "todayOrLater", "sameWeekday", "inRange");
    private static List<String> fieldComparisonOptions = Arrays.asList("earlierThan", "equalOrEarlierThan", "laterThan", "equalOrLaterThan");
    /**
     * These strings carry the same names as the NumberSign constants that number's numberSigns
     * setting uses as defaults, so the multiple-select choices line up with those defaults.
     */
    private static List<String> numberSignOptions = Arrays.asList("lessThanZero", "equalToZero", "greaterThanZero");
    private static List<String> unitCategories = Arrays.asList("general", "currency", "length", "volume", "weight");
    /**
     * This is the registry itself. LinkedHashMap keeps the definitions in registration order. It
     * is written only by register, which the static block below calls, so the block must remain
     * below this declaration or register would see null.
     */
    public static final Map<String, DataTypeDefinition> definitions = new LinkedHashMap<>();
    /**
     * Has the same value as ROOT_ITEM, so the select fields of weekday, title, sex and frequency
     * are stored under the root key.
     */
    private static final String WEEKDAY_NUMBER = "_root";
    private static final String TEXT_EMAIL = "email";
    private static final String TEXT_NAME = "name";
    private static final String TEXT_INFO = "info";
    private static final String TEXT_PHONE_NUMBER = "phoneNumber";
    /**
     * Names the single value field of a one-value type, and also the single field inside most
     * settings.
     */
    private static final String ROOT_ITEM = "_root";
    /**
     * This is the shared setting name for the item limit of every list-like type.
     */
    private static final String MAX_OPTIONS = "maxItems";
    /**
     * The text and listOfText types register the pattern setting and its patternErrors map setting
     * side by side.
     */
    private static final String REGULAR_EXPRESSION = "pattern";
    private static final String REGULAR_EXPRESSION_ERRORS = "patternErrors";
    private static final String DECIMAL_LATITUDE = "latitude";
    private static final String DECIMAL_LONGITUDE = "longitude";
    /**
     * Despite the name, every FileExtensionSetting uses this as its setting name, including the
     * video, audio and documents settings.
     */
    private static final String IMAGE_FORMATS = "formats";
    private static final String UNITS = "units";
    /**
     * The video and audio types register these two names as optional metadata fields, createdOn as
     * a timestamp and duration as an integer.
     */
    private static final String MEDIA_CREATED_ON = "createdOn";
    private static final String MEDIA_DURATION = "duration";
    private static final String COUNTER_ID = "counterId";

    static {
        // The integer root field carries two length rules. lengthInterval's template names
        // placeholders that match its two INTEGER fields, min and max. For example, min 3 and max
        // 6 would give ".{3,6}", which as a full match accepts values of 3 to 6 characters, such
        // as "1234".
        register(new DataTypeDefinitionBuilder(false, "editableIdNumber") //NOSONAR
                .requiredField(INTEGER, ROOT_ITEM)
                .setting(new LengthSetting("len", false, false, singletonList(ROOT_ITEM), "validation.error.number.len"))
                .setting(new ValueComparisonSetting("lengthInterval", false, ".{${min},${max}}", singletonList(ROOT_ITEM), "validation.error.number.len", asList(new Field(INTEGER, "min"), new Field(INTEGER, "max"))))
                .build());
        // Unlike number, this boolean type's default uses FixedDefaultSetting, and its preset is a
        // boolean rather than a timestamp or text value.
        register(new DataTypeDefinitionBuilder(true, "status") //NOSONAR
                .requiredField(BOOLEAN, ROOT_ITEM)
                .setting(new FixedDefaultSetting("default", false, new Field[]{new Field(BOOLEAN, ROOT_ITEM)}))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(BOOLEAN, ROOT_ITEM)))
                .build());
        // Holds one required text field, userId, and has no settings.
        register(new DataTypeDefinitionBuilder(false, "statusCompletedBy") //NOSONAR
                .requiredField(TEXT, "userId")
                .build());
        // Three required fields form each message: sender id, timestamp and text. No settings are
        // attached.
        register(new DataTypeDefinitionBuilder(false, "message", true) //NOSONAR
                .requiredField(TEXT, "fromUserId")
                .requiredField(TIMESTAMP, "timestamp")
                .requiredField(TEXT, "message")
                .build());
        // This text type stacks its length, pattern, values-list, uniqueness and display rules on
        // the root field. The patternErrors map sits next to the pattern setting. Each
        // uniqueInside setting across the block gets its own new, empty HashMap for the two-level
        // select's options, so no two types share that map.
        register(new DataTypeDefinitionBuilder(true, "text") //NOSONAR
                .requiredField(TEXT, ROOT_ITEM)
                .setting(new MaxLengthSetting("len", false, false, singletonList(ROOT_ITEM), "validation.error.text.len"))
                .setting(new GeneralSetting("multiline", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("displaySeparateLinesWithPipe", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new PatternSetting(REGULAR_EXPRESSION, false, false, "validation.error.text.pattern"))
                .setting(new GeneralSetting(REGULAR_EXPRESSION_ERRORS, false, false, singletonList(new Field(MAP, ROOT_ITEM))))
                .setting(new ValuesListSetting("valuesList", false, singletonList(new Field(TEXT, ROOT_ITEM)), singletonList(ROOT_ITEM), "validation.error.text.valuesList"))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TEXT, ROOT_ITEM)))
                .setting(new GeneralSetting("textFlavour", false, false, singletonList(new Field(TEXT, ROOT_ITEM))))
                .setting(new GeneralSetting("metadata", false, false, singletonList(new Field(TEXT, "schema"))))
                .build());
        // This list type mirrors text's display and pattern rules and adds maxItems. It has no
        // valuesList, uniqueInside or preset settings.
        register(new DataTypeDefinitionBuilder(true, "listOfText", true) //NOSONAR
                .requiredField(TEXT, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.listOfText.maxItems"))
                .setting(new MaxLengthSetting("len", false, false, singletonList(ROOT_ITEM), "validation.error.text.len"))
                .setting(new GeneralSetting("multiline", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("displaySeparateLinesWithPipe", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new PatternSetting(REGULAR_EXPRESSION, false, false, "validation.error.text.pattern"))
                .setting(new GeneralSetting(REGULAR_EXPRESSION_ERRORS, false, false, singletonList(new Field(MAP, ROOT_ITEM))))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Latitude and longitude are required decimals, while timestamp and address are optional.
        // Their limits follow the coordinate ranges of ±90 for latitude and ±180 for longitude,
        // and each allows at most 8 decimal places. For example, 52.52 passes all of these rules,
        // while a latitude of 91.0 exceeds maxLatitude.
        register(new DataTypeDefinitionBuilder(true, "GPS") //NOSONAR
                .requiredField(DECIMAL, DECIMAL_LATITUDE)
                .requiredField(DECIMAL, DECIMAL_LONGITUDE)
                .field(TIMESTAMP, "timestamp", false)
                .field(TEXT, "address", false)
                .setting(new GeneralSetting("resolve", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new MinValueSetting("minLatitude", false, singletonList(DECIMAL_LATITUDE), "validation.error.latitude.min", DECIMAL).withLimit(-90.0))
                .setting(new MaxValueSetting("maxLatitude", false, singletonList(DECIMAL_LATITUDE), "validation.error.latitude.max", DECIMAL).withLimit(90.0))
                .setting(new MinValueSetting("minLongitude", false, singletonList(DECIMAL_LONGITUDE), "validation.error.longitude.min", DECIMAL).withLimit(-180.0))
                .setting(new MaxValueSetting("maxLongitude", false, singletonList(DECIMAL_LONGITUDE), "validation.error.longitude.max", DECIMAL).withLimit(180.0))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("targetAddressColumn", false, false, singletonList(new Field(TEXT, ROOT_ITEM))))
                .setting(new PresetSetting("presetGpsLatitude", false, DECIMAL_LATITUDE, new Field(DECIMAL, ROOT_ITEM)))
                .setting(new PresetSetting("presetGpsLongitude", false, DECIMAL_LONGITUDE, new Field(DECIMAL, ROOT_ITEM)))
                .setting(new DecimalPlacesSetting(new Field(DECIMAL, DECIMAL_LATITUDE), DECIMAL_LATITUDE, "validation.error.decimalPlaces.max").withLimit(8))
                .setting(new DecimalPlacesSetting(new Field(DECIMAL, DECIMAL_LONGITUDE), DECIMAL_LONGITUDE, "validation.error.decimalPlaces.max").withLimit(8))
                .build());
        // The country comes from the two-entry addressCountries list. Postcode, house number and
        // city are required text fields.
        register(new DataTypeDefinitionBuilder(false, "address") //NOSONAR
                .selectField("country", countries())
                .requiredField(TEXT, "postcode")
                .requiredField(TEXT, "houseNumber")
                .requiredField(TEXT, "city")
                .build());
        // Beyond the min and max date rules, the date type has three rules that each combine an
        // optional integer or text field with a required select. These are autoEnter with
        // dayOffset and the dateOptions choices, logicalDateConstraint with logicalOffset and
        // dateConstraintOptions, and fieldComparisonDateConstraint with comparisonField and
        // fieldComparisonOptions.
        register(new DataTypeDefinitionBuilder(true, "date") //NOSONAR
                .requiredField(DATE, ROOT_ITEM)
                .setting(new MinDateSetting("minDate", false, singletonList(ROOT_ITEM), "validation.error.date.min", DATE))
                .setting(new MaxDateSetting("maxDate", false, singletonList(ROOT_ITEM), "validation.error.date.max", DATE))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("defaultFilter", false, false, new Field[]{Field.createSelectRequired(ROOT_ITEM, false, relativeDateOptions())}))
                .setting(new GeneralSetting("setCurrent", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new AutoEnterSetting("autoEnter", false, new Field(INTEGER, "dayOffset", false), Field.createSelectRequired("autoEnterDateOption", false, dateOptions)))
                .setting(new LogicalDateConstraintSetting("logicalDateConstraint", false, new Field(INTEGER, "logicalOffset", false), Field.createSelectRequired("logicalDateConstraintOption", false, dateConstraintOptions)))
                .setting(new FieldComparisonDateSetting("fieldComparisonDateConstraint", false, new Field(TEXT, "comparisonField", false), Field.createSelectRequired("fieldComparisonDateConstraintOption", false, fieldComparisonOptions)))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .build());
        // This list counterpart of date keeps only the maxItems, min/max date, preset and
        // notEditable settings.
        register(new DataTypeDefinitionBuilder(true, "listOfDates", true) //NOSONAR
                .requiredField(DATE, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.listOfDates.maxItems"))
                .setting(new MinDateSetting("minDate", false, singletonList(ROOT_ITEM), "validation.error.date.min", DATE))
                .setting(new MaxDateSetting("maxDate", false, singletonList(ROOT_ITEM), "validation.error.date.max", DATE))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // This is the time counterpart of date, with min/max time rules in place of min/max date
        // rules, and no autoEnter or constraint settings.
        register(new DataTypeDefinitionBuilder(true, "time") //NOSONAR
                .requiredField(TIME, ROOT_ITEM)
                .setting(new MinTimeSetting("minTime", false, singletonList(ROOT_ITEM), "validation.error.time.min", TIME))
                .setting(new MaxTimeSetting("maxTime", false, singletonList(ROOT_ITEM), "validation.error.time.max", TIME))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("setCurrent", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .build());
        // This list counterpart of time adds maxItems and drops setCurrent, uniqueInside and
        // alignment.
        register(new DataTypeDefinitionBuilder(true, "listOfTimes", true) //NOSONAR
                .requiredField(TIME, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.listOfTimes.maxItems"))
                .setting(new MinTimeSetting("minTime", false, singletonList(ROOT_ITEM), "validation.error.time.min", TIME))
                .setting(new MaxTimeSetting("maxTime", false, singletonList(ROOT_ITEM), "validation.error.time.max", TIME))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Here minDate, maxDate, minTime and maxTime are plain GeneralSettings holding a single
        // DATE or TIME field, with no validation error key. Its autoEnter select offers all 8
        // entries of dateAndTimeOptions instead of date's 6.
        register(new DataTypeDefinitionBuilder(true, "dateTime") //NOSONAR
                .requiredField(TIMESTAMP, ROOT_ITEM)
                .setting(new GeneralSetting("minDate", false, false, singletonList(new Field(DATE, ROOT_ITEM))))
                .setting(new GeneralSetting("maxDate", false, false, singletonList(new Field(DATE, ROOT_ITEM))))
                .setting(new GeneralSetting("minTime", false, false, singletonList(new Field(TIME, ROOT_ITEM))))
                .setting(new GeneralSetting("maxTime", false, false, singletonList(new Field(TIME, ROOT_ITEM))))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("defaultFilter", false, false, new Field[]{Field.createSelectRequired(ROOT_ITEM, false, relativeDateOptions())}))
                .setting(new GeneralSetting("setCurrent", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new AutoEnterSetting("autoEnter", false, new Field(INTEGER, "dayOffset", false), Field.createSelectRequired("autoEnterDateOption", false, dateAndTimeOptions)))
                .setting(new LogicalDateConstraintSetting("logicalDateConstraint", false, new Field(INTEGER, "logicalOffset", false), Field.createSelectRequired("logicalDateConstraintOption", false, dateConstraintOptions)))
                .setting(new FieldComparisonDateSetting("fieldComparisonDateConstraint", false, new Field(TEXT, "comparisonField", false), Field.createSelectRequired("fieldComparisonDateConstraintOption", false, fieldComparisonOptions)))
                .build());
        // This list counterpart of dateTime adds maxItems and keeps the same four plain min/max
        // GeneralSettings.
        register(new DataTypeDefinitionBuilder(true, "listOfDateTimes", true) //NOSONAR
                .requiredField(TIMESTAMP, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.listOfDateTimes.maxItems"))
                .setting(new GeneralSetting("minDate", false, false, singletonList(new Field(DATE, ROOT_ITEM))))
                .setting(new GeneralSetting("maxDate", false, false, singletonList(new Field(DATE, ROOT_ITEM))))
                .setting(new GeneralSetting("minTime", false, false, singletonList(new Field(TIME, ROOT_ITEM))))
                .setting(new GeneralSetting("maxTime", false, false, singletonList(new Field(TIME, ROOT_ITEM))))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // fieldStart and fieldEnd each hold a text field and are given the type ids dateTime and
        // date. The exclude setting holds a map field and is given dateTime.
        register(new DataTypeDefinitionBuilder(true, "dateTimeDiff") //NOSONAR
                .requiredField(TIMESTAMP, ROOT_ITEM)
                .setting(new DateTimeDiffSetting(asList("dateTime", "date"), "fieldStart", false, new Field(TEXT, ROOT_ITEM)))
                .setting(new DateTimeDiffSetting(asList("dateTime", "date"), "fieldEnd", false, new Field(TEXT, ROOT_ITEM)))
                .setting(new ExcludeFieldSetting("dateTime", "exclude", false, new Field(MAP, ROOT_ITEM)))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("format", false, false, new Field[]{new Field(TEXT, ROOT_ITEM)}))
                .build());
        // Both minDate and maxDate apply to the from field and the to field alike. Each end of the
        // period has its own preset.
        register(new DataTypeDefinitionBuilder(false, "timePeriodDate") //NOSONAR
                .requiredField(TIMESTAMP, "from")
                .requiredField(TIMESTAMP, "to")
                .setting(new MinValueSetting("minDate", false, asList("from", "to"), "validation.error.date.min", TIMESTAMP))
                .setting(new MaxValueSetting("maxDate", false, asList("from", "to"), "validation.error.date.max", TIMESTAMP))
                .setting(new PresetSetting("presetFrom", false, "from", new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new PresetSetting("presetTo", false, "to", new Field(TIMESTAMP, ROOT_ITEM)))
                .build());
        // This has the same shape as timePeriodDate, but uses the min/max time names and time
        // error keys. Both ends are still TIMESTAMP fields.
        register(new DataTypeDefinitionBuilder(false, "timePeriodTime") //NOSONAR
                .requiredField(TIMESTAMP, "from")
                .requiredField(TIMESTAMP, "to")
                .setting(new MinValueSetting("minTime", false, asList("from", "to"), "validation.error.time.min", TIMESTAMP))
                .setting(new MaxValueSetting("maxTime", false, asList("from", "to"), "validation.error.time.max", TIMESTAMP))
                .setting(new PresetSetting("presetFrom", false, "from", new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new PresetSetting("presetTo", false, "to", new Field(TIMESTAMP, ROOT_ITEM)))
                .build());
        // All four limit settings cover both from and to and use the dateTime error keys. Time
        // limits are registered before date limits.
        register(new DataTypeDefinitionBuilder(false, "timePeriodDateTime") //NOSONAR
                .requiredField(TIMESTAMP, "from")
                .requiredField(TIMESTAMP, "to")
                .setting(new MinTimeSetting("minTime", false, asList("from", "to"), "validation.error.dateTime.min", TIMESTAMP))
                .setting(new MaxTimeSetting("maxTime", false, asList("from", "to"), "validation.error.dateTime.max", TIMESTAMP))
                .setting(new MinDateSetting("minDate", false, asList("from", "to"), "validation.error.dateTime.min", TIMESTAMP))
                .setting(new MaxDateSetting("maxDate", false, asList("from", "to"), "validation.error.dateTime.max", TIMESTAMP))
                .setting(new PresetSetting("presetFrom", false, "from", new Field(TIMESTAMP, ROOT_ITEM)))
                .setting(new PresetSetting("presetTo", false, "to", new Field(TIMESTAMP, ROOT_ITEM)))
                .build());
        // The root select offers the seven weekdays. dayOrdering receives the name-to-number map
        // built by weekdayNumbers once, during class loading.
        register(new DataTypeDefinitionBuilder(true, "weekday", true) //NOSONAR
                .selectField(WEEKDAY_NUMBER, weekdays())
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(TEXT, ROOT_ITEM)))
                .setting(new OptionOrderingSetting("dayOrdering", false, new Field[]{Field.createMap(WEEKDAY_NUMBER, weekdayNumbers())}))
                .setting(new GeneralSetting("singleSelect", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new OnlySingleSetting("singleSelect", false, false, singletonList(ROOT_ITEM), "validation.error.singleSelect"))
                .build());
        // A single timestamp root field is bounded by minDuration and maxDuration, which reuse the
        // time error keys.
        register(new DataTypeDefinitionBuilder(false, "duration") //NOSONAR
                .requiredField(TIMESTAMP, ROOT_ITEM)
                .setting(new MinValueSetting("minDuration", false, singletonList(ROOT_ITEM), "validation.error.time.min", TIMESTAMP))
                .setting(new MaxValueSetting("maxDuration", false, singletonList(ROOT_ITEM), "validation.error.time.max", TIMESTAMP))
                .build());
        // The natural pattern "[0-9]+" accepts "42" but, as a full match, rejects "-3" and "1.5".
        // numberSigns starts with all three NumberSign values, and its multiple-select offers the
        // matching numberSignOptions. The units setting reads UnitCatalog once, during
        // registration.
        register(new DataTypeDefinitionBuilder(true, "number") //NOSONAR
                .requiredField(DECIMAL, ROOT_ITEM)
                .setting(new DecimalPlacesSetting("validation.error.decimalPlaces.max"))
                .setting(new ValueComparisonSetting("natural", false, "[0-9]+", singletonList(ROOT_ITEM), "validation.error.number.natural", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new NumberSignsSetting("numberSigns", false, asList(NumberSign.lessThanZero, NumberSign.equalToZero, NumberSign.greaterThanZero), singletonList(ROOT_ITEM), "validation.error.number.notNegative", singletonList(Field.createMultipleSelect(ROOT_ITEM, numberSignOptions))))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new ValuesListSetting("valuesList", false, singletonList(new Field(DECIMAL, ROOT_ITEM)), singletonList(ROOT_ITEM), "validation.error.text.valuesList"))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new DefaultValueSetting("default", false, false, new Field[]{new Field(DECIMAL, ROOT_ITEM)}))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnitsSetting(UNITS, false, new Field[]{Field.createUnitPresentation(ROOT_ITEM, units())}))
                .setting(new KeepLeadingZeroesSetting("validation.error.leadingZeroes.min"))
                .setting(new GeneralSetting("thousandsDelimiter", false, false, new Field[]{Field.createSelect(ROOT_ITEM, visibilityOptions)}))
                .setting(new PresetSetting("preset", false, ROOT_ITEM, new Field(DECIMAL, ROOT_ITEM)))
                .setting(new MinValueSetting("minValue", false, singletonList(ROOT_ITEM), "validation.error.number.min", DECIMAL))
                .setting(new MaxValueSetting("maxValue", false, singletonList(ROOT_ITEM), "validation.error.number.max", DECIMAL))
                .build());
        // Pictures accept the formats from imageFormats: image/jpeg with the extensions jpg and
        // jpeg, and image/png with png.
        register(new DataTypeDefinitionBuilder(true, "pictures", true) //NOSONAR
                .requiredField(FILE, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.pictures.maxItems"))
                .setting(new FileExtensionSetting(IMAGE_FORMATS, false, imageFormats(), ROOT_ITEM, "validation.error.file.extension"))
                .setting(new UnchangeableSetting(true, "replicate", false, false, new Field(BOOLEAN, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // This is the only file type whose extension setting gets true as its second argument. It
        // is given default values. Those defaults are the key set of a separate pngFormats map,
        // which is just {"image/png"}.
        register(new DataTypeDefinitionBuilder(true, "signature", true)
                .requiredField(FILE, ROOT_ITEM)
                .setting(new FileExtensionSetting(IMAGE_FORMATS, true, pngFormats(), ROOT_ITEM, "validation.error.file.extension").withDefaultValues(pngFormats().keySet()))
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.signature.maxItems"))
                .setting(new UnchangeableSetting(true, "replicate", false, false, new Field(BOOLEAN, ROOT_ITEM)))
                .setting(new GeneralSetting("remoteConfirmationEnabled", false, false, new Field[]{new Field(BOOLEAN, ROOT_ITEM)}))
                .build());
        // The video type accepts only video/mp4 and adds the optional createdOn and duration
        // metadata fields.
        register(new DataTypeDefinitionBuilder(true, "video", true) //NOSONAR
                .requiredField(FILE, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.video.maxItems"))
                .setting(new FileExtensionSetting(IMAGE_FORMATS, false, videoFormats(), ROOT_ITEM, "validation.error.file.extension"))
                .setting(new UnchangeableSetting(true, "replicate", false, false, new Field(BOOLEAN, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .field(TIMESTAMP, MEDIA_CREATED_ON, false)
                .field(INTEGER, MEDIA_DURATION, false)
                .build());
        // audioFormats lists both audio/mp4 and video/mp4, and both map to the extension "mp4".
        register(new DataTypeDefinitionBuilder(true, "audio", true) //NOSONAR
                .requiredField(FILE, ROOT_ITEM)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.audio.maxItems"))
                .setting(new FileExtensionSetting(IMAGE_FORMATS, false, audioFormats(), ROOT_ITEM, "validation.error.file.extension"))
                .setting(new UnchangeableSetting(true, "replicate", false, false, new Field(BOOLEAN, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .field(TIMESTAMP, MEDIA_CREATED_ON, false)
                .field(INTEGER, MEDIA_DURATION, false)
                .build());
        // docRegen carries three boolean switches, one per source. The extension setting receives
        // the shared mimeExtensions map, which is empty at class load and is filled later by
        // updateSupportedMimeTypes.
        register(new DataTypeDefinitionBuilder(true, "documents", true) //NOSONAR
                .requiredField(FILE, ROOT_ITEM)
                .setting(new DocumentRegenerationSetting("docRegen", false, asList(new Field(BOOLEAN, "docRegenFromUi"), new Field(BOOLEAN, "docRegenFromTriggeredPlugin"), new Field(BOOLEAN, "docRegenFromScheduledPlugin"))))
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.documents.maxItems"))
                .setting(new FileExtensionSetting(IMAGE_FORMATS, false, mimeExtensionsMap(), ROOT_ITEM, "validation.error.file.extension"))
                .setting(new UnchangeableSetting(true, "replicate", false, false, new Field(BOOLEAN, ROOT_ITEM)))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Name and info are optional, while the phone number is required and is the only field the
        // format rule checks. Each of the three fields has its own preset.
        register(new DataTypeDefinitionBuilder(true, "phoneNumbers", true) //NOSONAR
                .field(TEXT, TEXT_NAME, false)
                .field(TEXT, TEXT_INFO, false)
                .requiredField(TEXT, TEXT_PHONE_NUMBER)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.phone.maxItems"))
                .setting(new PhoneNumberFormatSetting("phoneNumberFormat", false, singletonList(TEXT_PHONE_NUMBER), "validation.error.phoneNumberFormat", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new PresetSetting("presetName", false, TEXT_NAME, new Field(TEXT, ROOT_ITEM)))
                .setting(new PresetSetting("presetInfo", false, TEXT_INFO, new Field(TEXT, ROOT_ITEM)))
                .setting(new PresetSetting("presetPhone", false, TEXT_PHONE_NUMBER, new Field(TEXT, ROOT_ITEM)))
                .build());
        // The field names id, value and original match the keys idValueOriginalParam builds.
        // reference and dataType are UnchangeableSettings. dependsOnColumns is a GeneralSetting
        // whose third argument is true.
        register(new DataTypeDefinitionBuilder(true, "pointer") //NOSONAR
                .requiredField(TEXT, "id")
                .field(ANY, "value", false)
                .field(ANY, "original", false)
                .setting(new UnchangeableSetting(false, "reference", true, false, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new UnchangeableSetting(false, "dataType", false, false, new Field(TEXT, ROOT_ITEM)))
                .setting(new GeneralSetting("filterOnParentSelection", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("fixValue", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new ValuesListSetting("auxiliaryColumns", false, singletonList(new Field(MAP, ROOT_ITEM)), singletonList(ROOT_ITEM), "validation.error.text.valuesList"))
                .setting(new GeneralSetting("dependsOnColumns", false, true, new Field[]{Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())}))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // The required fields reference and value match the keys that referenceParam and
        // valueParam write. relation is an unchangeable map setting.
        register(new DataTypeDefinitionBuilder(true, "lookup") //NOSONAR
                .requiredField(TEXT, "reference")
                .requiredField(ANY, "value")
                .setting(new UnchangeableSetting(false, "reference", true, false, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new UnchangeableSetting(false, "dataType", false, false, new Field(TEXT, ROOT_ITEM)))
                .setting(new GeneralSetting("filterOnParentSelection", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new UnchangeableSetting(true, "relation", true, false, new Field(MAP, ROOT_ITEM)))
                .build());
        // The character-class rules are written as full-match patterns. As full matches, "[^0-9]+"
        // accepts "abc" and rejects "ab1", "[^A-Z]+" rejects "abC", and "[0-9a-zA-Z]+" rejects
        // "ab!". The lengthInterval template works as described for editableIdNumber, but uses the
        // text length error key.
        register(new DataTypeDefinitionBuilder(false, "password") //NOSONAR
                .requiredField(PASSWORD, ROOT_ITEM)
                .setting(new LengthSetting("len", false, false, singletonList(ROOT_ITEM), "validation.error.text.len"))
                .setting(new ValueComparisonSetting("lengthInterval", false, ".{${min},${max}}", singletonList(ROOT_ITEM), "validation.error.text.len", asList(new Field(INTEGER, "min"), new Field(INTEGER, "max"))))
                .setting(new ValueComparisonSetting("noNumbers", false, "[^0-9]+", singletonList(ROOT_ITEM), "validation.error.password.noNumbers", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new ValueComparisonSetting("noCapitalLetters", false, "[^A-Z]+", singletonList(ROOT_ITEM), "validation.error.password.noCapitalLetters", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new ValueComparisonSetting("noSpecialCharacters", false, "[0-9a-zA-Z]+", singletonList(ROOT_ITEM), "validation.error.password.noSpecialCharacters", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // The root select and the default select both draw on the same titles list.
        register(new DataTypeDefinitionBuilder(false, "title") //NOSONAR
                .selectField(WEEKDAY_NUMBER, titles())
                .setting(new DefaultValueSetting("default", false, false, new Field[]{Field.createSelect(ROOT_ITEM, titles())}))
                .build());
        // Like title, this type has a root select and a default select, here both drawn from the
        // genders list.
        register(new DataTypeDefinitionBuilder(false, "sex") //NOSONAR
                .selectField(WEEKDAY_NUMBER, genders())
                .setting(new DefaultValueSetting("default", false, false, new Field[]{Field.createSelect(ROOT_ITEM, genders())}))
                .build());
        register(new DataTypeDefinitionBuilder(true, "email", true) //NOSONAR
                .field(TEXT, TEXT_NAME, false)
                .requiredField(TEXT, TEXT_EMAIL)
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.email.maxItems"))
                .setting(new PresetSetting("presetEmail", false, TEXT_EMAIL, new Field(TEXT, ROOT_ITEM, false)))
                .setting(new ValueComparisonSetting("emailFormat", false, "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$",
                        singletonList(TEXT_EMAIL), "validation.error.email.format", singletonList(new Field(BOOLEAN, ROOT_ITEM))).enabledByDefault())
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Five settings are unchangeable: type, tableId, dataType, nameColumnField, and the select
        // limited to otherOptions. The rest are editable GeneralSettings holding text, boolean or
        // alignment fields.
        register(new DataTypeDefinitionBuilder(true, "assignment", true) //NOSONAR
                .requiredField(TEXT, "id")
                .field(ANY, "name", false)
                .field(ANY, "original", false)
                .setting(new UnchangeableSetting(false, "type", true, false, Field.createSelect(ROOT_ITEM, otherOptions())))
                .setting(new UnchangeableSetting(false, "tableId", true, false, new Field(TEXT, ROOT_ITEM)))
                .setting(new UnchangeableSetting(false, "dataType", false, false, new Field(TEXT, ROOT_ITEM)))
                .setting(new UnchangeableSetting(false, "nameColumnField", true, false, new Field(TEXT, ROOT_ITEM)))
                .setting(new GeneralSetting("filterOnParentSelection", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("fixValue", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("backNameColumnField", false, false, new Field[]{new Field(TEXT, ROOT_ITEM)}))
                .setting(new GeneralSetting("relatedColumnName", false, false, new Field[]{new Field(TEXT, ROOT_ITEM)}))
                .setting(new GeneralSetting("relatedColumnNameName", false, false, new Field[]{new Field(TEXT, ROOT_ITEM)}))
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Enabled by default, the format rule expects six lowercase hex pairs joined by colons.
        // For example, "0a:1b:2c:3d:4e:5f" matches, but the uppercase "0A:1B:2C:3D:4E:5F" does
        // not.
        register(new DataTypeDefinitionBuilder(true, "iBeacon") //NOSONAR
                .requiredField(TEXT, ROOT_ITEM)
                .setting(new ValueComparisonSetting("format", false, "([a-f0-9]{2}:){5}[a-f0-9]{2}", singletonList(ROOT_ITEM), "validation.error.iBeacon.format", singletonList(new Field(BOOLEAN, ROOT_ITEM))).enabledByDefault())
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // The values list here is a localized map setting whose second argument is true. This
        // differs from the text and number types, which use false.
        register(new DataTypeDefinitionBuilder(true, "enum", true) //NOSONAR
                .requiredField(TEXT, ROOT_ITEM)
                .setting(new ValuesListLocalizedSetting("valuesList", true, singletonList(new Field(MAP, ROOT_ITEM)), singletonList(ROOT_ITEM), "validation.error.enum.valuesList"))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new GeneralSetting("singleSelect", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // initial and delta are integer settings. The counterId is unchangeable, with a third
        // argument of true.
        register(new DataTypeDefinitionBuilder(true, "counter") //NOSONAR
                .requiredField(INTEGER, ROOT_ITEM)
                .setting(new GeneralSetting("horizontalAlignment", false, false, new Field[]{Field.createSelect(ROOT_ITEM, alignments())}))
                .setting(new GeneralSetting("initial", false, false, singletonList(new Field(INTEGER, ROOT_ITEM))))
                .setting(new DeltaSetting("delta", false, false, singletonList(new Field(INTEGER, ROOT_ITEM))))
                .setting(new UnchangeableSetting(false, COUNTER_ID, true, false, new Field(TEXT, ROOT_ITEM)))
                .build());
        // This type has a single select of the fourteen frequency names under the root key, plus
        // notEditable.
        register(new DataTypeDefinitionBuilder(true, "frequency", false)  //NOSONAR
                .selectField(WEEKDAY_NUMBER, frequencies())
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // IBAN and BIC are required and bankName is optional. Each of the two format rules checks
        // only its own field.
        register(new DataTypeDefinitionBuilder(true, "banking", true) //NOSONAR
                .requiredField(TEXT, "iban")
                .requiredField(TEXT, "bic")
                .field(TEXT, "bankName", false)
                .setting(new BankingSetting("ibanFormat", false, singletonList("iban"), "validation.error.banking.iban.format", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new BicFormatSetting("bicFormat", false, singletonList("bic"), "validation.error.banking.bic.format", singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .setting(new MaxItemsSetting(MAX_OPTIONS, false, "validation.error.banking.maxItems"))
                .setting(new UnchangeableSetting(true, "uniqueInside", false, true, Field.createTwoLevelSelect(ROOT_ITEM, new HashMap<>())))
                .setting(new GeneralSetting("notEditable", false, false, singletonList(new Field(BOOLEAN, ROOT_ITEM))))
                .build());
        // Builder calls interleave select fields with their settings. The host pattern needs at
        // least one dot-terminated label and an all-alphanumeric final label, so
        // "smtp.example.org" matches, while "localhost" and "mail.my-host" do not.
        register(new DataTypeDefinitionBuilder(true, "smtpConnector", false) //NOSONAR
                .requiredField(TEXT, "host")
                .setting(new ValueComparisonSetting("hostFormat", false, "^(?:[a-zA-Z0-9]?[-a-zA-Z0-9]*[a-zA-Z0-9]\\.)+(?:[a-zA-Z0-9]+)$", singletonList("host"), "validation.error.host.format", singletonList(new Field(TEXT, "host"))))
                .selectField("port", smtpPorts)
                .setting(new SmtpSetting("portFormat", false, singletonList("port"), "validation.error.smtp.port.format", singletonList(new Field(TEXT, "port"))))
                .selectField("ssl", sslModes)
                .setting(new SmtpSetting("sslFormat", false, singletonList("ssl"), "validation.error.smtp.ssl.format", singletonList(new Field(TEXT, "ssl"))))
                .selectField("auth", mailAuthModes)
                .setting(new SmtpSetting("authFormat", false, singletonList("auth"), "validation.error.smtp.auth.format", singletonList(new Field(TEXT, "auth"))))
                .field(TEXT, "user", false)
                .field(PASSWORD, "pass", false)
                .build());
        // This type has one required map field, also named map, and no settings.
        register(new DataTypeDefinitionBuilder(true, "map", false) //NOSONAR
                .requiredField(MAP, "map")
                .build());
    }

    /**
     * This dereferences col, so a null column throws NullPointerException. A null type id just
     * yields false.
     */
    public static boolean isAssignment(Column col) {
        return isAssignmentType(col.getDataTypeDefinitionId());
    }

    /**
     * The constant is the receiver of equals, so a null typeId returns false instead of throwing.
     */
    public static boolean isAssignmentType(String typeId) {
        return "assignment".equals(typeId);
    }

    /**
     * Dereferences col, so a null column throws NullPointerException. The check itself is done by
     * isFileType on the column's type id.
     */
    public static boolean isFileColumn(Column col) {
        return isFileType(col.getDataTypeDefinitionId());
    }

    /**
     * The five names are exactly the registered types whose root field is FILE. A newly registered
     * file type must be added here as well, or this check will miss it.
     */
    public static boolean isFileType(String typeId) {
        return "pictures".equals(typeId) || "audio".equals(typeId) || "video".equals(typeId) || "signature".equals(typeId) || "documents".equals(typeId);
    }

    /**
     * Delegates to isEnumType, which compares against "enum"; col must be non-null.
     */
    public static boolean isEnum(Column col) {
        return isEnumType(col.getDataTypeDefinitionId());
    }

    public static boolean isEnumType(String typeId) {
        return "enum".equals(typeId);
    }

    /**
     * Delegates to isLookupType, which compares against "lookup"; col must be non-null.
     */
    public static boolean isLookup(Column col) {
        return isLookupType(col.getDataTypeDefinitionId());
    }

    public static boolean isLookupType(String typeId) {
        return "lookup".equals(typeId);
    }

    /**
     * Delegates to isPointerType, which compares against "pointer"; col must be non-null.
     */
    public static boolean isPointer(Column col) {
        return isPointerType(col.getDataTypeDefinitionId());
    }

    public static boolean isPointerType(String typeId) {
        return "pointer".equals(typeId);
    }

    /**
     * Replaces the supported MIME types and their extensions; the zip and json extensions stay registered.
     */
    public static void updateSupportedMimeTypes(Map<String, List<String>> mimeExtensions) {
        // Copies the key set so the removal loop walks a fixed snapshot of the old types. The
        // parameter shadows the field, so unqualified mimeExtensions means the argument, and the
        // field must be written as ColumnDefinitions.mimeExtensions.
        Set<String> knownMimeTypes = new HashSet<>(supportedMimeTypes.keySet());
        for (String mimeType : knownMimeTypes) {
            if (!mimeExtensions.containsKey(mimeType)) {
                supportedMimeTypes.remove(mimeType);
                // application/zip stays in the extension map even when it leaves the supported
                // types. text/json gets no such exemption here, but it is put back by putIfAbsent
                // below if it is missing.
                if (!"application/zip".equals(mimeType)) {
                    ColumnDefinitions.mimeExtensions.remove(mimeType);
                }
            }
        }
        // Every entry of the argument goes into both maps, overwriting old values.
        // unmodifiableList is a read-only view of the caller's list, so later changes the caller
        // makes to that list still show through. The maps change entry by entry, so a concurrent
        // reader can see a mix of old and new entries.
        for (Entry<String, List<String>> mimeTypes : mimeExtensions.entrySet()) {
            supportedMimeTypes.put(mimeTypes.getKey(), unmodifiableList(mimeTypes.getValue()));
            ColumnDefinitions.mimeExtensions.put(mimeTypes.getKey(), unmodifiableList(mimeTypes.getValue()));
        }
        // putIfAbsent never overrides an entry from the argument. For example, passing
        // {"text/json": ["js"]} keeps ["js"]. The two fallbacks go only into the extension map and
        // are never added to supportedMimeTypes.
        ConcurrentMap<String, List<String>> extensions = ColumnDefinitions.mimeExtensions;
        extensions.putIfAbsent("application/zip", Collections.singletonList("zip"));
        extensions.putIfAbsent("text/json", Collections.singletonList("json"));
    }

    /**
     * put replaces any earlier definition stored under the same id. Each type-id string in the
     * static block is distinct.
     */
    private static void register(DataTypeDefinition columnDefinition) {
        definitions.put(columnDefinition.getTypeId(), columnDefinition);
    }

    /**
     * Returns a fresh, mutable HashMap whose single key, "reference", matches the lookup type's
     * field name.
     */
    public static Map<String, Object> referenceParam(String reference) {
        Map<String, Object> params = new HashMap<>();
        params.put("reference", reference);
        return params;
    }

    /**
     * Returns a fresh, mutable HashMap with the single key "value", matching the lookup and
     * pointer field name.
     */
    public static Map<String, Object> valueParam(Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put("value", value);
        return params;
    }

    /**
     * Stores the same value object under both value and original.
     */
    public static Map<String, Object> idValueParam(String id, Object value) {
        return idValueOriginalParam(id, value, value);
    }

    /**
     * The keys id, value and original match the field names of the pointer type. Each call builds
     * a new map.
     */
    public static Map<String, Object> idValueOriginalParam(String id, Object value, Object original) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("value", value);
        params.put("original", original);
        return params;
    }

    private static List<String> otherOptions() {
        return otherOptions;
    }

    /**
     * Returns a new, mutable list on each call, in insertion order: audio/mp4, then video/mp4.
     */
    public static List<String> audioMimeTypes() {
        return new ArrayList<>(audioFormats().keySet());
    }

    /**
     * Builds a new LinkedHashMap on each call, so the map given to the audio setting is not shared
     * with audioMimeTypes.
     */
    private static LinkedHashMap<String, List<String>> audioFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("audio/mp4", Collections.singletonList("mp4"));
        formats.put("video/mp4", Collections.singletonList("mp4"));
        return formats;
    }

    private static List<String> countries() {
        return addressCountries;
    }

    /**
     * Returns null for an unknown type id and for a null id, because LinkedHashMap allows null
     * lookups.
     */
    public static DataTypeDefinition getDefinition(String typeId) {
        return definitions.get(typeId);
    }

    /**
     * Hands out the shared fixed-size list itself. Arrays.asList supports set, so writing through
     * the returned list changes the options for every user.
     */
    public static List<String> relativeDateOptions() {
        return relativeDateOptions;
    }

    /**
     * Returns the live field rather than a copy, unlike imageFormats and the other format
     * builders.
     */
    private static Map<String, List<String>> mimeExtensionsMap() {
        return mimeExtensions;
    }

    public static List<String> frequencies() {
        return frequencies;
    }

    public static List<String> alignments() {
        return alignments;
    }

    /**
     * Returns a new list, ["image/jpeg", "image/png"], taken from a freshly built imageFormats
     * map.
     */
    public static List<String> imageMimeTypes() {
        return new ArrayList<>(imageFormats().keySet());
    }

    /**
     * JPEG maps to two extensions and PNG to one. Insertion order fixes the order that
     * imageMimeTypes reports.
     */
    private static LinkedHashMap<String, List<String>> imageFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("image/jpeg", Arrays.asList("jpg", "jpeg"));
        formats.put("image/png", Collections.singletonList("png"));
        return formats;
    }

    /**
     * Reads UnitCatalog at call time. The static block calls this once, while registering number.
     */
    private static Map<String, ?> units() {
        return UnitCatalog.getUnits();
    }

    private static List<String> genders() {
        return genders;
    }

    /**
     * The signature type calls this twice, once for the allowed formats and once for the default
     * keys {"image/png"}, so each use gets its own map.
     */
    private static LinkedHashMap<String, List<String>> pngFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("image/png", Collections.singletonList("png"));
        return formats;
    }

    private static List<String> titles() {
        return titles;
    }

    /**
     * Returns a new list on each call, currently just ["video/mp4"].
     */
    public static List<String> videoMimeTypes() {
        return new ArrayList<>(videoFormats().keySet());
    }

    private static LinkedHashMap<String, List<String>> videoFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("video/mp4", Collections.singletonList("mp4"));
        return formats;
    }

    public static List<String> weekdays() {
        return weekdays;
    }

    /**
     * Maps each weekday name to CalendarHelper's dayNumberFor result, creating a new helper on
     * each call. Collectors.toMap without a map supplier does not promise to keep weekday order.
     * The seven names are distinct, so no duplicate-key exception can occur. A null day number
     * would make toMap throw NullPointerException.
     */
    public static Map<String, Integer> weekdayNumbers() {
        CalendarService dayNumbers = new CalendarHelper();
        return weekdays().stream().collect(toMap(day -> day, day -> dayNumbers.dayNumberFor(day)));
    }

}
