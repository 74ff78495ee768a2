package logging;

/** Marks a point of the app's run in the log. */
public final class EventTracer {

    private EventTracer() {
    }

    public static void track(String event) {
        Logger.log(Logger.LogCategory.INFO, "EventTracer", event);
    }
}
