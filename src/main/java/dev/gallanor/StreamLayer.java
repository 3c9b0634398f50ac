package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceControl;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// Video stream layers.
//
// Per stream we keep two child SurfaceControls of the view's surface control (see parentFrom):
//   video   - the stream's decoded frames
//   pointer - the mouse pointer picture, placed with its hotspot over the pointer position
final class StreamLayer {

  private final static Object lock = new Object();
  private static SurfaceControl parent;
  private static MBView parentView;
  /**
   * Video z is BASE + z*2 and pointer z is BASE + z*2 + 1. So each stream's pair sits together,
   * and a later open or raise puts a stream above earlier ones.
   */
  private static int zNext, BASE = -1000000; // children draw below the parent's own content

  public static final class Layer {
    final int sid; int vid; boolean shown; int z;
    SurfaceControl video; Surface surface; int bw, bh; float[] at; // x,y,w,h + clip x0,y0,x1,y1 in device px
    SurfaceControl pointer; Surface pointerSurface; int pbw, pbh;
    float pw, ph, hx, hy; // pointer picture size and its hotspot, CSS px
    boolean pointerShown; double px, py; // pointer position as a fraction of the stream picture
    volatile boolean rendered; // a frame has been rendered since the video surface was made

    public Layer (int sid) { this.sid = sid; }
  }

  private static final HashMap<Integer, Layer> layers = new HashMap<>(); // stream -> its layer
  private static final HashMap<Integer, Integer> viewStreams = new HashMap<>(); // vid -> sid - currently showing a layered stream

  public StreamLayer () {}

  public static native void under (int id, boolean under); // view id, whether a layered stream is under it

  // Layers need API 33 and Streams.h264Here()
  public static synchronized boolean here () {
    // The result is worked out once and cached.
    if (hereKnown == null) hereKnown = Build.VERSION.SDK_INT >= 33 && Streams.h264Here();
    return hereKnown;
  }
  private static Boolean hereKnown;

