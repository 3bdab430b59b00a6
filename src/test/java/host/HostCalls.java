/*
 * Keeps one process-wide list of host calls in call order; every method is synchronized on the
 * class, so any thread may record.
 */
package host;

import java.util.ArrayList;
import java.util.List;

/** What the tests' small host classes were called with, in order. */
public final class HostCalls {
    /**
     * Static, so it is shared by every test in the JVM until clear runs.
     */
    private static final List<String> CALLS = new ArrayList<>();

    private HostCalls() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static synchronized List<String> all() {
        // A copy, so later records don't change a list already read.
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
