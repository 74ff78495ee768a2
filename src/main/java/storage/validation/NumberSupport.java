package storage.validation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers of the value validation.
 */
final class NumberSupport {

    /**
     * Numbers read from text are stored rounded to their column's decimal places.
     */
    private static final boolean CONVERSION_ENABLED = true;

    private NumberSupport() {
    }

    /**
     * The decimal places the number's text shows, trailing zeros not counted ("1.50" has one); the
     * value is used when the text is not a plain number.
     */
    static int countDecimalPlaces(Object settingValue, Double value, String text) {
        BigDecimal number;
        try {
            number = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            number = BigDecimal.valueOf(value);
        }
        return Math.max(0, number.stripTrailingZeros().scale());
    }

    static boolean isConversionEnabled() {
        return CONVERSION_ENABLED;
    }

    /**
     * Rounds the value to the decimal places the column's settings give, half up; without them the
     * value is kept.
     */
    static Object convert(Table table, String field, Double value) {
        Column column = table.getColumnByFieldName(field);
        Object decimalPlaces = column == null || column.getSettings() == null ? null : column.getSettings().get("decimalPlaces");
        if (!(decimalPlaces instanceof Number)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(((Number) decimalPlaces).intValue(), RoundingMode.HALF_UP).doubleValue();
    }
}
