package dev.gallanor;

public final class NativeViews$4 implements Runnable {

    public final int kind;
    public final NativeViews.NView view;

    public NativeViews$4(int kind, NativeViews.NView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        // Kind 0 calls NativeViews. Kind 1 and any other value call the two NView methods.
        switch (kind) {
            case 0 -> NativeViews.$r8$lambda$6MZOrpN3iL997rF0inOBLnw_fqc(view);
            case 1 -> NativeViews.NView.$r8$lambda$C9tWp7WjkchOAVg4wBpjmzCTSPI(view);
            default -> NativeViews.NView.$r8$lambda$5GiwtR9V2EpX1E0DiDjVpt_exx0(view);
        }
    }
}
