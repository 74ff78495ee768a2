package app.diagnostics;

import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

/**
 * Compares a widget's value with another value by a named comparator (ComparatorValidator). The
 * comparators are those of the list filter: "=" ignores case, "c=" does not, "!" and "c!" negate
 * them, the order comparators work on numbers (numbers, dates and times, or text holding a
 * number), and "LIKE" tests whether the value contains the other one or, with a pattern, matches
 * that regular expression.
 */
public class ComparisonHelper {

    public enum ComparatorType {
        EQUALS("=", "Equals"),
        CASE_EQUALS("c=", "CaseEquals"),
        NOT_EQUALS("!", "NotEquals"),
        CASE_NOT_EQUALS("c!", "CaseNotEquals"),
        GREATER_THAN(">", "GreaterThan"),
        SMALLER_THAN("<", "SmallerThan"),
        GREATER_OR_EQUAL(">=", "GreaterOrEqual"),
        SMALLER_OR_EQUAL("<=", "SmallerOrEqual"),
        LIKE("LIKE", "Like");

        private final String symbol;
        private final String label;

        ComparatorType(String symbol, String label) {
            this.symbol = symbol;
            this.label = label;
        }

        /**
         * Accepts the symbol ("&gt;=") or the name ("greaterOrEqual", "GREATER_OR_EQUAL"); null
         * when unknown.
         */
        public static ComparatorType fromName(String name) {
            if (name == null) {
                return null;
            }
            String trimmed = name.trim();
            for (ComparatorType type : values()) {
                if (type.symbol.equals(trimmed) || type.label.equalsIgnoreCase(trimmed)
                        || type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The string resource that names the comparator in messages, e.g. "@string/$comparatorGreaterThan";
         * null for no comparator.
         */
        public static String toName(ComparatorType type) {
            return type == null ? null : "@string/$comparator" + type.label;
        }
    }

    /**
     * False when the comparator or either value is missing (with a pattern, LIKE needs no other
     * value).
     */
    public static boolean compare(ComparatorType type, String pattern, GnValue value, GnValue other) {
        if (type == null || value == null) {
            return false;
        }
        String text = textOf(value);
        if (type == ComparatorType.LIKE && pattern != null) {
            return text != null && text.matches(pattern);
        }
        if (other == null) {
            return false;
        }
        String otherText = textOf(other);
        Double number = numberOf(value);
        Double otherNumber = numberOf(other);
        boolean numeric = number != null && otherNumber != null;
        switch (type) {
            case EQUALS:
                return numeric ? number.doubleValue() == otherNumber.doubleValue() : text != null && text.equalsIgnoreCase(otherText);
            case CASE_EQUALS:
                return text != null && text.equals(otherText);
            case NOT_EQUALS:
                return numeric ? number.doubleValue() != otherNumber.doubleValue() : text != null && otherText != null && !text.equalsIgnoreCase(otherText);
            case CASE_NOT_EQUALS:
                return text != null && otherText != null && !text.equals(otherText);
            case GREATER_THAN:
                return numeric && number > otherNumber;
            case SMALLER_THAN:
                return numeric && number < otherNumber;
            case GREATER_OR_EQUAL:
                return numeric && number >= otherNumber;
            case SMALLER_OR_EQUAL:
                return numeric && number <= otherNumber;
            case LIKE:
                return text != null && otherText != null && text.contains(otherText);
            default:
                return false;
        }
    }

    private static String textOf(GnValue value) {
        if (value instanceof DtText) {
            return ((DtText) value).getText();
        }
        return value.toString();
    }

    private static Double numberOf(GnValue value) {
        if (value instanceof DtNumber) {
            return ((DtNumber) value).getNumber().doubleValue();
        } else if (value instanceof DtDateTime) {
            return (double) ((DtDateTime) value).getDateTime();
        } else if (value instanceof DtDate) {
            return (double) ((DtDate) value).getDate();
        } else if (value instanceof DtTime) {
            return (double) ((DtTime) value).getTime();
        }
        String text = textOf(value);
        if (text == null) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
