/*
 * Collects log lines from Logger into a bounded in-memory buffer while started, and writes heap
 * dumps into the cache directory given to initialize. The buffer methods are synchronized on the
 * class, so Logger may append from any thread while getLogText reads. initialize must run first,
 * or dumpHeap and findHeapDump do nothing.
 */
package logging;

import android.content.Context;
import android.os.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the recent log lines for crash reports and log dumps, and writes heap dumps on demand. */
public final class HeapDumpHelper {

    private static final int MAX_LINES = 5000;
    private static final String HEAP_DUMP_NAME = "heapdump.hprof";

    private static final Deque<String> lines = new ArrayDeque<>();
    private static boolean started;
    private static File dumpDirectory;

    private HeapDumpHelper() {
    }

    public static void initialize(Context context) {
        dumpDirectory = context.getCacheDir();
    }

    public static synchronized void start() {
        started = true;
    }

    public static synchronized void stop() {
        started = false;
    }

    static synchronized void append(String line) {
        if (!started) {
            return;
        }
        // Once 5000 lines are held, the oldest is dropped before each new one is added, so the
        // buffer keeps the most recent 5000.
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }

    /** The buffered log lines, oldest first. */
    public static synchronized String getLogText() {
        return String.join("\n", lines);
    }

    public static void dumpHeap() {
        if (dumpDirectory == null) {
            return;
        }
        try {
            // Every dump uses the same file name, so it replaces the previous dump; a failure is
            // logged rather than thrown to the caller.
            Debug.dumpHprofData(new File(dumpDirectory, HEAP_DUMP_NAME).getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Logger.error("HeapDumpHelper", "heap dump failed: " + e);
        }
    }

    /** The last heap dump, or null when none was written. */
    public static File findHeapDump() {
        File dump = dumpDirectory == null ? null : new File(dumpDirectory, HEAP_DUMP_NAME);
        return dump != null && dump.exists() ? dump : null;
    }
}
