/*
 * Holds several orderings in one Comparator; kind picks the one compare applies, and each case
 * casts both arguments to what its ordering takes, so a wrong kind throws ClassCastException.
 */
package dev.gallanor;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/** Several comparators in one class, chosen by {@code kind}. */
public final class SwitchComparator implements Comparator {
    public final int kind;

    public SwitchComparator(int kind) {
        this.kind = kind;
    }

    @Override public final int compare(Object a, Object b) {
        switch (kind) {
            // Orders long[] pairs by element 1; repack sorts zip entries by local-header offset
            // this way.
            case 0: return Long.compare(((long[]) a)[1], ((long[]) b)[1]);
            case 1: return Crashes.byAge((Crashes.Report) a, (Crashes.Report) b);
            case 2: return Device.compareByName((File) a, (File) b);
            case 3: return MemoryWatch.functionsByCount((Map.Entry) a, (Map.Entry) b);
            case 4: return MemoryWatch.stacksByCount((Map.Entry) a, (Map.Entry) b);
            case 5: return MemoryWatch.callsByRise((Map.Entry) a, (Map.Entry) b);
            case 6: return MemoryWatch.threadsByTicks((Object[]) a, (Object[]) b);
            case 7: return MemoryWatch.callsByTotal((Map.Entry) a, (Map.Entry) b);
            default: return MemoryWatch.callsByUnanswered((Map.Entry) a, (Map.Entry) b);
        }
    }
}
