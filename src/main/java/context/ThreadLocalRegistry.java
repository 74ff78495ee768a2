package context;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that belong to the current thread (e.g. "AppUpdateThreadLocal" while an app update
 * runs on it).
 */
public final class ThreadLocalRegistry {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalRegistry() {
    }

    /**
     * The value registered under the name on this thread, or null.
     */
    public static Object get(String name) {
        return VALUES.get().get(name);
    }
}