  // Is a hardware HEVC (h265) decoder here?
  public static synchronized boolean hevcHere () {
    if (hevcKnown == null) {
      boolean here = false;
      try {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
          if (codec.isEncoder() || !codec.isHardwareAccelerated()) continue;
          // Only hardware decoders count. Any failure while listing them leaves the answer false.
          for (String type : codec.getSupportedTypes()) if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) here = true;
        }
      } catch (Exception ignored) {}
      hevcKnown = here;
    }
    return hevcKnown;
  }
  private static Boolean hevcKnown;

  // Reparents all layers under the view's surface control
  public static void parentFrom (MBView v) {
    SurfaceControl sc = v.getSurfaceControl();
    if (sc == null || !sc.isValid()) return;
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    synchronized (lock) {
      // Nothing is done for the same view and control. A new control reparents every layer and
      // reapplies its placement.
      if (parent == sc && parentView == v) return;
      parent = sc; parentView = v;
      for (Layer l : layers.values()) {
        if (l.video != null) tx.reparent(l.video, sc);
        if (l.pointer != null) tx.reparent(l.pointer, sc);
        put(l, tx);
      }
    }
    tx.apply();
  }

  public static void parentGone (MBView v) {
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    synchronized (lock) {
      // Only the current parent view may clear it. Layers are detached, not released.
      if (parentView != v) return;
      parent = null; parentView = null;
      for (Layer l : layers.values()) {
        if (l.video != null) tx.reparent(l.video, null);
        if (l.pointer != null) tx.reparent(l.pointer, null);
      }
    }
    tx.apply();
  }

  // Shows the stream's layer for the view; false if the stream id is not a number
  public static boolean open (int vid, String s) {
    int sid;
    // Surrounding spaces are allowed. A non-number opens nothing and changes no state.
    try { sid = Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return false; }
    synchronized (lock) {
      Layer l = layers.get(sid);
      if (l == null) { l = new Layer(sid); layers.put(sid, l); }
      l.vid = vid;
      l.z = ++zNext;
      viewStreams.put(vid, sid);
    }
    under(vid, true);
    Streams.layered(sid, true);
    Host.log("view " + vid + ": open stream " + sid + "'s layer");
    MBView view = Host.view;
    if (view != null) view.toApp(() -> Native.outside(Native.OUTSIDE_VIEW, vid, 1));
    return true;
  }

  // The view no longer shows its stream's layer
  public static void close (int vid) {
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    int sid;
    boolean mine;
    synchronized (lock) {
      Integer s = viewStreams.remove(vid);
      if (s == null) return;
      sid = s;
      Layer l = layers.get(sid);
      // The layer may now belong to another view that opened the same stream. It is then left
      // alone, and its stream stays layered, though this view's entry is still removed.
      mine = l != null && l.vid == vid;
      if (mine) { l.vid = 0; l.shown = false; put(l, tx); }
    }
    tx.apply();
    under(vid, false);
    if (mine) Streams.layered(sid, false);
    Host.log("view " + vid + ": closed");
  }

  // Removes the stream's layer and releases its surfaces
  public static void drop (int sid) {
    Layer l;
    synchronized (lock) { l = layers.remove(sid); }
    if (l == null) return;
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    // Layers are detached from the hierarchy before their surfaces and controls are released.
    if (l.video != null) tx.reparent(l.video, null);
    if (l.pointer != null) tx.reparent(l.pointer, null);
    tx.apply();
    if (l.surface != null) l.surface.release();
    if (l.video != null) l.video.release();
    if (l.pointerSurface != null) l.pointerSurface.release();
    if (l.pointer != null) l.pointer.release();
  }

  public static boolean has (int vid) { synchronized (lock) { return viewStreams.containsKey(vid); } }

  // Places the view's stream layer at a frame & clip given in CSS px
  public static void place (int vid, float x, float y, float w, float h, float clipX0, float clipY0, float clipX1, float clipY1, boolean shown) {
    // Without a view, CSS px are taken as device px.
    float cs = Host.view != null ? Host.view.density : 1f;
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    Layer tx3d = null;
    synchronized (lock) {
      Integer sid = viewStreams.get(vid);
      if (sid == null) return;
      Layer l = layers.get(sid);
      // A layer that another view has opened since is that view's to place.
      if (l == null || l.vid != vid) return;
      float[] at = { x * cs, y * cs, w * cs, h * cs, clipX0 * cs, clipY0 * cs, clipX1 * cs, clipY1 * cs };
      boolean same = l.shown == shown && l.at != null;
      // Changes under 0.01 device px count as the same, so the transaction is skipped.
      for (int i = 0; i < 8 && same; i++) same = Math.abs(l.at[i] - at[i]) < 0.01f;
      if (same) return;
      // The copy is taken only when a layer that has had a frame goes from shown to hidden. grab
      // runs after commit and outside the lock.
      if (l.shown && !shown && l.rendered) tx3d = l; // copy the picture as the layer hides
      l.at = at; l.shown = shown;
      put(l, tx);
    }
    commit(tx, true);
    if (tx3d != null) grab(tx3d);
  }

  // The pointer picture from encoded image bytes (empty clears it), its size and hotspot in CSS px
  public static void pointer (int sid, byte[] image, float pw, float ph, float hx, float hy) {
    float cs = Host.view != null ? Host.view.density : 1f;
    Bitmap png = image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    // Sizes are at least 1 px, so a zero or tiny size still builds a buffer.
    int pbw = Math.max(1, Math.round(pw * cs)), pbh = Math.max(1, Math.round(ph * cs));
    synchronized (lock) {
      Layer l = layers.get(sid);
      if (l == null) { l = new Layer(sid); layers.put(sid, l); }
      l.pw = pw; l.ph = ph; l.hx = hx; l.hy = hy;
      if (png == null) {
        // An empty image removes the pointer surface. Its size and hotspot are still kept.
        if (l.pointer != null) { tx.reparent(l.pointer, null); l.pointerSurface.release(); l.pointer.release(); l.pointer = null; l.pointerSurface = null; }
      } else {
        if (l.pointer == null || l.pbw != pbw || l.pbh != pbh) {
          // A size change replaces the control. The old one is detached in tx and released before
          // the new one is built.
          if (l.pointer != null) { tx.reparent(l.pointer, null); l.pointerSurface.release(); l.pointer.release(); }
          SurfaceControl.Builder b = PickCompat.hiddenSurfaceBuilder(new SurfaceControl.Builder()
            .setName("mbui stream " + sid + " pointer").setBufferSize(pbw, pbh).setFormat(PixelFormat.RGBA_8888).setOpaque(false));
          if (parent != null) b.setParent(parent);
          l.pointer = b.build();
          l.pointerSurface = new Surface(l.pointer);
          l.pbw = pbw; l.pbh = pbh;
        }
        try {
          Canvas c = l.pointerSurface.lockHardwareCanvas();
          // The surface is not opaque and may hold the last picture, so it is cleared first.
          c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
          c.drawBitmap(png, null, new RectF(0, 0, pbw, pbh), new Paint(Paint.FILTER_BITMAP_FLAG));
          l.pointerSurface.unlockCanvasAndPost(c);
        } catch (RuntimeException e) { Host.log("stream " + sid + ": its pointer not drawn: " + e); }
      }
      put(l, tx);
    }
    tx.apply();
  }

  // Moves, shows or hides the stream's pointer
  public static void pointerAt (int sid, double x, double y, boolean shown) {
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    synchronized (lock) {
      Layer l = layers.get(sid);
      if (l == null) return;
      if (l.px == x && l.py == y && l.pointerShown == shown) return;
      l.px = x; l.py = y; l.pointerShown = shown;
      put(l, tx);
    }
    tx.apply();
  }

  public static void raise (int vid) {
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    synchronized (lock) {
      Integer sid = viewStreams.get(vid);
      Layer l = sid != null ? layers.get(sid) : null;
      if (l == null) return;
      l.z = ++zNext;
      put(l, tx);
    }
    commit(tx, true);
  }

  // (Re)apply the video & pointer position, size, z and clip
  private static void put (Layer l, SurfaceControl.Transaction tx) {
    float[] at = l.at;
    // A layer shows only with a parent, an owning view, a placement, a video surface and a
    // positive size. Otherwise it is hidden and left where it was.
    boolean shown = parent != null && l.vid != 0 && l.shown && at != null && l.video != null && at[2] > 0 && at[3] > 0;
    // An all-zero clip keeps the pointer hidden when the video is hidden.
    float cx0 = 0, cy0 = 0, cx1 = 0, cy1 = 0; // empty clip when not shown
    if (shown) {
      cx0 = Math.max(at[0], at[4]); cy0 = Math.max(at[1], at[5]);
      cx1 = Math.min(at[0] + at[2], at[6]); cy1 = Math.min(at[1] + at[3], at[7]);
      shown = cx1 > cx0 && cy1 > cy0;
    }
    if (l.video != null) {
      if (shown) {
        // Example: a 1920-wide buffer placed 960 device px wide gives sx = 0.5. The crop is in
        // buffer px, so a clip 100 device px in crops 200 buffer px. Floor and ceil round outward
        // so partly clipped pixels stay.
        float sx = at[2] / l.bw, sy = at[3] / l.bh; // buffer px -> device px
        PickCompat.positionSurface(tx, l.video, at[0], at[1]);
        PickCompat.scaleSurface(tx, l.video, sx, sy);
        PickCompat.cropSurface(tx, l.video, new Rect(
          (int) Math.floor((cx0 - at[0]) / sx), (int) Math.floor((cy0 - at[1]) / sy),
          (int) Math.ceil((cx1 - at[0]) / sx), (int) Math.ceil((cy1 - at[1]) / sy)));
        tx.setLayer(l.video, BASE + l.z * 2); // video just under its pointer
      }
      tx.setVisibility(l.video, shown);
    }
    if (l.pointer != null) {
      boolean pointed = shown && l.pointerShown;
      if (pointed) {
        float cs = parentView != null ? parentView.density : 1f; // hotspot is in CSS px
        // Example: at[0]=100, at[2]=800, px=0.5, hx=4, density 2 gives 100 + 400 - 8 = 492. The
        // pointer is not scaled, so its buffer px are device px.
        float px = (float) (at[0] + l.px * at[2]) - l.hx * cs, py = (float) (at[1] + l.py * at[3]) - l.hy * cs; // top-left of the pointer picture
        // This crop is the clip in the pointer's own px, limited to its buffer. If nothing is
        // left, the pointer is hidden and its position is not set.
        int px0 = (int) Math.floor(Math.max((float) 0, cx0 - px)), py0 = (int) Math.floor(Math.max((float) 0, cy0 - py));
        int px1 = (int) Math.ceil(Math.min(l.pbw, cx1 - px)), py1 = (int) Math.ceil(Math.min(l.pbh, cy1 - py));
        if (px1 > px0 && py1 > py0) {
          PickCompat.positionSurface(tx, l.pointer, px, py);
          PickCompat.cropSurface(tx, l.pointer, new Rect(px0, py0, px1, py1));
          tx.setLayer(l.pointer, BASE + l.z * 2 + 1); // pointer above its video
        }
        pointed = px1 > px0 && py1 > py0;
      }
      tx.setVisibility(l.pointer, pointed);
    }
  }

  // Applies the transaction with the view's next frame where possible (API 34+), else at once
  private static void commit (SurfaceControl.Transaction tx, boolean frame) {
    GLSurfaceView view = StreamLayer.parentView;
    if (frame && Build.VERSION.SDK_INT >= 34 && view != null && view == Host.view) {
      // A refused frame-bound transaction is applied at once instead.
      try { view.applyTransactionToFrame(tx); return; }
      catch (RuntimeException ignored) {} // declined - applied directly below
    }
    tx.apply();
  }

  // The stream's video surface, remade when its buffer size (at least 16x16) changes
  public static Surface surface (int sid, int w, int h) {
    w = Math.max(w, 16); h = Math.max(h, 16);
    SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
    SurfaceControl old; Surface gone, made;
    synchronized (lock) {
      Layer l = layers.get(sid);
      if (l == null) { l = new Layer(sid); layers.put(sid, l); }
      old = l.video;
      // The same Surface is returned while the size is unchanged. A new size makes a new control
      // and surface, so callers must switch to the returned one.
      if (old != null && l.bw == w && l.bh == h) return l.surface;
      gone = l.surface;
      SurfaceControl.Builder b = PickCompat.hiddenSurfaceBuilder(new SurfaceControl.Builder().setName("mbui stream " + sid)
        .setBufferSize(w, h).setOpaque(true));
      if (parent != null) b.setParent(parent);
      l.video = b.build(); made = l.surface = new Surface(l.video);
      // The new surface has no frame yet, so place will not copy from it until rendered is called.
      l.bw = w; l.bh = h; l.rendered = false;
      put(l, tx);
      // The old control leaves in the same transaction that places the new one. Its Surface and
      // control are released only after apply.
      if (old != null) tx.reparent(old, null);
    }
    tx.apply();
    if (gone != null) gone.release();
    if (old != null) old.release();
    return made;
  }

  // A frame reached the stream's surface - reported to native once until the app thread has run it
  public static void streamed (int sid, AtomicBoolean drawn) {
    // compareAndSet lets only one report per flag wait at a time. The flag clears on the app
    // thread before the native call, so the next frame can report again.
    if (Host.view == null || !drawn.compareAndSet(false, true)) return;
    MBView.onApp(() -> { drawn.set(false); Native.outside(Native.OUTSIDE_STREAMED, sid, 0); });
  }

  // Copies the layer's current picture and hands it to Streams.grabbed on the render thread
  private static void grab (Layer tx3d) {
    Surface s; int bw, bh;
    // The surface and size are read under the lock. The copy itself runs without it.
    synchronized (lock) { s = tx3d.surface; bw = tx3d.bw; bh = tx3d.bh; }
    if (s == null || !s.isValid()) return;
    Bitmap b;
    try { b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888); }
    catch (RuntimeException | OutOfMemoryError e) { return; }
    int sid = tx3d.sid;
    try {
      // The result arrives on Host.main. The bitmap is handed on only on success and only while a
      // view exists.
      PixelCopy.request(s, b, r -> {
        if (r != PixelCopy.SUCCESS) { Host.log("stream " + sid + ": its layer's picture not copied (" + r + ")"); return; }
        if (Host.view != null) MBView.toRender(() -> Streams.grabbed(sid, b));
      }, Host.main);
    } catch (RuntimeException e) { Host.log("stream " + sid + ": its layer's picture not copied: " + e); }
  }

  // A frame has been rendered into the stream's layer
  public static void rendered (int sid) {
    synchronized (lock) {
      Layer l = layers.get(sid);
      if (l != null) l.rendered = true;
    }
  }

}
