package dev.gallanor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands frames built on the render loop over to the main thread, together with owed redraws,
 * tasks and the work to run once a frame is retired.
 *
 * <p>{@link Frames} decides whether a frame is published and whether it may be taken; FrameMail
 * only keeps the slot and the bookkeeping around it.
 */
final class FrameMail<G> {

  private long appGen, contextGen;
  private boolean redrawOwed;
  private String redrawRef;
  private long redrawShows;

  private long seq = 0;
  private long pendingSeq = -1;
  private ArrayList<G> pendingGlyphs = new ArrayList<>();
  private String pendingRef;
  private long pendingShows;
  private int pendingLat = -1;
  private int redrawLat = -1;

  private final ArrayDeque<Task> tasks = new ArrayDeque<>();
  private int dropped;

  private ArrayList<Runnable> retiring = new ArrayList<>();
  private ArrayList<Runnable> pendingRetire = new ArrayList<>();
  private ArrayList<Runnable> owedRetire = new ArrayList<>();

  private final Frames<G> f;

  public FrameMail(Frames<G> f) {
    this.f = f;
  }

  /**
   * Waits up to {@code waitMs} milliseconds for a frame to be made, unless one is already pending
   * or a redraw is owed.
   */
  public synchronized void awaitFresh(int waitMs) {
    // With nothing to wait for, return at once. A frame already waiting or a redraw already owed
    // counts as fresh.
    if (waitMs <= 0 || pendingSeq >= 0 || redrawOwed) return;
    // Takes a snapshot of made, so any handOver or redrawAsked ends the wait, even one whose frame
    // is not published.
    long deadline = System.nanoTime() + (long) waitMs * 1_000_000, made = this.made;
    for (long left = waitMs; pendingSeq < 0 && this.made == made && left > 0;
        left = (deadline - System.nanoTime()) / 1_000_000) {
      try {
        wait(left);
      } catch (InterruptedException e) {
        // The flag is set again, so the caller learns it should stop.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * A throwing runnable is reported to f and does not stop the ones after it.
   */
  private void run(Runnable r) {
    try {
      r.run();
    } catch (RuntimeException e) {
      f.failed(e);
    }
  }

  /** Drops any pending frame and starts a new context generation, which it returns. */
  public synchronized long contextMade() {
    // Frames from the old context are given back through f.dropped. handOver refuses new ones
    // until contextTold brings appGen level.
    if (pendingSeq >= 0) {
      f.dropPending();
      f.dropped(pendingGlyphs);
      pendingGlyphs = new ArrayList<>();
      pendingSeq = -1;
      pendingRef = null;
    }
    redrawOwed = false;
    return ++contextGen;
  }

  /** Records the context generation the app was told of. */
  public synchronized void contextTold(long gen) {
    appGen = gen;
    notifyAll();
  }

  /**
   * The render loop handing over a frame to be shown at {@code shows}.
   *
   * @param glyphs moved into the slot when the frame is published
   * @return whether the frame now waits in the slot
   */
  public synchronized boolean handOver(long shows, List<G> glyphs) {
    // Built for a context the app has not been told of yet. The glyphs are copied before the
    // caller's list is cleared.
    if (appGen != contextGen) {
      if (f.publish()) f.dropPending();
      f.dropped(new ArrayList<>(glyphs));
      glyphs.clear();
      return false;
    }
    // Counted before publish() decides, so awaitFresh wakes for every frame made.
    made++;
    notifyAll();
    if (!f.publish()) {
      return false;
    }
    int lat = f.built();
    // An untaken frame is being replaced.
    if (pendingSeq >= 0) dropped++;
    // The latency of a frame never shown carries into its successor. If the new one has none (-1),
    // it takes the older value.
    if (pendingLat >= 0) {
      if (lat >= 0) f.merged(pendingLat, lat); else lat = pendingLat;
    }
    pendingSeq = ++seq;
    pendingShows = shows;
    pendingLat = lat;
    // Appended, not swapped, so glyphs of a replaced frame stay in the slot until take. The
    // caller's list always comes back empty.
    pendingGlyphs.addAll(glyphs);
    glyphs.clear();
    String ref = f.frameName();
    // A nameless frame keeps the name of the one it replaced.
    if (ref != null) pendingRef = ref;
    // Retire work queued since the last handover waits for this frame to be taken.
    pendingRetire.addAll(retiring);
    retiring.clear();
    return true;
  }

  /** Frames handed over or redraws asked for so far. */
  public synchronized long made() {
    return made;
  }

  private long made;

  public synchronized boolean pending() {
    return pendingSeq >= 0;
  }

  /** The seq {@link #take} would hand, and MAX_VALUE with nothing waiting. */
  public synchronized long pendingSeqNow() {
    return pendingSeq >= 0 ? pendingSeq : Long.MAX_VALUE;
  }

  public boolean redrawAsked(long shows) {
    synchronized (this) {
      if (appGen != contextGen) return false;
      int lat = f.built();
      redrawOwed = true;
      redrawShows = shows;
      // As in handOver, a redraw with no latency of its own takes the older value.
      if (redrawLat >= 0) {
        if (lat >= 0) f.merged(redrawLat, lat); else lat = redrawLat;
      }
      redrawLat = lat;
      made++;
      notifyAll();
    }
    return true;
  }

  public synchronized boolean redrawOwed() {
    return redrawOwed;
  }

  public synchronized void retire(Runnable r) {
    retiring.add(r);
  }

  public void runAll(List<Runnable> rs) {
    for (var r : rs) run(r);
  }

  /** Runs the tasks posted at seqs older than {@code drained}, in seq order. */
  public void runTasks(long drained) {
    while (true) {
      Task tk;
      synchronized (this) {
        tk = tasks.peek();
        // Only tasks with a seq below drained run. seq is shared with frames, so a task runs only
        // after the frames handed over before it. pendingSeqNow's MAX_VALUE runs them all.
        if (tk == null || tk.seq >= drained) return;
        // The lock is released before the task runs, so a task may post tasks or hand over frames.
        tasks.poll();
      }
      run(tk.r);
    }
  }

  /**
   * Takes the pending frame, when {@link Frames#take} lets it, and any owed redraw for the main
   * thread.
   */
  public synchronized Taken<G> take() {
    var took = new Taken<G>();
    if (took.took = pendingSeq >= 0 && f.take(true)) {
      took.seq = pendingSeq;
      pendingSeq = -1;
      took.glyphs = pendingGlyphs;
      pendingGlyphs = new ArrayList<>();
      took.shows = pendingShows;
      // Falls back to the name a sync draw left behind.
      took.ref = pendingRef != null ? pendingRef : redrawRef;
      pendingRef = null;
      took.lat = pendingLat;
      pendingLat = -1;
    }
    took.redraw = redrawOwed;
    redrawOwed = false;
    // A lone redraw supplies its own timing. Otherwise its latency merges into the taken frame's.
    if (!took.took && took.redraw) {
      took.shows = redrawShows;
      took.ref = redrawRef;
      took.lat = redrawLat;
    } else if (redrawLat >= 0) {
      f.merged(redrawLat, took.lat);
    }
    redrawRef = null;
    redrawLat = -1;
    // Work deferred by takeForSync is handed on with every take. The frame's own work goes only
    // with the frame.
    took.retire.addAll(owedRetire);
    owedRetire.clear();
    if (took.took) {
      took.retire.addAll(pendingRetire);
      pendingRetire.clear();
    }
    return took;
  }

  /** Frames replaced in the slot before being taken, since the last call. */
  public synchronized int takeDropped() {
    int n = dropped;
    dropped = 0;
    return n;
  }

  /**
   * Takes the pending frame for a synchronous draw and leaves a redraw owed in its place, so the
   * next {@link #take} shows it again.
   */
  public synchronized Taken<G> takeForSync() {
    var took = new Taken<G>();
    if (!(took.took = pendingSeq >= 0 && f.take(false))) return took;
    took.seq = pendingSeq;
    pendingSeq = -1;
    took.glyphs = pendingGlyphs;
    pendingGlyphs = new ArrayList<>();
    took.lat = pendingLat;
    pendingLat = -1;
    // The owed redraw makes the next take show this frame again. Its retire work moves to
    // owedRetire and runs only after that take.
    redrawOwed = true;
    redrawShows = pendingShows;
    if (pendingRef != null) redrawRef = pendingRef;
    pendingRef = null;
    owedRetire.addAll(pendingRetire);
    pendingRetire.clear();
    return took;
  }

  public synchronized void task(Runnable r) {
    tasks.add(new Task(++seq, r));
  }

  /** Decides on and is told about the frames passing through the mail. */
  public interface Frames<G> {
    boolean publish();
    int built();
    void merged(int older, int newer);
    void dropped(List<G> frames);
    void dropPending();
    /** The name of the frame just built, or null. */
    String frameName();
    void failed(RuntimeException e);
    /** Whether the pending frame may be taken now; true from {@link #take}, false for a sync draw. */
    boolean take(boolean forTake);
  }

  /** A task, in seq order against the frames. */
  public static final class Task {
    final long seq;
    final Runnable r;

    public Task(long seq, Runnable r) {
      this.seq = seq;
      this.r = r;
    }
  }

  /** What {@link #take} hands the main thread. */
  public static final class Taken<G> {
    boolean took, redraw;
    /**
     * seq and lat stay -1 when no frame was taken.
     */
    long seq = -1;
    ArrayList<G> glyphs;
    long shows;
    String ref;
    int lat = -1;
    final ArrayList<Runnable> retire = new ArrayList<>();
  }
}
