/*
 * Adapts NativeViews.Video.isDone to a Predicate, casting each tested object to NativeViews.Read,
 * so reads can be filtered by it.
 */
package dev.gallanor;

import java.util.function.Predicate;

public final class DoneReadFilter implements Predicate {
    public DoneReadFilter() {}

    @Override
    public final boolean test(Object read) {
        return NativeViews.Video.isDone((NativeViews.Read)read);
    }
}
