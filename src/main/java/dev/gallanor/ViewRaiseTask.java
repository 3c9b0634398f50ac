/*
 * Runnable for one view: kind 0 raises it through NativeViews.raise, kind 1 calls markDoneOnce,
 * and any other kind calls refreshStood.
 */
package dev.gallanor;

public final class ViewRaiseTask implements Runnable {

    public final int kind;
    public final NativeViews.NView view;

    public ViewRaiseTask(int kind, NativeViews.NView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> NativeViews.raise(view);
            case 1 -> view.markDoneOnce();
            default -> view.refreshStood();
        }
    }
}
