/*
 * Runnable pairing an NView with a code: kind 0 calls openDeferred, kinds 1 and 2 call make, and
 * any other kind calls toldApp on the view.
 */
package dev.gallanor;

public final class ViewOpenTask implements Runnable {

    public final int kind;
    public final int code;
    public final NativeViews.NView view;

    /**
     * Always builds kind 0.
     */
    public ViewOpenTask(int code, NativeViews.NView view) {
        this.kind = 0;
        this.code = code;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> NativeViews.openDeferred(code, view);
            case 1, 2 -> NativeViews.make(view, code);
            default -> view.toldApp(code);
        }
    }

    /**
     * Takes view before code, the reverse of the first constructor, and lets the caller pick any
     * kind.
     */
    public ViewOpenTask(NativeViews.NView view, int code, int kind) {
        this.kind = kind;
        this.view = view;
        this.code = code;
    }
}
