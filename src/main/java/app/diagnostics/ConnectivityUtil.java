package app.diagnostics;

import android.content.res.Resources;

/**
 * Device facts the app adapts to. So far: the screen density, which picks an app's
 * drawable-&lt;density&gt; folder and the scale of an image found in another density's folder.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /** The density folders of an app, with the screen density (dpi) each is drawn for. */
    public enum DensityLevel {
        LDPI("ldpi", 120), MDPI("mdpi", 160), HDPI("hdpi", 240), XHDPI("xhdpi", 320),
        XXHDPI("xxhdpi", 480), XXXHDPI("xxxhdpi", 640);

        private final String name;
        private final int dpi;

        DensityLevel(String name, int dpi) {
            this.name = name;
            this.dpi = dpi;
        }

        public String getName() {
            return name;
        }

        public int getDpi() {
            return dpi;
        }

        /** The level of the given name ("hdpi"), or null when there is none. */
        public static DensityLevel fromName(String name) {
            for (DensityLevel level : values()) {
                if (level.name.equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }
    }

    /** The density level nearest to the screen's density. */
    public static DensityLevel getDefaultDensity() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        DensityLevel nearest = DensityLevel.MDPI;
        for (DensityLevel level : DensityLevel.values()) {
            if (Math.abs(level.dpi - dpi) < Math.abs(nearest.dpi - dpi)) {
                nearest = level;
            }
        }
        return nearest;
    }

    public static String getCurrentDensityName() {
        return getDefaultDensity().getName();
    }

    /**
     * How much an image drawn for the named density must be scaled to show at the screen's
     * density level, for example 2 for an "mdpi" image on an "xhdpi" screen; 1 for an unknown name.
     */
    public static float getScaleForDensity(String densityName) {
        DensityLevel level = DensityLevel.fromName(densityName);
        return level == null ? 1f : (float) getDefaultDensity().dpi / level.dpi;
    }
}
