package presentation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValue;
import enums.EnumValues;

/**
 * The parts of a number column's unit presentation: what the unit measures (the unit categories
 * of the number data type), its system, and where the unit stands next to the number.
 */
public final class PresentationTypes {

    private PresentationTypes() {
    }

    /**
     * What the unit measures.
     */
    public enum Intent implements EnumValue {
        GENERAL("general"),
        CURRENCY("currency"),
        LENGTH("length"),
        VOLUME("volume"),
        WEIGHT("weight");

        private final String value;

        Intent(final String value) {
            this.value = value;
        }

        @JsonCreator
        public static Intent fromValue(final String value) {
            return EnumValues.find(Intent.class, value, true);
        }

        @JsonValue
        @Override
        public String value() {
            return value;
        }
    }

    /**
     * The system of units.
     */
    public enum SystemType implements EnumValue {
        METRIC("metric"),
        IMPERIAL("imperial");

        private final String value;

        SystemType(final String value) {
            this.value = value;
        }

        @JsonCreator
        public static SystemType fromValue(final String value) {
            return EnumValues.find(SystemType.class, value, true);
        }

        @JsonValue
        @Override
        public String value() {
            return value;
        }
    }

    /**
     * Where the unit stands next to the number.
     */
    public enum Placement implements EnumValue {
        PREFIX("prefix"),
        SUFFIX("suffix");

        private final String value;

        Placement(final String value) {
            this.value = value;
        }

        @JsonCreator
        public static Placement fromValue(final String value) {
            return EnumValues.find(Placement.class, value, true);
        }

        @JsonValue
        @Override
        public String value() {
            return value;
        }
    }
}
