package app.resources;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.io.File;

/**
 * Resource lookups for apps. In AppResourceProvider, the methods without an app argument use the
 * app currently active in ObrolioLauncherApplication, and misses fall back to "$defaultApp".
 */
public interface ResourceProvider {


    public GnDrawable loadDrawable(ObrolioApp app, String id);

    String getDrawablePath(String resourceId);

    GnStyle getStyle(String resourceId);

    /**
     * Loads a style of the given app from the styles files, falling back to the default app.
     *
     * @param id
     * @return the style found, or null
     */
    public GnStyle getStyle(ObrolioApp app, String id);

    GnDrawable getDrawable(String filename);

    String loadString(ObrolioApp mCurrentObrolioApp, String stringId);

    String loadLayout(String layoutId);

    GnDrawable getNinePatchDrawable(String filename);

    String loadControlLayout(String layoutId);

    String[] loadStringArray(String arrayId);

    File getDrawableFile(String imagePath);

    /**
     * Returns the string array belonging to the id found in the arrays.xml file.
     * Language is accounted for here by returning the appropriate string array for the current language.
     * If none found, try loading from the default app.
     *
     * @param id
     */

    public String[] getStringArray(String id);
}
