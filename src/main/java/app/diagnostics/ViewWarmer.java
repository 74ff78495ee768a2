package app.diagnostics;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts layout dimensions to pixels. ClassPreloader creates one so the class is loaded before
 * the first screen needs it.
 */
public class ViewWarmer {

    /**
     * "16dp" is scaled by the display density and truncated (32 at density 2.0); a value in "sp",
     * "px" or without a unit is taken as pixels.
     */
    public static int toPixels(String dimension, DisplayMetrics metrics) {
        if (dimension.contains("dp")) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(dimension.replace("dp", "")), metrics);
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(dimension.replace("sp", "").replace("px", "")), metrics);
    }
}
