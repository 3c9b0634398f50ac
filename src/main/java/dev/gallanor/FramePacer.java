package dev.gallanor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paces frames to the vsync and lowers the display rate again once nothing moves. The platform
 * work - rendering, posting, setting the rate - is {@link Platform}'s.
 */
final class FramePacer {

  /**
   * Nanoseconds per frame; 16_666_667 is one sixtieth of a second.
   */
  volatile long framePeriod = 16_666_667L;

  private int moved;

  /**
   * Replaced whole, never written in place, so readers see the time and the reported time of the
   * same vsync.
   */
  private volatile long[] vsyncAt = {0, 0};
  private final AtomicBoolean wanted = new AtomicBoolean(), ahead = new AtomicBoolean();
  final AtomicBoolean picturesOnly = new AtomicBoolean();
  private int stillFrom = -1;
  private int drawn;
  private double lastFrame;
  private long lastVsync;
  private boolean askedAtEnd;
  private float rateSaid;

  final AtomicBoolean appWanted = new AtomicBoolean();
  /** The rate asked for while things move; none when 0 or less. */
  volatile float topRate;
  volatile boolean touching;

  private final Platform p;

  public FramePacer(Platform p) {
    this.p = p;
  }

  private void ask() {
    // A vsync came less than a period ago with nothing drawn, so render straight away rather than
    // wait for the next one.
    if (ahead.getAndSet(false) && p.nanoTime() - vsyncAt[0] < framePeriod) {
      p.requestRender();
      return;
    }
    // Only one vsync request is outstanding at a time.
    if (!wanted.compareAndSet(false, true)) return;
    if (p.onMain()) p.postVsync();
    else p.postMain(p::postVsync);
  }

  /** Asks for the next vsync from the main thread. */
  private void askAhead() {
    ahead.set(false);
    if (wanted.compareAndSet(false, true)) p.postMain(p::postVsync);
  }


  public Begun begin(long[] stamps, long startedNs) {
    if (askedAtEnd) askAhead();
    boolean onBeat = false;
    long vs = stamps[0];
    // Milliseconds, taken from the vsync, or from the start time when the vsync stamp is 0.
    double at = (vs != 0 ? vs : startedNs) / 1_000_000.0;
    if (at < lastFrame) at = lastFrame;
    lastFrame = at;

    double slip = 0;
    if (vs != 0 && lastVsync != 0 && askedAtEnd) {
      // Periods between this vsync and the last. Example: at 16.67 ms, a 50 ms gap gives k = 3 and
      // late = 33.3 ms.
      long k = Math.round((vs - lastVsync) / (double) framePeriod);
      if (k > 1) slip = (k - 1) * framePeriod / 1_000_000.0;
    }
    // At 60 Hz, following means the gap is under 25 ms.
    if (vs > lastVsync && lastVsync != 0 && vs - lastVsync < framePeriod * 3 / 2) onBeat = true;
    lastVsync = vs;

    return new Begun(vs, stamps[1], at, slip, onBeat);
  }

  public void ended(boolean moved, boolean hud, boolean hid, float rate) {
    askedAtEnd = moved || hud;
    drawn++;
    var active = moved || hud || hid;
    // An explicit rate while idle counts as movement, so the countdown restarts from this frame.
    if (rate > 0 && !moved && !hud && !touching && !p.typing()) {
      this.moved = drawn;
      sayRate(rate);
    } else if (active) {
      this.moved = drawn;
      sayRate(true);
    } else if (p.typing()) {
      sayRate(true);
    } else if (rateSaid != 0) {
      stillAfter(this.moved);
    }

    // With nothing moving, the vsync-ahead shortcut is withdrawn. Otherwise the next frame is
    // asked for.
    if (!moved && !hud) ahead.set(false); else wantFrame();
  }

  public void frameNow() {
    vsyncAt = new long[] {p.nanoTime(), 0};
    // Lets the next ask post a vsync request of its own.
    wanted.set(false);
    p.requestRender();
  }

  public void pictureFrame() {
    picturesOnly.set(true);
    ask();
  }

  public float rateSaid() {
    return rateSaid;
  }

  /** Cancels the frame asked for at the end of the last one. */
  public void redrawn() {
    askedAtEnd = false;
  }

  public void sayRate(boolean fast) {
    // Without a topRate, the rate said is left as it is.
    if (fast && topRate <= 0) return;
    sayRate(fast ? topRate : 0);
  }

  public void typingChanged() {
    if (p.typing()) sayRate(true);
    else if (rateSaid != 0) stillAfter(moved);
  }

  public long[] vsyncAt() {
    return vsyncAt;
  }

  /** A vsync came at {@code at}. */
  public void vsyncCame(long at, long reportedAt) {
    vsyncAt = new long[] {at, reportedAt};
    if (!appWanted.get() && !picturesOnly.get()) {
      // Nothing is wanted, so a want arriving within the period can render directly through ask().
      ahead.set(true);
      wanted.set(false);
      // a frame may have been wanted meanwhile
      if ((appWanted.get() || picturesOnly.get()) && ahead.getAndSet(false)) p.requestRender();
    } else {
      wanted.set(false);
      p.requestRender();
    }
  }

  public void wantFrame() {
    appWanted.set(true);
    ask();
  }

  /** Asks the platform for a frame rate, keeping it when taken. */
  private void sayRate(float fps) {
    // rateSaid changes only when the platform accepts, so a refused rate is asked again next time.
    if (fps != rateSaid && p.setRate(fps)) rateSaid = fps;
  }

  /** Lowers the rate once frame {@code s} stays the last that moved for some vsyncs. */
  private void stillAfter(int s) {
    // One countdown per last-moved frame.
    if (stillFrom == s) return;
    stillFrom = s;
    // The wait is round(topRate) vsyncs, at least 1. A topRate of 120 waits 120 vsyncs.
    stillFor(s, Math.max(1, Math.round(topRate)));
  }

  /** Waits {@code waited} vsyncs with nothing moving before lowering the rate. */
  private void stillFor(int s, int waited) {
    p.atNextVsyncOnDrawing(() -> {
      // Something moved, was wanted or touched, or the rate is already 0. Give up and let a later
      // stillAfter start over.
      if (moved != s || appWanted.get() || touching || p.typing() || rateSaid == 0) {
        if (stillFrom == s) stillFrom = -1;
        return;
      }
      if (waited > 1) stillFor(s, waited - 1);
      else {
        stillFrom = -1;
        sayRate(false);
      }
    });
  }

  public interface Platform {
    /** Runs on the drawing thread after the next vsync. */
    void atNextVsyncOnDrawing(Runnable r);
    long nanoTime();
    boolean onMain();
    void postMain(Runnable r);
    void postVsync();
    void requestRender();
    /** Sets the frame rate, returning whether it took. */
    boolean setRate(float fps);
    boolean typing();
  }

  /** What {@link #begin} tells of a frame. */
  public static final class Begun {
    final long vsync, shows;
    /** The frame's time in milliseconds, never going back. */
    final double now;

    /** Milliseconds of vsyncs skipped since the last frame. */
    final double late;

    /** Whether this vsync follows the last one within one and a half periods. */
    final boolean following;

    public Begun(long vsync, long shows, double now, double late, boolean following) {
      this.vsync = vsync;
      this.shows = shows;
      this.now = now;
      this.late = late;
      this.following = following;
    }
  }
}
