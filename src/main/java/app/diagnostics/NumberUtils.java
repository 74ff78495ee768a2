package app.diagnostics;

import com.obrolio.ObrolioLauncherApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class which provides helper methods for numbers.
 */
public abstract class NumberUtils {

    /**
     * Returns null for null or non-numeric input. US symbols fix the output to a point decimal
     * separator and comma grouping whatever the device locale, e.g. pattern "#,##0.00" with
     * "1234.5" gives "1,234.50".
     */
    public static String formatNumber(String pattern, String value) {
        if (value == null) return null;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        NumberFormat formatter = new DecimalFormat(pattern, otherSymbols);
        if (isDecimal(value)) {
            return formatter.format(Double.parseDouble(value));
        }
        return null;
    }

    public static String formatNumberLocalized(String pattern, String value) {
        return localizeDecimal(formatNumber(pattern, value));
    }

    /**
     * Localizes the decimal separator of a number string.
     *
     * @param value value to be localized
     * @return string of number with comma [,] instead of decimal point [.], or with decimal point for English
     */
    public static String localizeDecimal(String value) {
        if (value == null) return value;
        // Only the exact code "en" keeps the point; every other locale code gets a decimal comma
        // and point grouping.
        if (!ObrolioLauncherApplication.getLocaleCode().equals("en")) {
            return StringUtils.replaceChars(value, ".,", ",.");
        } else {
            // English locale uses decimal point [.] and not decimal comma [,]
            return value;
        }
    }

    /**
     * @param str which needed to be tested to see if it is integer
     * @return if string is integer
     */
    public static boolean isInteger(String str) {
        // Any exception means false, so null, decimals like "1.0" and values beyond int range like
        // "3000000000" all give false.
        try {
            Integer.valueOf(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param str which needed to be tested to see if it is decimal
     * @return if string is decimal
     */
    public static boolean isDecimal(String str) {
        // Double.parseDouble also accepts surrounding whitespace, exponents and "NaN"/"Infinity",
        // so those count as decimal.
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    // if numeric but no negative number allowed
    public static boolean isDigits(String str) {
        // An empty string gives false from isNumeric; null throws here before that call.
        if (str.contains("-")) return false;
        return StringUtils.isNumeric(str);
    }

    public static long parseLong(String value) {
        // Truncates toward zero: "12.9" gives 12 and "-3.7" gives -3. NaN becomes 0 and
        // out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) Double.parseDouble(value);
    }
}
