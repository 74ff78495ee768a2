package logging;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's logger: each line goes to logcat under its category and, while {@link HeapDumpHelper} is started, into the
 * log buffer that crash reports and log dumps read.
 */
public final class Logger {

    public enum LogCategory {
        INFO, EXCEPTION, GNVALUE, DATABASE, CONNECTION, SERVICE, ACTION, OTHER, SPEED, REPLICATION, PARSING, SESSION_TREE,
        ACTIVITY, STYLE_TREE, MEMORY, MEMORY_INFO, APPLICATION_LIFECYCLE
    }

    public enum LogEvent {
        START, END, IP, OP, ATTRIBUTE
    }

    private static final Set<LogCategory> enabled = EnumSet.allOf(LogCategory.class);

    private static Context context;

    private Logger() {
    }

    public static void setup(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    static Context getContext() {
        return context;
    }

    public static boolean isEnabled(LogCategory category) {
        return enabled.contains(category);
    }

    public static boolean isLoggable(LogCategory category) {
        return isEnabled(category);
    }

    public static void log(LogCategory category, String tag, String message) {
        if (!isEnabled(category)) {
            return;
        }
        int priority = category == LogCategory.EXCEPTION ? Log.ERROR : Log.INFO;
        Log.println(priority, tag == null ? "" : tag, category + " " + message);
        HeapDumpHelper.append(category + "/" + tag + ": " + message);
    }

    public static void info(String tag, String message) {
        log(LogCategory.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        log(LogCategory.INFO, tag, message);
    }

    public static void error(String tag, String message) {
        log(LogCategory.EXCEPTION, tag, message);
    }

    public static void logMessage(String tag, String message) {
        log(LogCategory.OTHER, tag, message);
    }

    /** One step of an action's run: START or END of the action set with the given id. */
    public static void logAction(String tag, LogEvent event, LogCategory category, String id, Object actionSet) {
        log(category, tag, event + " " + id + " " + actionSet);
    }

    /** An input (IP) or output (OP) parameter of an action set. */
    public static void logActionParameter(String tag, LogEvent event, LogCategory category, Object actionSet,
                                          String name, String value) {
        log(category, tag, event + " " + actionSet + " " + name + "=" + value);
    }

    /** A style applied to a view: START and END around it, an ATTRIBUTE line for each attribute it sets. */
    public static void logStyleTree(String tag, LogCategory category, LogEvent event, String packageName, String id,
                                    String style, String parent, Object key, Object value, String appId) {
        if (event == LogEvent.ATTRIBUTE) {
            log(category, tag, event + " " + packageName + " " + id + " style=" + style + " parent=" + parent + " "
                    + key + "=" + value + " app=" + appId);
        } else {
            log(category, tag, event + " " + packageName + " " + id);
        }
    }
}
