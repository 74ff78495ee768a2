/*
 * Models one named, typed input field that may carry list, map, two-level or unit options
 * depending on its type. The static factories pair a FieldType with the matching option setter and
 * go through the two-argument constructor, so the fields they build are required, except through
 * createSelectRequired. Each FieldType constant holds its own ValueConverter instance.
 */
package app.columns.definition;

import java.util.List;
import java.util.Map;

import converters.BooleanConverter;
import converters.DecimalConverter;
import converters.DefaultConverter;
import converters.IntegerConverter;
import converters.PasswordConverter;
import converters.TextConverter;
import converters.ValueConverter;

public class Field {

    private String name;

    private FieldType type;

    private List options;

    private Map twoLevelOptions;

    private Map unitPresentation;

    private boolean required;

    /**
     * Defaults required to true.
     */
    public Field(FieldType type, String name) {
        this(type, name, true);
    }

    public Field(FieldType type, String name, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
    }

    /**
     * DATE, TIME and TIMESTAMP use the same converter class as INTEGER, while SELECT,
     * MULTIPLE_SELECT, FILE, ANY, MAP and the two map-style select types share DefaultConverter.
     * Each constant builds its own converter instance when the enum class loads.
     */
    public enum FieldType {
        INTEGER(new IntegerConverter()),
        DECIMAL(new DecimalConverter()),
        BOOLEAN(new BooleanConverter()),
        SELECT(new DefaultConverter()),
        TEXT(new TextConverter()),
        DATE(new IntegerConverter()),
        TIME(new IntegerConverter()),
        TIMESTAMP(new IntegerConverter()),
        MULTIPLE_SELECT(new DefaultConverter()),
        FILE(new DefaultConverter()),
        PASSWORD(new PasswordConverter()),
        TWO_LEVEL_SELECT(new DefaultConverter()),
        UNIT_PRESENTATION(new DefaultConverter()),
        ANY(new DefaultConverter()),
        MAP(new DefaultConverter());

        /**
         * Set once by the enum constructor; since enum constants are singletons, this instance is
         * shared by every Field of that type.
         */
        private ValueConverter converter;

        FieldType(ValueConverter converter) {
            this.converter = converter;
        }

    }

    public static Field createMultipleSelect(String name, List options) {
        Field field = new Field(FieldType.MULTIPLE_SELECT, name);
        field.setOptions(options);
        return field;
    }

    public static Field createMap(String name, Map mapOptions) {
        Field field = new Field(FieldType.MAP, name);
        field.setMapOptions(mapOptions);
        return field;
    }

    /**
     * Filled only by createMap, because its setter is private; toString does not include it.
     */
    private Map mapOptions;

    private void setMapOptions(Map mapOptions) {
        this.mapOptions = mapOptions;
    }

    public static Field createSelect(String name, List options) {
        Field field = new Field(FieldType.SELECT, name);
        field.setOptions(options);
        return field;
    }

    /**
     * The only factory that lets the caller choose the required flag.
     */
    public static Field createSelectRequired(String name, boolean required, List options) {
        Field field = new Field(FieldType.SELECT, name, required);
        field.setOptions(options);
        return field;
    }

    /**
     * Stores the map in twoLevelOptions, leaving options null.
     */
    public static Field createTwoLevelSelect(String name, Map options) {
        Field field = new Field(FieldType.TWO_LEVEL_SELECT, name);
        field.setTwoLevelOptions(options);
        return field;
    }

    public static Field createUnitPresentation(String name, Map unitPresentation) {
        Field field = new Field(FieldType.UNIT_PRESENTATION, name);
        field.setUnitPresentation(unitPresentation);
        return field;
    }

    public String getName() {
        return name;
    }

    public List getOptions() {
        return options;
    }

    public FieldType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getOptions.
     */
    public void setOptions(List options) {
        this.options = options;
    }

    public void setTwoLevelOptions(Map twoLevelOptions) {
        this.twoLevelOptions = twoLevelOptions;
    }


    public void setUnitPresentation(Map unitPresentation) {
        this.unitPresentation = unitPresentation;
    }

    @Override
    public String toString() {
        return "Field{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", options=" + options +
                ", twoLevelOptions=" + twoLevelOptions +
                ", unitPresentation=" + unitPresentation +
                '}';
    }
}
