package app.resources;

import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.util.HashMap;
import java.util.Map;

/** The drawables, styles and texts already read from an app's files, kept per app id. */
public class ResourceCache {

    private static final ResourceCache instance = new ResourceCache();

    private String appId;
    private final Map<String, Map<String, GnDrawable>> drawables = new HashMap<>();
    private final Map<String, Map<String, GnStyle>> styles = new HashMap<>();
    /** Texts and string arrays, by app id, then by locale and id. */
    private final Map<String, Map<String, Object>> values = new HashMap<>();

    ResourceCache() {
    }

    public static ResourceCache getInstance() {
        return instance;
    }

    public static ResourceCache cache() {
        return instance;
    }

    /** The app whose screens are shown now. */
    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized GnDrawable getCachedDrawable(String appId, String id) {
        Map<String, GnDrawable> map = drawables.get(appId);
        return map == null ? null : map.get(id);
    }

    public synchronized void putDrawable(String appId, String id, GnDrawable drawable) {
        drawables.computeIfAbsent(appId, k -> new HashMap<>()).put(id, drawable);
    }

    public synchronized GnStyle getCachedStyle(String appId, String id) {
        Map<String, GnStyle> map = styles.get(appId);
        return map == null ? null : map.get(id);
    }

    public synchronized void putStyle(String appId, String id, GnStyle style) {
        styles.computeIfAbsent(appId, k -> new HashMap<>()).put(id, style);
    }

    /** The app's cached styles by id, or null when none is cached. */
    public synchronized Map<String, GnStyle> getStylesMap(String appId) {
        Map<String, GnStyle> map = styles.get(appId);
        return map == null ? null : new HashMap<>(map);
    }

    public synchronized Object getCachedValue(String appId, String locale, String id) {
        Map<String, Object> map = values.get(appId);
        return map == null ? null : map.get(locale + "/" + id);
    }

    public synchronized void putCachedValue(String appId, String locale, String id, Object value) {
        values.computeIfAbsent(appId, k -> new HashMap<>()).put(locale + "/" + id, value);
    }

    /** Forgets everything cached, so the next lookups read the files again. */
    public synchronized void clear() {
        drawables.clear();
        styles.clear();
        values.clear();
    }

    /** Forgets which app is shown. */
    public synchronized void reset() {
        appId = null;
    }

    /** Drops what is cached for apps other than the one shown and "$defaultApp". */
    public synchronized void trim() {
        for (Map<String, ?> map : new Map[] {drawables, styles, values}) {
            map.keySet().removeIf(key -> key == null || !(key.equals(appId) || key.equals("$defaultApp")));
        }
    }
}
