package enums;

/** Finds the constant of an {@link EnumValue} enum by its value. */
public final class EnumValues {

    private EnumValues() {
    }

    /** The constant whose value() is the given value, or null when none is. */
    public static <E extends Enum<E> & EnumValue> E find(Class<E> type, String value, boolean ignoreCase) {
        if (value == null) {
            return null;
        }
        for (E constant : type.getEnumConstants()) {
            String own = constant.value();
            if (ignoreCase ? value.equalsIgnoreCase(own) : value.equals(own)) {
                return constant;
            }
        }
        return null;
    }

    /** The constant whose value() is the given value, or the default when none is. */
    public static <E extends Enum<E> & EnumValue> E getByValue(Class<E> type, String value, E defaultValue) {
        E found = find(type, value, false);
        return found == null ? defaultValue : found;
    }
}
