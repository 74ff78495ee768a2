package logging;

/** Marks a point of the app's run in the log. */
public final class EventTracer {

    private EventTracer() {
    }

    public static void track(String event) {
        Logger2.log(Logger2.LogCategory.INFO, "EventTracer", event);
    }
}
