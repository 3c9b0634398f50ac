package dev.gallanor;

import java.util.function.Predicate;

public final class NativeViews$Video$7 implements Predicate {
    public NativeViews$Video$7() {}

    @Override
    public final boolean test(Object read) {
        // An object that is not a NativeViews.Read throws a ClassCastException here.
        return NativeViews.Video.isDone((NativeViews.Read)read);
    }
}
