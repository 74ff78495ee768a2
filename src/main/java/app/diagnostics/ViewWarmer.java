package app.diagnostics;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension text such as "5dp", "12sp", "3mm" or "10" (pixels) into pixels for the screen.
 */
public class ViewWarmer {
    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*(dp|dip|sp|px|pt|in|mm)?\\s*");

    public static int toPixels(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a dimension: " + dimension);
        }
        String unit = matcher.group(2) == null ? "px" : matcher.group(2);
        int type;
        switch (unit) {
            case "dp":
            case "dip":
                type = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "sp":
                type = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                type = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                type = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                type = TypedValue.COMPLEX_UNIT_MM;
                break;
            default:
                type = TypedValue.COMPLEX_UNIT_PX;
                break;
        }
        return Math.round(TypedValue.applyDimension(type, Float.parseFloat(matcher.group(1)), metrics));
    }
}
