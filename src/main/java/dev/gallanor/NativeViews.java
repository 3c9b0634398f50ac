/*
 * Hosts native Android views (video players, HTML pages and proxied web sites) whose pictures are
 * handed to native code as GL textures, while a fourth kind, streams, is delegated to StreamLayer.
 * Static entry points keyed by an integer id are called from outside, and every change to Android
 * views is posted to Host.main. Each view draws into its Picture's Surface; on the GL thread
 * latch() attaches the SurfaceTexture, copies each new frame into a plain texture and passes it on
 * through texture() and part(). Video bytes are pulled in blocks through readNext/readAnswer or a
 * Direct reader and kept in a cache file. Site requests go to the app as JSON through said and
 * come back through siteHead, siteChunk and siteEnd. A view goes through open, a deferred make on
 * the main thread, place/put, and close, which drops the picture, destroys on the main thread and
 * releases the SurfaceTexture at the next latch.
 */
package dev.gallanor;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static registry and dispatcher for every non-stream view; an id that misses in views is passed
 * on to StreamLayer by most entry points.
 */
final class NativeViews {
    /**
     * Only VIDEO, PAGE and SITE views are stored here, so a lookup that misses is how stream ids
     * are recognised.
     */
    static final ConcurrentHashMap<Integer, NView> views = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, which leaves 0 free to mean failure from open and
     * "nothing" from readNext-style calls.
     */
    static final AtomicInteger next = new AtomicInteger();
    /**
     * Parent of every view's clip; make reports failure with tell(-1) while it is null, and moveTo
     * swaps it and reparents live clips.
     */
    static FrameLayout layer;
    /**
     * Gates for openDeferred: pages and sites are not made before the first focus, and sites are
     * not made while cookies are being cleared.
     */
    static boolean focusedOnce, cookiesClearing;
    /**
     * Deferred make calls, drained in order by runAfterFocus and by the cookie-clearing callback.
     */
    static final ArrayList<Runnable> afterCookies = new ArrayList<>(), afterFocus = new ArrayList<>();
    /**
     * Optional host-side reader; when set and a video has been given a url with tell command 6,
     * its reads skip the app's readNext path.
     */
    static volatile Direct direct;
    /**
     * SurfaceTextures retired on the main thread but released on the GL thread by latch(); the
     * second slot is the owning Picture, or null when its GL state was already reset by
     * contextLost.
     */
    private static final ConcurrentLinkedQueue<Object[]> doneWith = new ConcurrentLinkedQueue<>();
    /**
     * GL maximum texture size, 0 until textureMostRead runs on the GL thread; Page.partMost falls
     * back to 2048 while it is 0.
     */
    static volatile int textureMost;

    /**
     * Chooses when make runs: a site opened while cookies are clearing waits for the clear (and is
     * then made even before focus), pages and sites otherwise wait for the first focus, and videos
     * are made at once.
     */
    static void openDeferred(int which, NView view) {
        if (which == NView.SITE && cookiesClearing) afterCookies.add(() -> make(view, which));
        else if (which != NView.VIDEO && !focusedOnce) afterFocus.add(() -> make(view, which));
        else make(view, which);
    }

    /**
     * Writes the bytes as a new Downloads entry through MediaStore; returns false when there is no
     * activity, no uri is given back, no output stream opens or the write throws.
     */
    public static boolean save(String name, byte[] bytes) {
        Context context = Host.activity;
        if (context == null) return false;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        android.net.Uri uri = context.getContentResolver()
            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) return false;
            out.write(bytes);
            Host.log("saved " + name + " (" + bytes.length + " bytes) to Downloads");
            return true;
        } catch (IOException e) {
            Host.log("save " + name + ": " + e);
            return false;
        }
    }

    /**
     * Returns the new id, or 0 for a kind outside VIDEO..STREAM (1..4) or a stream StreamLayer
     * refuses. For other kinds the view is registered here and its Android views are made later on
     * the main thread.
     */
    public static int open(int which, String arg) {
        if (which < NView.VIDEO || which > NView.STREAM) return 0;
        int id = next.incrementAndGet();
        if (which == NView.STREAM) return StreamLayer.open(id, arg) ? id : 0;
        NView view;
        if (which == NView.VIDEO) view = new Video(id, arg);
        else if (which == NView.PAGE) view = new Page(id, arg);
        else view = new Site(id, arg);
        // The Picture and its Surface exist before registration, so make() can bind the player to
        // picture.surface and latch() can find it.
        view.picture = new Picture(id);
        view.picture.make();
        views.put(id, view);
        String name = which == NView.VIDEO ? "video " + arg
            : which == NView.PAGE ? "page of " + arg.length() + " characters"
            : "site at " + arg;
        Host.log("view " + id + ": open " + name);
        // Posted because views must be made on the main thread; the id is returned before the view
        // exists, so early place calls are held in pendingTo.
        Host.main.post(() -> openDeferred(which, view));
        return id;
    }

    /**
     * Removing the view first makes later calls with this id miss; closed is set before anything
     * else so blocked readers and wait loops on other threads exit on their next check.
     */
    public static void close(int id) {
        NView view = views.remove(id);
        if (view == null) {
            StreamLayer.close(id);
            return;
        }
        view.closed = true;
        Host.log("view " + id + ": closed (" + (long) view.bytes + " bytes given)");
        if (view instanceof Video) {
            Video video = (Video) view;
            // Direct reads are cancelled here rather than on the main thread so the host reader
            // stops delivering at once.
            for (Runnable cancel : video.directs.values()) cancel.run();
            video.directs.clear();
        }
        Picture picture = view.picture;
        // drop() stops the GL side from attaching the SurfaceTexture again and schedules the
        // texture's release; the Surface itself is released later in closeNow.
        picture.drop();
        Host.main.post(() -> closeNow(view, picture));
    }

    /**
     * Runs on the main thread: the subclass tears down its content, the clip leaves the layer, and
     * only then are the Surface and SurfaceTexture let go, so nothing still drawing into them is
     * left attached.
     */
    private static void closeNow(NView view, Picture picture) {
        view.destroy();
        View clip = view.clip;
        if (clip != null && clip.getParent() != null) {
            ((ViewGroup) view.clip.getParent()).removeView(view.clip);
        }
        picture.letGo();
    }

    /**
     * Arguments arrive in density-independent units and are scaled to pixels. A change in size,
     * corner radii or part is applied at once; a change of only position or seen rectangle is held
     * and sent by framed().
     */
    public static void place(int id, float x, float y, float width, float height,
                             float seenLeft, float seenTop, float seenRight,
                             float seenBottom, float radius0, float radius1,
                             float radius2, float radius3, boolean shown) {
        NView view = views.get(id);
        if (view == null) {
            StreamLayer.place(id, x, y, width, height, seenLeft, seenTop,
                seenRight, seenBottom, shown);
            return;
        }
        float density = Host.view.density;
        float radiusMost = Math.max(Math.max(radius0, radius1),
            Math.max(radius2, radius3));
        x *= density;
        y *= density;
        width *= density;
        height *= density;
        seenLeft *= density;
        seenTop *= density;
        seenRight *= density;
        seenBottom *= density;
        radiusMost *= density;
        radius0 *= density;
        radius1 *= density;
        radius2 *= density;
        radius3 *= density;
        // Layout of every placement array: 0-3 box x, y, width, height; 4-7 seen left, top, right,
        // bottom; 8 largest radius; 9-10 part top and height (filled by partOf); 11-14 the four
        // corner radii.
        float[] next = {x, y, width, height, seenLeft, seenTop, seenRight,
            seenBottom, radiusMost, 0, 0, radius0, radius1, radius2, radius3};
        float[] held = view.toldTo;
        view.partOf(next, held, shown);
        // Indices 0, 1 and 4-7 are left out, so a quiet update is a pure move: for example a 30 px
        // scroll with unchanged size is deferred to framed() instead of being posted now.
        boolean quiet = held != null && shown && view.toldShown &&
            Math.abs(next[2] - held[2]) < 0.5f && Math.abs(next[3] - held[3]) < 0.5f &&
            Math.abs(next[8] - held[8]) < 0.5f && Math.abs(next[9] - held[9]) < 0.5f &&
            Math.abs(next[10] - held[10]) < 0.5f && Math.abs(next[11] - held[11]) < 0.5f &&
            Math.abs(next[12] - held[12]) < 0.5f && Math.abs(next[13] - held[13]) < 0.5f &&
            Math.abs(next[14] - held[14]) < 0.5f;
        view.toldTo = next;
        view.toldShown = shown;
        // lastTo is read by where() on the main thread to refuse touches while the clip lags
        // behind the latest placement.
        view.lastTo = next;
        if (quiet) {
            view.movedNow = true;
            view.unsettled = true;
            return;
        }
        // An immediate post supersedes any deferred one, so framed() will not send it again.
        view.unsettled = false;
        tellPut(view, next, shown);
    }

    /**
     * Sends deferred placements for views marked unsettled by a quiet place call. When again is
     * true, a view moved since the last call waits one more call, so only the placement that has
     * held still for a call is posted.
     */
    public static void framed(boolean again) {
        for (NView view : views.values()) {
            if (!view.unsettled) continue;
            if (view.movedNow) {
                view.movedNow = false;
                if (again) continue;
            }
            view.unsettled = false;
            tellPut(view, view.toldTo, view.toldShown);
        }
    }

    private static void tellPut(NView view, float[] at, boolean shown) {
        // put() touches Android views, so the placement is applied on the main thread.
        Host.main.post(() -> putOrKeep(view, at, shown));
    }

    /**
     * Runs on the main thread; before make has built the clip only the newest placement is kept,
     * and make applies it once the clip exists.
     */
    static void putOrKeep(NView view, float[] at, boolean shown) {
        if (view.closed) return;
        if (view.clip == null) {
            view.pendingTo = at;
            view.pendingShown = shown;
            return;
        }
        put(view, at, shown);
    }

    /**
     * Applies a placement to the clip. Videos get a clip sized to the visible rectangle; pages and
     * sites get a clip the width of the box covering only the part rows, with the visible
     * rectangle stored as clip.seen for touch filtering.
     */
    private static void put(NView view, float[] at, boolean shown) {
        int id = view.id;
        boolean same = view.shown == shown;
        // Nothing is redone when visibility matches and all 15 values are within half a pixel of
        // the last applied ones.
        for (int i = 0; i < view.at.length && same; i++)
            same = Math.abs(view.at[i] - at[i]) < 0.5f;
        if (same) return;
        System.arraycopy(at, 0, view.at, 0, view.at.length);
        view.shown = shown;
        // Visible rectangle rounded to whole pixels, clamped so right and bottom never fall before
        // left and top.
        int drawnLeft = Math.round(at[4]), drawnTop = Math.round(at[5]);
        int drawnWidth = Math.max(0, Math.round(at[6]) - drawnLeft);
        int drawnHeight = Math.max(0, Math.round(at[7]) - drawnTop);
        boolean framed = view.kind != NView.VIDEO;
        int left = framed ? Math.round(at[0]) : drawnLeft;
        // For framed kinds the clip starts at the part's top: a box at y 100 with a part starting
        // 400 px down places the clip at 500 with height at[10].
        int top = framed ? Math.round(at[1]) + Math.round(at[9]) : drawnTop;
        int width = framed ? Math.max(0, Math.round(at[2])) : drawnWidth;
        int height = framed ? Math.max(0, Math.round(at[10])) : drawnHeight;
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.clip.getLayoutParams();
        // Margins stay 0 and position is carried by translation, so layout params are reset only
        // when the size changes.
        if (frame.leftMargin != 0 || frame.topMargin != 0 || frame.width != width ||
            frame.height != height) {
            frame.leftMargin = 0;
            frame.topMargin = 0;
            frame.width = width;
            frame.height = height;
            view.clip.setLayoutParams(frame);
        }
        view.clip.setTranslationX(left);
        view.clip.setTranslationY(top);
        // seen is relative to the clip; for a video it is null because the clip already equals the
        // visible rectangle.
        view.clip.seen = framed ? new Rect(drawnLeft - left, drawnTop - top,
            drawnLeft - left + drawnWidth, drawnTop - top + drawnHeight) : null;
        // An empty visible rectangle hides the clip even when shown is true.
        view.clip.setVisibility(shown && drawnWidth > 0 && drawnHeight > 0
            ? View.VISIBLE : View.GONE);
        // Lets the subclass react after at[] is updated: pages pick their part and scroll, sites
        // resize and scale the WebView.
        view.moved();
        if (!shown) return;
        if (drawLog()) Host.log(String.format(java.util.Locale.ROOT,
            "VIEWAT %d %.4f %.4f %.4f %.4f %d %d %d %d %.4f %.4f %.4f %.4f %.4f", id,
            at[0], at[1], at[2], at[3], drawnLeft, drawnTop, drawnLeft + drawnWidth,
            drawnTop + drawnHeight, at[8], at[11], at[12], at[13], at[14]));
        // Together with doneOnce from tell, the first shown placement allows the one-time
        // VIEWDRAWN log.
        view.placedOnce = true;
        view.drawnWhenBoth();
    }

    public static boolean drawLog() {
        // Reads the environment on every call, so the draw logs follow the variable as it is at
        // that moment.
        return "1".equals(android.system.Os.getenv("MBUI_DRAW_LOG"));
    }

    /**
     * Only the first call has an effect; later opens of pages and sites are made at once by
     * openDeferred.
     */
    public static void focused() {
        if (focusedOnce) return;
        focusedOnce = true;
        Host.main.post(NativeViews::runAfterFocus);
    }

    /**
     * Runs on the main thread; the list is cleared after the loop, so makes queued during it are
     * dropped with it.
     */
    private static void runAfterFocus() {
        for (Runnable r : afterFocus) r.run();
        afterFocus.clear();
    }

    /**
     * While the asynchronous removal runs, openDeferred queues site opens in afterCookies; the
     * callback flushes the cookie store, lifts the gate and makes them.
     */
    public static void clearCookies() {
        cookiesClearing = true;
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        cookies.removeAllCookies(cleared -> {
            cookies.flush();
            Host.log("views: cookies cleared for the run");
            cookiesClearing = false;
            for (Runnable r : afterCookies) r.run();
            afterCookies.clear();
        });
    }

    /**
     * Switches the parent layer for new and existing views. Each wrapper is rebased onto the new
     * layer's context before the clip is added, and the clip's own layout params are kept so its
     * size is unchanged.
     */
    public static void moveTo(FrameLayout next) {
        layer = next;
        for (NView view : views.values()) {
            if (view.closed || view.clip == null || view.clip.getParent() == next) continue;
            ViewGroup old = (ViewGroup) view.clip.getParent();
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.clip.getLayoutParams();
            if (old != null) old.removeView(view.clip);
            view.context.setBaseContext(next.getContext());
            next.addView(view.clip, frame);
        }
    }

    /**
     * Pauses every video that is set to play; players already paused are not touched.
     */
    public static void behind() {
        for (NView view : views.values()) {
            if (view.closed || !(view instanceof Video)) continue;
            ExoPlayer player = ((Video) view).player;
            if (player != null && player.getPlayWhenReady()) player.setPlayWhenReady(false);
        }
    }

    /**
     * Runs on the GL thread. Retired SurfaceTextures are released first, and a picture's external
     * texture is deleted only when that exact SurfaceTexture is still the one attached; then every
     * picture latches its newest frame.
     */
    public static void latch() {
        for (Object[] pair; (pair = doneWith.poll()) != null; ) {
            SurfaceTexture st = (SurfaceTexture) pair[0];
            Picture picture = (Picture) pair[1];
            if (picture != null && picture.attached == st) picture.detached();
            st.release();
        }
        for (NView view : views.values()) {
            if (view.picture != null) view.picture.latch();
        }
    }

    /**
     * Handles a lost GL context: GL state is forgotten without GL calls, each live picture gets a
     * fresh SurfaceTexture and Surface, and the old pair is sent to the main thread so producers
     * switch before the old Surface is released.
     */
    public static void lost() {
        Streams.blitLost();
        for (NView view : views.values()) {
            Picture picture = view.picture;
            if (picture == null || view.closed) continue;
            SurfaceTexture st = picture.st;
            Surface surface = picture.surface;
            picture.contextLost();
            picture.make();
            Host.main.post(() -> pictureLost(view, surface, st));
        }
    }

    /**
     * The view is pointed at the new Surface before the old one is released; the old
     * SurfaceTexture is queued with a null picture because contextLost already cleared that
     * picture's GL state.
     */
    private static void pictureLost(NView view, Surface surface, SurfaceTexture st) {
        if (!view.closed) view.pictureAnew();
        surface.release();
        doneWith.add(new Object[]{st, null});
        Host.requestFrame();
    }

    /**
     * Runs on the main thread; ignored when the site is closed or its WebView is gone.
     */
    static void loadSitePage(NView view, String path) {
        Site site = (Site) view;
        if (site.closed || site.web == null) return;
        site.web.loadUrl("https://" + Site.HOST + path);
    }

    /**
     * Runs on the main thread. The MutableContextWrapper lets moveTo rebase the view onto another
     * layer's context later. The clip stays hidden until the first put, and a placement that
     * arrived before now is applied at the end.
     */
    static void make(NView view, int mode) {
        if (view.closed) return;
        if (layer == null) {
            view.tell(-1);
            return;
        }
        view.context = new MutableContextWrapper(layer.getContext());
        view.clip = new TouchFrame(view.context, view);
        view.clip.setClipChildren(true);
        // mode is the view kind: VIDEO (1) gets black, PAGE (2) white and SITE (3) transparent.
        view.clip.setBackgroundColor(mode == 1 ? Color.BLACK
            : mode == 2 ? Color.WHITE : Color.TRANSPARENT);
        view.clip.setVisibility(View.GONE);
        view.make(view.context);
        layer.addView(view.clip, new FrameLayout.LayoutParams(0, 0));
        if (view.pendingTo != null) {
            put(view, view.pendingTo, view.pendingShown);
            view.pendingTo = null;
        }
    }

    /**
     * Commands: 5 raises the view (or stream), 1 queues a script, 2 sets the touch mode and slop,
     * 4 sets covered rectangles, 6 gives a video a url for the Direct reader, 3 applies site
     * settings JSON; others are ignored.
     */
    public static void tell(int id, int cmd, String sent) {
        NView view = views.get(id);
        if (view == null) {
            if (cmd == 5) StreamLayer.raise(id);
            return;
        }
        if (cmd == 5) {
            Host.main.post(() -> raise(view));
            return;
        }
        if (cmd == 1) {
            view.script(sent);
            return;
        }
        if (cmd == 2) {
            // Example: "vertical 8" gives mode "vertical" and slop 8 dp; with no space the whole
            // string is the mode, and an unreadable slop counts as 0.
            String[] arg = sent.split(" ");
            float slop;
            try {
                slop = arg.length > 1 ? Float.parseFloat(arg[1]) : 0;
            } catch (NumberFormatException e) {
                slop = 0;
            }
            float dp = slop * Host.view.density;
            Host.main.post(() -> {
                TouchFrame clip = view.clip;
                if (clip == null) return;
                clip.mode = arg[0];
                clip.slop = dp;
            });
            return;
        }
        if (cmd == 4) {
            // Coordinates come in groups of four (left, top, right, bottom) in dp; with 6 words
            // only the first 4 are used, and one unreadable number clears all covers.
            String[] words = sent.isEmpty() ? new String[0] : sent.split(" ");
            float density = Host.view.density;
            float[] parts;
            try {
                parts = new float[words.length - words.length % 4];
                for (int i = 0; i < parts.length; i++) parts[i] = Float.parseFloat(words[i]) * density;
            } catch (NumberFormatException e) {
                parts = new float[0];
            }
            float[] covers = parts;
            Host.main.post(() -> setCovers(view, covers));
            return;
        }
        // Taken only while a Direct reader is installed and the url is non-empty; reads asked
        // after this go to that reader.
        if (cmd == 6 && view instanceof Video && direct != null && !sent.isEmpty()) {
            ((Video) view).direct = sent;
            return;
        }
        if (cmd == 3 && view instanceof Site) {
            try {
                org.json.JSONObject settings = new org.json.JSONObject(sent);
                Site site = (Site) view;
                // Missing keys keep the current values of headWaitMs and backlog.
                site.headWaitMs = settings.optLong("head_wait_ms", site.headWaitMs);
                site.backlog = settings.optLong("backlog", site.backlog);
            } catch (org.json.JSONException e) {
                Host.log("view " + id + ": settings unread: " + e);
            }
        }
    }

    /**
     * Moves the clip above its siblings in the layer.
     */
    static void raise(NView view) {
        View clip = view.clip;
        if (clip != null && clip.getParent() != null) view.clip.bringToFront();
    }

    /**
     * Applied on the main thread, where the subclass acts on its player or WebView; a view closed
     * before the post runs is skipped.
     */
    public static void control(int id, int cmd, double value) {
        NView view = views.get(id);
        if (view != null) Host.main.post(() -> {
            if (!view.closed) view.control(cmd, value);
        });
    }

    /**
     * Fills into[0..9] and returns the view state, or -1 for an unknown id; stream ids get ten
     * zeros and 1. into must hold at least ten values.
     */
    public static int info(int id, double[] into) {
        NView view = views.get(id);
        if (view == null) {
            if (!StreamLayer.has(id)) return -1;
            java.util.Arrays.fill(into, 0);
            return 1;
        }
        into[0] = view.duration;
        into[1] = view.position;
        into[2] = view.playing;
        if (view instanceof Video) {
            Video video = (Video) view;
            // A video counts as buffering only when the player buffers, a player read is actually
            // blocked on missing bytes and it is set to play; a buffering player with no blocked
            // read is reported as playing.
            boolean behind = video.bytesWaited.get() > 0;
            view.buffering = video.exoBuffering && behind && video.playWhenReady ? 1 : 0;
            if (video.exoBuffering && !behind && video.playWhenReady) into[2] = 1;
        }
        into[3] = view.nw;
        into[4] = view.nh;
        into[5] = view.bytes;
        into[6] = view.framed;
        into[7] = view.buffering;
        into[8] = view.buffered;
        into[9] = view.ended;
        return view.state;
    }

    /**
     * Called from the reader or app side with the next piece of a read. Bytes past the read's
     * length are dropped, total >= 0 sets the file length and -2 marks failure; a last or failed
     * piece ends the read. notifyAll wakes take, awaitTotal and keepAsItComes.
     */
    public static void answered(Video video, Read read, byte[] bytes, double total, boolean more) {
        int id = video.id;
        int took;
        synchronized (read) {
            if (read.done) return;
            // Pieces arriving after the read was let go or finished are ignored by the done check
            // above.
            took = Math.min(bytes.length, read.length - read.got);
            System.arraycopy(bytes, 0, read.data, read.got, took);
            read.got += took;
            read.heard = System.nanoTime();
            if (total >= 0) video.total = (long) total;
            if (total == -2) read.failed = true;
            if (!more || total == -2) {
                read.done = true;
                video.waiting.remove(read.id);
                video.directs.remove(read.id);
            }
            read.notifyAll();
        }
        if (took > 0) {
            double sum;
            boolean logIt = false;
            synchronized (video.waiting) {
                double before = video.bytes;
                sum = video.bytes + took;
                video.bytes = sum;
                // Logs the first few pieces, then once every 4 MiB.
                if (video.pieces++ < 4 || Math.floor(before / 4194304.0) != Math.floor(sum / 4194304.0))
                    logIt = true;
            }
            // Byte counters changed, so a fresh snapshot is scheduled for the outside.
            video.stood();
            if (logIt) {
                Host.log("view " + id + ": read @" + read.offset + ": " + read.got + " of " + read.length
                    + " bytes through the " + (video.direct != null ? "host's reader" : "app")
                    + (more ? "" : ", its last") + " (total " + video.total + ", " + (long) sum + " so far)");
            }
        } else if (total == -2) {
            Host.log("view " + id + ": read @" + read.offset + " failed");
        }
    }

    /**
     * Answers for reads already let go are no longer in waiting and are ignored.
     */
    public static void readAnswer(int id, int readId, byte[] bytes, double total, boolean more) {
        NView view = views.get(id);
        if (view instanceof Video) {
            Video video = (Video) view;
            Read read = video.waiting.get(readId);
            if (read != null) answered(video, read, bytes, total, more);
        }
    }

    /**
     * Polled by the app: cancellations come first as negative ids (read 7 let go gives -7), then
     * the next request with its offset and length in into[0..1], and 0 when nothing is pending.
     */
    public static int readNext(int id, double[] into) {
        NView view = views.get(id);
        if (!(view instanceof Video)) return 0;
        Video video = (Video) view;
        Integer gone = video.lettingGo.poll();
        if (gone != null) return -gone;
        Read read = video.asked.poll();
        if (read == null) return 0;
        into[0] = read.offset;
        into[1] = read.length;
        return read.id;
    }

    /**
     * Hands over the grabbed image once and empties it; state 2 drops back to 0 so the next poll
     * shows idle. Video has its own still and stillState fields, which is why it is read through
     * the Video cast.
     */
    public static byte[] still(int id) {
        NView view = views.get(id);
        if (view == null) return new byte[0];
        if (view instanceof Video) {
            Video video = (Video) view;
            byte[] grabbed = video.still;
            video.still = new byte[0];
            if (video.stillState == 2) video.stillState = 0;
            return grabbed;
        }
        byte[] grabbed = view.still;
        view.still = new byte[0];
        if (view.stillState == 2) view.stillState = 0;
        return grabbed;
    }

    public static byte[] siteBody(int id, int size) {
        return new byte[0];
    }

    public static void siteChunk(int id, int req, byte[] bytes) {
        NView view = views.get(id);
        if (view instanceof Site) ((Site) view).chunk(req, bytes);
    }

    public static void siteEnd(int id, int req, String whyNot) {
        NView view = views.get(id);
        if (view instanceof Site) ((Site) view).end(req, whyNot);
    }

    public static void siteHead(int id, int req, int status, String heads) {
        NView view = views.get(id);
        if (view instanceof Site) ((Site) view).head(req, status, heads);
    }

    /**
     * The load is posted because WebView calls must run on the main thread.
     */
    public static void siteLoad(int id, String path) {
        NView view = views.get(id);
        if (view instanceof Site) Host.main.post(() -> loadSitePage(view, path));
    }

    /**
     * Both hosts end in .invalid, a reserved domain that never resolves, so these pages load only
     * through the intercepted requests; null or empty keeps the current names.
     */
    public static void siteName(String name) {
        if (name != null && !name.isEmpty()) {
            Page.PAGE_HOST = "page." + name + ".invalid";
            Site.HOST = "preview." + name + ".invalid";
        }
    }

    /**
     * Pops the next queued JSON message from a page or site, or null when none is queued.
     */
    public static String siteNext(int id) {
        NView view = views.get(id);
        if (view != null && view.kind != NView.VIDEO) return view.said.poll();
        return null;
    }

    public static String siteState(int id) {
        NView view = views.get(id);
        if (view instanceof Site) return ((Site) view).state();
        return null;
    }

    /**
     * For a video, what 1 gives the frame times (null until readFrames finishes) and anything else
     * the still state; for pages and sites only what 2 gives the still state.
     */
    public static String text(int id, int what) {
        NView view = views.get(id);
        if (view instanceof Video) {
            Video video = (Video) view;
            if (what == 1) return video.frames;
            return Integer.toString(video.stillState);
        }
        if (view == null || view.kind == NView.VIDEO) return null;
        if (what == 2) return Integer.toString(view.stillState);
        return null;
    }

    /**
     * Runs on the main thread; the areas are in canvas pixels, as covered() compares them.
     */
    private static void setCovers(NView view, float[] areas) {
        if (view.clip != null) view.clip.covers = areas;
    }

    /**
     * Runs on the GL thread and queries once; a reported size of 0 is replaced by 2048.
     */
    public static void textureMostRead() {
        if (textureMost != 0) return;
        int[] got = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, got, 0);
        textureMost = got[0] > 0 ? got[0] : 2048;
    }

    /**
     * Tells native code which vertical slice of the picture the texture holds, as fractions of the
     * content height: 0 and 1 mean all of it.
     */
    public static native void part(int id, float top, float height);

    /**
     * Gives native code the GL texture holding the view's latest frame; 0 removes it.
     */
    public static native void texture(int id, int texture);

    /**
     * The whole picture: top fraction 0, height fraction 1.
     */
    static final float[] WHOLE = {0, 1};

    /**
     * Shared state and behaviour of the three Android-backed kinds; subclasses override make,
     * control, destroy, moved and the part hooks.
     */
    public static class NView {
        public static final int VIDEO = 1, PAGE = 2, SITE = 3, STREAM = 4;
        public final int id, kind;
        /**
         * Last placement applied by put, in the 15-value layout built by place.
         */
        public final float[] at = new float[15];
        /**
         * toldTo is the newest placement from place; pendingTo keeps one that arrived before the
         * clip existed.
         */
        float[] toldTo, pendingTo;
        volatile float[] lastTo;
        boolean shown, toldShown, pendingShown, movedNow;
        volatile boolean unsettled;
        private boolean placedOnce, doneOnce, drawnSaid;
        /**
         * Counts part changes, so a page's VIEWDRAWN log can name the part it is for.
         */
        int partsShown;
        public Picture picture;
        /**
         * Numbers reported through info; duration stays -1 until the player knows it.
         */
        volatile double duration = -1, position, playing, nw, nh, bytes, framed,
            buffering, buffered, ended;
        /**
         * state is 0 while opening, 1 once ready and negative on failure; stillState is 0 idle, 1
         * grabbing, 2 ready and -1 failed.
         */
        volatile int state, stillState;
        volatile boolean closed;
        /**
         * The last snapshot sent outside and a scratch array; refreshStood compares them to skip
         * unchanged snapshots.
         */
        private final double[] stoodSaid = new double[10], stoodNow = new double[10];
        private int stoodState = Integer.MIN_VALUE;
        /**
         * Keeps at most one refreshStood queued at a time.
         */
        private final AtomicBoolean stoodAsked = new AtomicBoolean();
        /**
         * Outgoing JSON messages for the app, drained by siteNext.
         */
        public final ConcurrentLinkedQueue<String> said = new ConcurrentLinkedQueue<>();
        /**
         * Makes tell() fire once per view.
         */
        private boolean told;
        volatile byte[] still = new byte[0];
        WebView web;
        /**
         * Set once the page's scripts can run, from onPageFinished or a bridge post; cleared when
         * a new page starts.
         */
        boolean there;
        /**
         * Scripts received before the page is ready, run in order by runScripts.
         */
        final ArrayList<String> scripts = new ArrayList<>();
        MutableContextWrapper context;
        TouchFrame clip;
        View content;

        public NView(int id, int kind) {
            this.id = id;
            this.kind = kind;
        }

        /**
         * Default: the picture always shows the whole content.
         */
        public float[] drawnPart(int height) {
            return WHOLE;
        }

        /**
         * Default part starts at 0 and spans the full height, so no slice is taken.
         */
        public void partOf(float[] next, float[] held, boolean shown) {
            next[9] = 0;
            next[10] = next[3];
        }

        /**
         * True when the applied box and visible rectangle (indices 0-7) match the newest placement
         * within half a pixel, or when nothing was placed yet; a touch down is refused while the
         * clip still lags.
         */
        public boolean where() {
            float[] lastTo = this.lastTo;
            if (lastTo == null) return true;
            for (int i = 0; i < 8; i++) if (Math.abs(at[i] - lastTo[i]) >= 0.5f) return false;
            return true;
        }

        /**
         * Arms the VIEWDRAWN log once both the first shown placement and tell() have happened.
         * Videos use Long.MIN_VALUE so the next latched frame qualifies; pages and sites wait for
         * their clip's next draw to set sayAfter.
         */
        public void drawnWhenBoth() {
            if (placedOnce && doneOnce && !drawnSaid && clip != null &&
                !closed && picture != null) {
                drawnSaid = true;
                picture.sayPart = partsShown;
                if (kind == VIDEO) {
                    picture.sayAfter = Long.MIN_VALUE;
                } else {
                    clip.sayNext = true;
                    clip.invalidate();
                }
            }
        }

        public boolean partDrawn() {
            return true;
        }

        /**
         * A new part resets the one-time flag so VIEWDRAWN is logged again for it.
         */
        public void drawnAgain() {
            partsShown++;
            drawnSaid = false;
            drawnWhenBoth();
        }

        /**
         * Draws the WebView into a bitmap on the caller's thread and encodes it as PNG on a new
         * thread; an empty or missing WebView or a drawing error reports -1 through Native.tell(6,
         * id, -1).
         */
        public void grabPage() {
            stillState = 1;
            still = new byte[0];
            View page = web;
            if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
                stillState = -1;
                Native.tell(6, id, -1);
                return;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                    Bitmap.Config.ARGB_8888);
                page.draw(new Canvas(bitmap));
                new Thread(() -> storePageStill(bitmap), "mbui-grab").start();
            } catch (RuntimeException e) {
                Host.log("view " + id + ": page not grabbed: " + e);
                stillState = -1;
                Native.tell(6, id, -1);
            }
        }

        /**
         * still is filled before stillState turns 2, so a reader that sees 2 also finds the bytes.
         */
        private void storePageStill(Bitmap bitmap) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded);
            bitmap.recycle();
            still = encoded.toByteArray();
            stillState = 2;
            Host.log("view " + id + ": page grabbed (" + still.length + " bytes)");
            Native.tell(6, id, 1);
        }

        public void make(Context context) {
        }

        public void control(int cmd, double value) {
        }

        public void destroy() {
        }

        public void moved() {
        }

        /**
         * Zero size makes the clip's next draw call setDefaultBufferSize on the new
         * SurfaceTexture.
         */
        public void pictureAnew() {
            picture.h = 0;
            picture.w = 0;
            if (clip != null) clip.invalidate();
        }

        /**
         * Scripts wait again until the new page finishes or posts through the bridge.
         */
        public void pageStarted() {
            there = false;
        }

        /**
         * Exposes Bridge to page scripts as window.mbuiHost.
         */
        public void bridge(WebView web) {
            web.addJavascriptInterface(new Bridge(), "mbuiHost");
        }

        /**
         * Reports the page ready at once when the WebView is hidden or has no size; otherwise
         * waits for the visual state callback, which comes when the loaded content is ready to be
         * drawn.
         */
        public void pageReady(WebView web) {
            if (web == null) return;
            if (!web.isShown() || web.getWidth() == 0 || web.getHeight() == 0) {
                tell(1);
                return;
            }
            web.postVisualStateCallback(id, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long request) {
                    tell(1);
                }
            });
        }

        public void pageLoaded() {
            there = true;
            runScripts();
        }

        private void addScript(String script) {
            if (closed) return;
            scripts.add(script);
            runScripts();
        }

        /**
         * Does nothing until the page is there; queued scripts then run in order and the queue is
         * cleared.
         */
        public void runScripts() {
            if (!there || web == null || closed) return;
            for (String script : scripts) web.evaluateJavascript(script, null);
            scripts.clear();
        }

        /**
         * Requests a frame so the host polls siteNext and picks up the message.
         */
        public void say(String pack) {
            said.add(pack);
            Host.requestFrame();
        }

        public void script(String cmd) {
            Host.main.post(() -> addScript(cmd));
        }

        /**
         * Only the first call passes; the told flag is set under the lock together with the closed
         * check, so a closed view never reports.
         */
        public void tell(int state) {
            synchronized (this) {
                if (told || closed) return;
                told = true;
            }
            Host.view.toApp(() -> toldApp(state));
            Host.main.post(this::markDoneOnce);
            stood();
        }

        /**
         * Schedules one snapshot refresh on the app side; while one is pending, further calls are
         * absorbed.
         */
        public void stood() {
            MBView view = Host.view;
            if (closed || view == null || !stoodAsked.compareAndSet(false, true)) return;
            view.toApp(this::refreshStood);
        }

        /**
         * closed is read before the step runs, so a view closed during the step still sends its
         * notice.
         */
        private void runAsked(Runnable step) {
            boolean was;
            synchronized (this) {
                was = closed;
            }
            step.run();
            if (was) return;
            Native.outside(Native.OUTSIDE_VIEW, id, 0);
        }

        public void askApp(Runnable step) {
            Host.view.toApp(() -> runAsked(step));
        }

        /**
         * The flag is cleared first, so a change after this point schedules another refresh.
         * Example: position moving from 1000 to 1033 ms makes the arrays differ and sends
         * OUTSIDE_STOOD; an unchanged snapshot sends nothing.
         */
        void refreshStood() {
            stoodAsked.set(false);
            if (closed) return;
            int state = NativeViews.info(id, stoodNow);
            if (state == stoodState && java.util.Arrays.equals(stoodNow, stoodSaid)) return;
            stoodState = state;
            System.arraycopy(stoodNow, 0, stoodSaid, 0, stoodNow.length);
            Native.outside(Native.OUTSIDE_STOOD, id, 0);
        }

        void toldApp(int state) {
            Native.outside(Native.OUTSIDE_VIEW, id, state);
        }

        /**
         * Runs on the main thread, where drawnWhenBoth checks the placement side.
         */
        void markDoneOnce() {
            doneOnce = true;
            drawnWhenBoth();
        }

        /**
         * Methods here are called by the WebView on its own thread, not the main one.
         */
        public final class Bridge {
            @JavascriptInterface
            public void post(String pack) {
                // A message is wrapped as {"said": pack}; a post also shows the page's script
                // runs, so queued scripts are released on the main thread even before
                // onPageFinished.
                if (closed || pack == null) return;
                try {
                    say(new org.json.JSONObject().put("said", pack).toString());
                } catch (org.json.JSONException ignored) {
                    return;
                }
                Host.main.post(this::runScriptsAfterPost);
            }

            private void runScriptsAfterPost() {
                there = true;
                runScripts();
            }
        }
    }

    /**
     * Video player fed through a block cache: readers share Read objects covering runs of 256 KiB
     * blocks, finished blocks go to a cache file, and later reads of those blocks come from that
     * file.
     */
    public static final class Video extends NView {
        /**
         * Set by the first video made in the process, which clears files left in the cache
         * directory.
         */
        static boolean swept;
        /**
         * BLOCK is the cache unit (256 KiB); a read spans at most RUN blocks (4 MiB) and
         * prefetching aims AHEAD runs beyond the block being read.
         */
        static final int BLOCK = 256 * 1024, AHEAD = 2, RUN = 16;

        /**
         * Byte source for the platform retriever and extractor, with its own Pace so its reads do
         * not disturb the player's.
         */
        public final class Media extends android.media.MediaDataSource {
            final Pace pace = new Pace();

            /**
             * When the length is unknown, a one-byte read at 0 is started and the call waits for
             * the answer that carries the total.
             */
            @Override
            public long getSize() throws IOException {
                if (total < 0) {
                    bytesAt(0, new byte[1], 0, 1, pace);
                    awaitTotal(pace);
                }
                return total;
            }

            /**
             * Keeps reading until size bytes are copied or the end is met; returns -1 only when
             * nothing at all was read.
             */
            @Override
            public int readAt(long at, byte[] into, int offset, int size) throws IOException {
                if (size == 0) return 0;
                int got = 0;
                while (got < size) {
                    int read = bytesAt(at + got, into, offset + got, size - got, pace);
                    if (read < 0) break;
                    got += read;
                }
                if (got == 0) return -1;
                return got;
            }

            /**
             * Releases the reads this source still holds.
             */
            @Override
            public void close() {
                done(pace);
            }
        }

        /**
         * Per-reader position state: the Read currently used, the prefetch reads issued, end (the
         * block after the current sequential run, -1 when none), run (blocks in the last read) and
         * whether this is the player's source, which alone prefetches and counts as blocked.
         */
        public static final class Pace {
            Read read;
            final ArrayList<Read> ahead = new ArrayList<>();
            int end = -1, run = 1;
            boolean player;
        }

        /**
         * Requests for the app to fetch through readNext, and ids of requests it should drop.
         */
        final ConcurrentLinkedQueue<Read> asked = new ConcurrentLinkedQueue<>();
        final ConcurrentLinkedQueue<Integer> lettingGo = new ConcurrentLinkedQueue<>();
        /**
         * Cancel hooks of reads served by the Direct reader, keyed by read id.
         */
        final ConcurrentHashMap<Integer, Runnable> directs = new ConcurrentHashMap<>();
        volatile String direct;
        /**
         * Unfinished reads by id, where readAnswer looks them up.
         */
        final ConcurrentHashMap<Integer, Read> waiting = new ConcurrentHashMap<>();
        final AtomicInteger nextRead = new AtomicInteger();
        volatile long total = -1;
        final String type;
        ExoPlayer player;
        final AtomicBoolean sampleAsked = new AtomicBoolean();
        /**
         * Copies position, buffered position and duration from the player on the main thread;
         * sampleAsked keeps at most one queued from the frame listener.
         */
        final Runnable sample = () -> {
            sampleAsked.set(false);
            if (closed || player == null) return;
            position = Math.max(0, player.getCurrentPosition());
            buffered = Math.max(0, player.getBufferedPosition());
            long span = player.getDuration();
            if (span != C.TIME_UNSET) duration = span;
            stood();
        };
        long waitSince = -1;
        double waitBytes;
        /**
         * Samples the player every 250 ms, and every 33 ms while it plays without a video track,
         * where no frame callbacks arrive to trigger sample.
         */
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (closed || player == null) return;
                sample.run();
                Host.main.postDelayed(this, playing > 0 && !player.getCurrentTracks()
                    .containsType(C.TRACK_TYPE_VIDEO) ? 33 : 250);
            }
        };
        volatile boolean exoBuffering, playWhenReady;
        volatile String frames;
        volatile boolean framesAsked;
        volatile byte[] still = new byte[0];
        volatile int stillState;
        /**
         * Guards have, coming, every Pace, users counts and the disk channel.
         */
        private final Object keptLock = new Object();
        /**
         * have marks blocks already written to the cache file; coming maps a block to the read
         * fetching it.
         */
        private final java.util.BitSet have = new java.util.BitSet();
        private final java.util.HashMap<Integer, Read> coming = new java.util.HashMap<>();
        int pieces;
        /**
         * Number of player reads currently waiting for bytes, which info reads to tell real
         * buffering apart.
         */
        private final java.util.concurrent.atomic.AtomicInteger bytesWaited =
            new java.util.concurrent.atomic.AtomicInteger();
        File cacheDir, diskFile;
        java.nio.channels.FileChannel disk;
        volatile boolean noDisk;
        /**
         * A read that hears nothing for 120 s is failed.
         */
        private static final long STALL_NS = 120_000_000_000L;
        /**
         * Daemon threads, one keepAsItComes task per read.
         */
        private static final java.util.concurrent.ExecutorService keepers =
            java.util.concurrent.Executors.newCachedThreadPool(Video::keeper);

        static Thread keeper(Runnable runnable) {
            Thread t = new Thread(runnable, "mbui-keep");
            t.setDaemon(true);
            return t;
        }

        public Video(int id, String type) {
            super(id, NView.VIDEO);
            this.type = type;
        }

        /**
         * The read goes into waiting before it is asked so answers can find it. With a Direct
         * reader and a url the reader is used; its cancel hook is stored only if the read did not
         * finish during the call; otherwise the request is queued for the app.
         */
        public void ask(Read read) {
            waiting.put(read.id, read);
            Direct direct = NativeViews.direct;
            String url = this.direct;
            Runnable cancel = direct == null || url == null ? null :
                direct.read(url, read.offset, read.length,
                    (bytes, total, more) -> NativeViews.answered(this, read, bytes, total, more));
            if (cancel != null) {
                if (!read.done) directs.put(read.id, cancel);
            } else askApp(() -> asked.add(read));
            keepers.execute(() -> keepAsItComes(read));
        }

        /**
         * Cancels through the Direct hook when there is one, otherwise queues the id for the app
         * to drop.
         */
        public void stop(Read read) {
            Runnable cancel = directs.remove(read.id);
            if (cancel != null) {
                cancel.run();
                return;
            }
            askApp(() -> lettingGo.add(read.id));
        }

        /**
         * Prefetches with keptLock held so that up to AHEAD*RUN+1 blocks past next are kept or
         * coming, issuing only full runs except at the file's end. Example: next 100 with end 117
         * wants 133 and asks blocks 117..132; then next 101 wants 134, finds 117..132 coming and
         * stops at 133 since only one block remains.
         */
        public void askAhead(Pace pace, int next) {
            pace.ahead.removeIf(Video::isDone);
            int block = Math.max(pace.end, next + 1);
            int wanted = next + AHEAD * RUN + 1;
            // A block at or past the known total is never asked.
            while (block < wanted && (total < 0 || block * (long) BLOCK < total)) {
                if (have.get(block) || coming.containsKey(block)) {
                    block++;
                    continue;
                }
                if (wanted - block < RUN && (total < 0 || wanted * (long) BLOCK < total)) break;
                int blocks = 0;
                while (blocks < RUN && !have.get(block + blocks) &&
                    !coming.containsKey(block + blocks) &&
                    (total < 0 || (block + blocks) * (long) BLOCK < total)) blocks++;
                Read read = new Read(nextRead.incrementAndGet(), block * (long) BLOCK,
                    blocks * BLOCK, block, blocks);
                for (int i = 0; i < blocks; i++) coming.put(block + i, read);
                ask(read);
                pace.ahead.add(read);
                block += blocks;
            }
        }

        /**
         * Waits on the pace's current read until the total is known or the read ends, waking every
         * 250 ms to notice a close; a failed read throws.
         */
        public void awaitTotal(Pace pace) throws IOException {
            Read read = pace.read;
            if (total < 0 && read != null) {
                synchronized (read) {
                    try {
                        while (!read.done && total < 0) {
                            if (closed) throw new java.io.InterruptedIOException(
                                "view " + id + " closed");
                            read.wait(250);
                        }
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                if (read.failed) throw new IOException("view " + id +
                    ": the read at " + read.offset + " failed");
            }
        }

        static boolean isDone(Read read) {
            return read.done;
        }

        /**
         * Copies up to size bytes at offset at and returns the count, or -1 at the end of the
         * file. It loops until it can serve bytes from the pace's in-flight read or from a cached
         * block, issuing a new read when neither has them.
         */
        public int bytesAt(long at, byte[] into, int offset, int size, Pace pace)
            throws java.io.InterruptedIOException {
            if (size <= 0) return 0;
            while (true) {
                if (closed) throw new java.io.InterruptedIOException(
                    "view " + id + " closed");
                if (total >= 0 && at >= total) return -1;
                Read read = pace.read;
                // A jump at least one block beyond what the current read has received drops that
                // read, so the wanted bytes come from a new read. Example: a read at 0 with 100
                // KiB in and a request at 1 MiB leaves it.
                if (read != null && at >= read.offset && at < read.offset + read.length &&
                    !read.done && at - (read.offset + read.got) >= BLOCK) {
                    synchronized (keptLock) {
                        leave(pace);
                    }
                    read = null;
                }
                // Bytes the current read covers come from it; take waits until they arrive.
                if (read != null && at >= read.offset && at < read.offset + read.length) {
                    int n;
                    try {
                        n = read.take(this, pace, at, into, offset, size);
                    } catch (IOException e) {
                        if (read.failed) synchronized (keptLock) {
                            leave(pace);
                        }
                        throw e;
                    }
                    if (n > 0) return n;
                    // Zero bytes from a read that ended with nothing in it means the data ends
                    // here; a read that ended short is left and the block lookup below is tried.
                    if (read.got == 0) return -1;
                    synchronized (keptLock) {
                        leave(pace);
                    }
                }
                // The block index of at; all cache and read decisions below are made under
                // keptLock.
                int block = (int) (at / BLOCK);
                boolean kept;
                synchronized (keptLock) {
                    kept = have.get(block);
                    // Reading a cached block right at the run's end extends the sequential run
                    // past it.
                    if (kept && block == pace.end) pace.end = block + 1;
                    if (kept && pace.player && pace.run == RUN) askAhead(pace, block);
                    if (!kept) {
                        read = coming.get(block);
                        // A read that ended short or failed is forgotten for this block, so a new
                        // one is asked.
                        if (read != null && read.done && (read.failed || read.got < read.length)) {
                            coming.remove(block, read);
                            read = null;
                        }
                        if (read == null) {
                            // Sequential reading doubles the run each time up to RUN: 1, 2, 4, 8,
                            // 16, 16 blocks. A jump asks one block and drops the prefetches.
                            int blocks = block == pace.end ? Math.min(pace.run * 2, RUN) : 1;
                            if (blocks == 1) dropAhead(pace);
                            int ahead = 0;
                            // The run stops before a block already cached, already coming or past
                            // the end; the first block is always included.
                            while (ahead < blocks && !have.get(block + ahead) &&
                                !coming.containsKey(block + ahead) &&
                                (ahead == 0 || total < 0 ||
                                (block + ahead) * (long) BLOCK < total)) ahead++;
                            pace.end = block + ahead;
                            pace.run = blocks;
                            read = new Read(nextRead.incrementAndGet(), block * (long) BLOCK,
                                ahead * BLOCK, block, ahead);
                            for (int i = 0; i < ahead; i++) coming.put(block + i, read);
                            ask(read);
                        } else if (pace.ahead.remove(read) && block == pace.end) {
                            pace.end = read.block + read.blocks;
                        }
                        if (pace.player && pace.run == RUN) askAhead(pace, block);
                        // users counts the paces sharing a read, so leave() stops it only when the
                        // last one goes.
                        if (pace.read != read) {
                            leave(pace);
                            pace.read = read;
                            read.users++;
                        }
                    }
                }
                // The block was not cached, so the loop goes back and waits on pace.read.
                if (!kept) continue;
                // Never crosses the block's end or the file's end: at 1000 bytes into block 3 with
                // size 1 MiB, count is BLOCK - 1000.
                int count = (int) Math.min(size, (block + 1) * (long) BLOCK - at);
                if (total >= 0) count = (int) Math.min(count, total - at);
                // A failed file read clears the block's bit and the loop asks it anew.
                if (fromDisk(at, into, offset, count)) return count;
                synchronized (keptLock) {
                    have.clear(block);
                }
            }
        }

        /**
         * Positional reads from the cache file; false when there is no file, it ends early or
         * reading throws.
         */
        public boolean fromDisk(long at, byte[] into, int offset, int size) {
            java.nio.channels.FileChannel reader = disk;
            if (reader == null) return false;
            try {
                ByteBuffer target = ByteBuffer.wrap(into, offset, size);
                while (target.hasRemaining()) {
                    if (reader.read(target, at + target.position() - offset) < 0) return false;
                }
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }

        /**
         * Runs on a keeper thread for each read: writes every whole block to the cache file as it
         * arrives, and the last partial block only when the read reached the file's end. It also
         * fails a read that hears nothing for STALL_NS.
         */
        public void keepAsItComes(Read read) {
            int kept = 0;
            while (true) {
                boolean stopping;
                int got;
                synchronized (read) {
                    try {
                        while (true) {
                            if (read.done ||
                                    read.got >= (kept + 1) * BLOCK || closed) break;
                            long idle = System.nanoTime() - read.heard;
                            if (idle >= STALL_NS) {
                                Host.log("view " + id + ": nothing for the read at " +
                                    read.offset + " in " + idle / 1000000000L + " s");
                                read.failed = true;
                                read.done = true;
                                read.notifyAll();
                                break;
                            }
                            // Waits until the next block may be whole, at most 1 s and at least 1
                            // ms, never past the stall deadline.
                            read.wait(Math.max(1, Math.min(1000, (STALL_NS - idle) / 1000000)));
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    got = read.got;
                    stopping = read.done || closed;
                }
                boolean whole = total >= 0 && read.offset + got >= total;
                // Example: 600 KiB in gives 2 whole blocks; when finished at the file's end the
                // partial third block is kept too.
                int blocks = stopping && whole ? (got + BLOCK - 1) / BLOCK : got / BLOCK;
                if (blocks > kept) {
                    keep(read, kept, blocks, got);
                    kept = blocks;
                }
                if (stopping) break;
            }
            // A stalled read still in waiting is cancelled unless the view is closed; then its
            // coming entries are removed, since its blocks are cached or must be asked again.
            synchronized (keptLock) {
                if (read.failed && waiting.remove(read.id) != null && !closed) stop(read);
                for (int i = 0; i < read.blocks; i++)
                    coming.remove(read.block + i, read);
            }
        }

        /**
         * Writes blocks from..to of a read to the cache file, opening the file named by process id
         * and view id the first time. Blocks are marked in have only after the write succeeds; any
         * write error turns caching off for this view.
         */
        public void keep(Read read, int from, int to, int got) {
            if (noDisk) return;
            try {
                // The channel is taken under the lock, as destroy() clears the field under it.
                java.nio.channels.FileChannel writer;
                synchronized (keptLock) {
                    if (closed) return;
                    if (disk == null) {
                        File dir = new File(cacheDir, "mbui-views");
                        if (!dir.isDirectory() && !dir.mkdirs())
                            throw new IOException("no " + dir);
                        diskFile = new File(dir, "view-" + android.os.Process.myPid() +
                            "-" + id);
                        disk = new RandomAccessFile(diskFile, "rw").getChannel();
                    }
                    writer = disk;
                }
                int offset = from * BLOCK;
                // Example: from 2, to 3, got 700 KiB writes 512 KiB..700 KiB, 188 KiB in all.
                int bytes = Math.min(to * BLOCK, got) - offset;
                java.nio.ByteBuffer out =
                    java.nio.ByteBuffer.wrap(read.data, offset, bytes);
                while (out.hasRemaining()) writer.write(out, read.offset + out.position());
            } catch (IOException e) {
                if (!closed) Host.log("view " + id +
                    ": its bytes not kept on the disk: " + e);
                noDisk = true;
                return;
            }
            synchronized (keptLock) {
                for (int i = from; i < to; i++) have.set(read.block + i);
            }
        }

        /**
         * Called with keptLock held. The pace stops using its read; when no pace uses it and it is
         * unfinished, it is marked done and gone, its waiters wake and it is cancelled.
         */
        public void leave(Pace pace) {
            Read read = pace.read;
            if (read == null) return;
            pace.read = null;
            if (--read.users > 0) return;
            boolean gone = false;
            synchronized (read) {
                if (!read.done && read.got < read.length) {
                    read.done = true;
                    read.gone = true;
                    read.notifyAll();
                    gone = true;
                }
            }
            if (gone) letGo(read);
        }

        /**
         * Releases a pace's prefetches and current read, as when a source closes.
         */
        public void done(Pace pace) {
            synchronized (keptLock) {
                dropAhead(pace);
                leave(pace);
            }
        }

        /**
         * After removal from waiting, late answers are ignored; coming entries are removed only
         * where they still point to this read.
         */
        public void letGo(Read read) {
            Host.log("view " + id + ": the read at " + read.offset + " let go of, " +
                read.got + " of its " + read.length + " bytes here");
            waiting.remove(read.id);
            for (int i = 0; i < read.blocks; i++) coming.remove(read.block + i, read);
            stop(read);
        }

        /**
         * Prefetches in use by a pace are left running but still dropped from this list.
         */
        public void dropAhead(Pace pace) {
            for (Read read : pace.ahead) {
                if (read.users > 0) continue;
                boolean gone = false;
                synchronized (read) {
                    if (!read.done && read.got < read.length) {
                        read.done = true;
                        read.gone = true;
                        read.notifyAll();
                        gone = true;
                    }
                }
                if (gone) letGo(read);
            }
            pace.ahead.clear();
        }

        /**
         * Parses the MP4 index through a ViewSource until the seek map appears, reopening at each
         * position the extractor asks for. Returns null when the data is not MP4 or parsing stops
         * without a seek map, an empty array without a video track, and otherwise the video
         * samples' timestamps in microseconds.
         */
        public long[] indexTimes(ViewSource source) throws IOException, ReflectiveOperationException {
            Mp4Extractor extractor = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 0);
            int[] video = {-1};
            boolean[] indexed = {false};
            extractor.init(new ExtractorOutput() {
                @Override
                public TrackOutput track(int index, int type) {
                    if (type == C.TRACK_TYPE_VIDEO && video[0] < 0) video[0] = index;
                    return new DiscardingTrackOutput();
                }

                @Override
                public void endTracks() {
                }

                @Override
                public void seekMap(SeekMap map) {
                    indexed[0] = true;
                }
            });
            // The uri only labels the DataSpec; ViewSource reads by position from this video.
            Uri uri = Uri.parse("mbview://" + id + "/index");
            PositionHolder holder = new PositionHolder();
            long at = 0;
            boolean sniffed = false;
            while (!indexed[0]) {
                long size = source.open(new DataSpec(uri, at, C.LENGTH_UNSET));
                try {
                    androidx.media3.extractor.DefaultExtractorInput input =
                        new androidx.media3.extractor.DefaultExtractorInput(
                            source, at, size == C.LENGTH_UNSET ? C.LENGTH_UNSET : at + size);
                    if (!sniffed) {
                        if (!extractor.sniff(input)) return null;
                        input.resetPeekPosition();
                        sniffed = true;
                    }
                    int result = Extractor.RESULT_CONTINUE;
                    while (result == Extractor.RESULT_CONTINUE && !indexed[0])
                        result = extractor.read(input, holder);
                    if (indexed[0]) break;
                    if (result != Extractor.RESULT_SEEK) return null;
                    at = holder.position;
                } finally {
                    source.close();
                }
            }
            int track = video[0];
            if (track < 0) return new long[0];
            // The extractor keeps its sample tables to itself.
            java.lang.reflect.Field held = Mp4Extractor.class.getDeclaredField("tracks");
            held.setAccessible(true);
            Object[] tracks = (Object[]) held.get(extractor);
            if (tracks.length <= track) return new long[0];
            java.lang.reflect.Field table = tracks[track].getClass().getField("sampleTable");
            table.setAccessible(true);
            return ((androidx.media3.extractor.mp4.TrackSampleTable) table.get(tracks[track])).timestampsUs;
        }

        /**
         * Starts the frame-time reading once per view.
         */
        public void readFrames() {
            if (framesAsked) return;
            framesAsked = true;
            new Thread(this::readFramesNow, "mbui-frames").start();
        }

        /**
         * Builds a comma-separated list of frame times in milliseconds, sorted, so timestamps 0
         * and 33366 µs give "0.0,33.366". frames is set even after a failure, to an empty string,
         * so text(id, 1) stops returning null.
         */
        void readFramesNow() {
            StringBuilder times = new StringBuilder();
            ViewSource source = new ViewSource(this);
            try {
                long[] stamps = indexTimes(source);
                if (stamps != null) {
                    long[] sorted = stamps.clone();
                    java.util.Arrays.sort(sorted);
                    for (int i = 0; i < sorted.length; i++) {
                        if (i > 0) times.append(',');
                        times.append(sorted[i] / 1000.0);
                    }
                }
                Host.log("view " + id + ": " + (stamps == null
                    ? "no index to read its frames from"
                    : (stamps.length + " frames read")));
            } catch (Exception e) {
                Host.log("view " + id + ": frames not read: " + e);
            } finally {
                // Releases the reads the index source held.
                done(source.pace);
            }
            frames = times.toString();
            Host.requestFrame();
        }

        /**
         * A video binds its player to the new Surface instead of redrawing.
         */
        @Override
        public void pictureAnew() {
            ExoPlayer target = player;
            if (target != null) target.setVideoSurface(picture.surface);
        }

        /**
         * Grabs the frame nearest the given time on a new thread, first with the platform
         * retriever and then by decoding it here.
         */
        public void grab(double milliseconds) {
            stillState = 1;
            still = new byte[0];
            new Thread(() -> grabNow(milliseconds), "mbui-grab").start();
        }

        private void grabNow(double milliseconds) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Media media = new Media();
            Bitmap bitmap = null;
            try {
                retriever.setDataSource(media);
                bitmap = retriever.getFrameAtTime((long) (1000.0 * milliseconds),
                    MediaMetadataRetriever.OPTION_CLOSEST);
                if (bitmap == null) Host.log("view " + id + ": no frame at " + milliseconds +
                    " ms from the system's retriever");
            } catch (Exception e) {
                Host.log("view " + id + ": no frame at " + milliseconds +
                    " ms from the system's retriever: " + e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {}
                media.close();
            }
            try {
                String how;
                // The decoder is tried only when the retriever gave nothing and the view is still
                // open.
                if (bitmap == null && !closed) {
                    bitmap = grabByCodec(milliseconds);
                    how = " via codec";
                } else {
                    how = "";
                }
                if (bitmap == null) throw new IOException("no frame at " + milliseconds + " ms");
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded);
                bitmap.recycle();
                still = encoded.toByteArray();
                stillState = 2;
                Host.log("view " + id + ": frame at " + milliseconds + " ms grabbed" + how +
                    " (" + still.length + " bytes)");
            } catch (Exception e) {
                Host.log("view " + id + ": frame not grabbed: " + e);
                stillState = -1;
            }
            // Reports the outcome to the outside: 1 for a still ready, -1 otherwise.
            Native.tell(6, id, stillState == 2 ? 1 : -1);
        }

        /**
         * Copies the frame now on screen, scaled so its longest edge is at most the given value:
         * with 1920 by 1080 and 480, scale 0.25 gives 480 by 270. It never enlarges, and it reads
         * the texture on the render thread.
         */
        public void grabShown(double milliseconds) {
            stillState = 1;
            still = new byte[0];
            Picture picture = this.picture;
            if (picture == null || framed <= 0 || nw <= 0 || nh <= 0) {
                grabbedShown(null, 0, 0);
                return;
            }
            double scale = Math.min(1.0, milliseconds / Math.max(nw, nh));
            int width = Math.max(1, (int) Math.round(nw * scale));
            int height = Math.max(1, (int) Math.round(nh * scale));
            MBView.toRender(() -> grabShownNow(picture, width, height));
        }

        /**
         * Runs on the render thread, where the picture's texture can be read.
         */
        private void grabShownNow(Picture picture, int width, int height) {
            Bitmap frame;
            try {
                frame = picture.read();
            } catch (RuntimeException e) {
                Host.log("view " + id + ": the frame shown not grabbed: " + e);
                frame = null;
            }
            grabbedShown(frame, width, height);
        }

        /**
         * Scaled and encoded as JPEG at quality 90 on a new thread.
         */
        private void saveShownStill(Bitmap frame, int width, int height) {
            Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, encoded);
            if (scaled != frame) scaled.recycle();
            frame.recycle();
            still = encoded.toByteArray();
            stillState = 2;
            Host.log("view " + id + ": the frame shown grabbed (" +
                still.length + " bytes)");
            Native.tell(6, id, 1);
        }

        private void grabbedShown(Bitmap frame, int width, int height) {
            if (frame == null) {
                stillState = -1;
                Native.tell(6, id, -1);
                return;
            }
            new Thread(() -> saveShownStill(frame, width, height), "mbui-grab").start();
        }

        /**
         * Decodes from the last sync frame before the time until a frame at or past it comes out,
         * returning that frame, or the last frame decoded when the stream ends first. Flexible YUV
         * output is asked for first and dropped if configuration fails.
         */
        public Bitmap grabByCodec(double milliseconds) throws IOException {
            Media media = new Media();
            android.media.MediaExtractor extractor = new android.media.MediaExtractor();
            android.media.MediaCodec codec = null;
            android.media.MediaFormat format = null;
            int rotation = 0;
            try {
                extractor.setDataSource(media);
                int track = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    format = extractor.getTrackFormat(i);
                    String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        track = i;
                        break;
                    }
                }
                if (track < 0) throw new IOException("no video track");
                extractor.selectTrack(track);
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                if (format.containsKey(android.media.MediaFormat.KEY_ROTATION))
                    rotation = format.getInteger(android.media.MediaFormat.KEY_ROTATION);
                codec = android.media.MediaCodec.createDecoderByType(mime);
                try {
                    android.media.MediaFormat buffer = new android.media.MediaFormat(format);
                    buffer.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT,
                        android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    codec.configure(buffer, null, null, 0);
                } catch (Exception e) {
                    codec.reset();
                    codec.configure(format, null, null, 0);
                }
                codec.start();
                // The target in microseconds, never negative.
                long target = Math.max(0, Math.round(milliseconds * 1000));
                extractor.seekTo(target, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                android.media.MediaCodec.BufferInfo info =
                    new android.media.MediaCodec.BufferInfo();
                android.media.MediaFormat frame = codec.getOutputFormat();
                Bitmap last = null;
                boolean fed = false;
                while (true) {
                    if (closed) {
                        if (last != null) last.recycle();
                        throw new java.io.InterruptedIOException("view " + id + " closed");
                    }
                    if (!fed) {
                        // Each dequeue waits up to 100 ms, so the loop checks closed at least that
                        // often.
                        int slot = codec.dequeueInputBuffer(100000);
                        if (slot >= 0) {
                            ByteBuffer input = codec.getInputBuffer(slot);
                            int read = input == null ? -1 :
                                extractor.readSampleData(input, 0);
                            if (read < 0) {
                                codec.queueInputBuffer(slot, 0, 0, 0,
                                    android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                fed = true;
                            } else {
                                codec.queueInputBuffer(slot, 0, read,
                                    extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    // Output can come before input is fed, so output is polled on every pass.
                    int slot = codec.dequeueOutputBuffer(info, 100000);
                    if (slot == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        frame = codec.getOutputFormat();
                        continue;
                    }
                    if (slot < 0) continue;
                    boolean end = (info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    Bitmap bitmap = null;
                    if (info.size > 0) {
                        android.media.Image image = codec.getOutputImage(slot);
                        bitmap = image == null ? null : bitmapOf(image, frame, rotation);
                        if (image != null) image.close();
                    }
                    codec.releaseOutputBuffer(slot, false);
                    // Only frames at or after the target are returned; earlier ones are kept as a
                    // fallback and the previous one is recycled.
                    if (bitmap != null && info.presentationTimeUs >= target) {
                        if (last != null) last.recycle();
                        return bitmap;
                    }
                    if (bitmap != null) {
                        if (last != null) last.recycle();
                        last = bitmap;
                    }
                    if (end) return last;
                }
            } finally {
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Exception ignored) {}
                    codec.release();
                }
                extractor.release();
                media.close();
            }
        }

        /**
         * Converts a 4:2:0 YUV image to an ARGB bitmap using each plane's row and pixel strides,
         * with fixed-point coefficients scaled by 1024. BT.709 is used when the format says so,
         * otherwise BT.601, and limited range unless the format marks full range; the result is
         * rotated by the track's rotation.
         */
        public static Bitmap bitmapOf(android.media.Image image, android.media.MediaFormat format,
                                      int rotation) {
            android.graphics.Rect crop = image.getCropRect();
            int width = crop.width(), height = crop.height();
            if (width <= 0 || height <= 0) return null;
            Image.Plane[] planes = image.getPlanes();
            if (planes.length < 3) return null;
            ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(),
                vb = planes[2].getBuffer();
            int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
            int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
            int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
            boolean bt709 = format != null
                && format.containsKey(android.media.MediaFormat.KEY_COLOR_STANDARD)
                && format.getInteger(android.media.MediaFormat.KEY_COLOR_STANDARD)
                == android.media.MediaFormat.COLOR_STANDARD_BT709;
            boolean full = format != null
                && format.containsKey(android.media.MediaFormat.KEY_COLOR_RANGE)
                && format.getInteger(android.media.MediaFormat.KEY_COLOR_RANGE)
                == android.media.MediaFormat.COLOR_RANGE_FULL;
            double kr = bt709 ? 0.2126 : 0.299, kb = bt709 ? 0.0722 : 0.114,
                kg = 1 - kr - kb, yScale = full ? 1 : 255.0 / 219,
                cScale = full ? 1 : 255.0 / 224;
            int yOff = full ? 0 : 16;
            int rY = (int) Math.round(yScale * 1024), rCr = (int) Math.round(2 * (1 - kr) * cScale * 1024),
                gCb = (int) Math.round(2 * (1 - kb) * kb / kg * cScale * 1024),
                gCr = (int) Math.round(2 * (1 - kr) * kr / kg * cScale * 1024),
                bCb = (int) Math.round(2 * (1 - kb) * cScale * 1024);
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                int sy = crop.top + row;
                for (int col = 0; col < width; col++) {
                    int sx = crop.left + col;
                    int y = yb.get(sy * yRow + sx * yPix) & 0xff;
                    // One chroma sample serves each 2 by 2 block of luma pixels.
                    int u = (ub.get((sy / 2) * uRow + (sx / 2) * uPix) & 0xff) - 128;
                    int v = (vb.get((sy / 2) * vRow + (sx / 2) * vPix) & 0xff) - 128;
                    // Example, limited range: y 126 with neutral chroma gives 1192 * 110 >> 10 =
                    // 128 for red, green and blue.
                    int r = (rY * (y - yOff) + rCr * v) >> 10;
                    int g = (rY * (y - yOff) - gCb * u - gCr * v) >> 10;
                    int b = (rY * (y - yOff) + bCb * u) >> 10;
                    pixels[row * width + col] = 0xff000000
                        | (Math.min(Math.max(r, 0), 255) << 16)
                        | (Math.min(Math.max(g, 0), 255) << 8)
                        | Math.min(Math.max(b, 0), 255);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // A rotation of 0, 360 or other multiple of 360 keeps the bitmap as decoded.
            if (rotation % 360 == 0) return bitmap;
            android.graphics.Matrix turn = new android.graphics.Matrix();
            turn.postRotate(rotation);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, true);
            if (turned != bitmap) bitmap.recycle();
            return turned;
        }

        /**
         * Builds the player on the main thread: it renders into picture.surface, reads its bytes
         * through a ViewSource marked as the player's, and reports progress through the listener
         * into the fields info returns.
         */
        @Override
        public void make(Context context) {
            cacheDir = context.getCacheDir();
            // The first video of the process empties the cache directory left by earlier
            // processes.
            if (!swept) {
                swept = true;
                File dir = new File(cacheDir, "mbui-views");
                File[] old = dir.listFiles();
                if (old != null) for (File file : old) file.delete();
            }
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context);
            renderers.setEnableDecoderFallback(true);
            player = new ExoPlayer.Builder(context, renderers).build();
            player.setSeekParameters(SeekParameters.EXACT);
            player.setVideoSurface(picture.surface);
            // The listener is called per rendered frame off the main thread; at most one sample is
            // queued at a time.
            player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format,
                                                  mediaFormat) -> {
                if (sampleAsked.compareAndSet(false, true)) Host.main.post(sample);
            });
            player.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // framed is also read by grabShown, which refuses before the first frame.
                    if (framed == 0) Host.log("view " + id + ": first frame shown");
                    framed = 1;
                    tell(1);
                    stood();
                }

                @Override
                public void onVideoSizeChanged(VideoSize size) {
                    if (size.width <= 0 || size.height <= 0) return;
                    // The natural width includes the pixel aspect ratio: 1440 by 1080 with ratio
                    // 1.333 reports about 1920 wide, while the buffer keeps 1440.
                    nw = size.width * size.pixelWidthHeightRatio;
                    nh = size.height;
                    picture.w = size.width;
                    picture.h = size.height;
                    stood();
                }

                @Override
                public void onPlaybackStateChanged(int newState) {
                    if (newState == Player.STATE_READY && state == 0) {
                        state = 1;
                        long span = player.getDuration();
                        if (span != C.TIME_UNSET) duration = span;
                        Host.log("view " + id + ": ready, " + (long) duration + " ms");
                    }
                    // Without a video track no first frame is rendered, so readiness is reported
                    // here instead.
                    if (newState == Player.STATE_READY && !player.getCurrentTracks()
                        .containsType(C.TRACK_TYPE_VIDEO)) tell(1);
                    exoBuffering = newState == Player.STATE_BUFFERING;
                    // Logs how long and how many bytes a stall after readiness took; waitSince is
                    // -1 while not waiting.
                    if (newState == Player.STATE_BUFFERING && state == 1 && waitSince < 0) {
                        waitSince = android.os.SystemClock.elapsedRealtime();
                        waitBytes = bytes;
                        Host.log("view " + id + ": waiting at " + player.getCurrentPosition() + " ms");
                    } else if (newState != Player.STATE_BUFFERING && waitSince >= 0) {
                        Host.log("view " + id + ": waited " +
                            (android.os.SystemClock.elapsedRealtime() - waitSince) + " ms, " +
                            (long) (bytes - waitBytes) + " bytes through the app meanwhile");
                        waitSince = -1;
                    }
                    ended = newState == Player.STATE_ENDED ? 1 : 0;
                    if (newState == Player.STATE_ENDED) playing = 0;
                    stood();
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    playing = isPlaying ? 1 : 0;
                    if (isPlaying) {
                        Host.main.removeCallbacks(tick);
                        Host.main.post(tick);
                    }
                    stood();
                }

                @Override
                public void onPlayWhenReadyChanged(boolean willPlay, int reason) {
                    playWhenReady = willPlay;
                    stood();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // States: -2 for an unsupported container or format, -3 for a malformed
                    // container, -1 for any other error.
                    state = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ? -2 :
                        error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ? -3 : -1;
                    playing = 0;
                    Host.log("view " + id + ": cannot play: " +
                        PlaybackException.getErrorCodeName(error.errorCode) + " " +
                        error.getMessage());
                    tell(-1);
                    stood();
                }
            });
            DataSource.Factory source = () -> new ViewSource(this, true);
            ProgressiveMediaSource media = new ProgressiveMediaSource.Factory(
                source, new DefaultExtractorsFactory()).createMediaSource(
                MediaItem.fromUri("mbview://" + id + "/file"));
            player.setMediaSource(media);
            player.prepare();
            Host.main.post(tick);
        }

        /**
         * Commands: 1 play (rewinding when ended), 2 pause, 3 exact seek, 11 seek to the nearest
         * sync frame, 21 and 22 grabs, 20 frame times, 4 speed, 9 scrubbing mode, 10 volume
         * clamped to 0..1.
         */
        @Override
        public void control(int cmd, double value) {
            ExoPlayer target = player;
            if (target == null) return;
            if (cmd == 1) {
                if (target.getPlaybackState() == Player.STATE_ENDED) target.seekTo(0);
                target.setPlayWhenReady(true);
            } else if (cmd == 2) {
                target.setPlayWhenReady(false);
            } else if (cmd == 3) {
                target.setSeekParameters(SeekParameters.EXACT);
                target.seekTo((long) Math.floor(value));
                // position is set to the target at once, so info reports it before the player
                // catches up.
                position = value;
                stood();
            } else if (cmd == 11) {
                target.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                target.seekTo((long) Math.floor(value));
                position = value;
                stood();
            } else if (cmd == 21) {
                grab(value);
            } else if (cmd == 22) {
                grabShown(value);
            } else if (cmd == 20) {
                readFrames();
            } else if (cmd == 4) {
                target.setPlaybackParameters(new androidx.media3.common.PlaybackParameters(
                    (float) value));
            } else if (cmd == 9) {
                target.setScrubbingModeEnabled(value > 0);
            } else if (cmd == 10) {
                target.setVolume((float) Math.max(0, Math.min(1, value)));
            }
        }

        /**
         * Wakes every thread blocked on a read so it sees closed, releases the player, then closes
         * and deletes the cache file under keptLock so keep() cannot take the channel after this.
         */
        @Override
        public void destroy() {
            Host.main.removeCallbacks(tick);
            for (Read left : waiting.values()) synchronized (left) {
                left.notifyAll();
            }
            if (player != null) player.release();
            player = null;
            synchronized (keptLock) {
                try {
                    if (disk != null) disk.close();
                } catch (IOException ignored) {}
                disk = null;
                if (diskFile != null) diskFile.delete();
            }
        }
    }

    /**
     * total is the file length when at least 0 and -2 on failure; more is false on the last piece.
     */
    public interface Answers {
        void answer(byte[] bytes, double total, boolean more);
    }

    /**
     * Returns a cancel hook for the read, or null, in which case the read goes to the app instead.
     */
    public interface Direct {
        Runnable read(String url, long at, int size, Answers answers);
    }

    /**
     * A media DataSource over Video.bytesAt with its own Pace, so each consumer tracks its own
     * position and run.
     */
    public static final class ViewSource extends androidx.media3.datasource.BaseDataSource {
        final Video v;
        final Video.Pace pace = new Video.Pace();
        final byte[] probe = new byte[1];
        Uri uri;
        long position, remaining;
        boolean opened;

        public ViewSource(Video v) {
            this(v, false);
        }

        public ViewSource(Video v, boolean player) {
            super(true);
            this.v = v;
            pace.player = player;
        }

        /**
         * Learns the file length before answering: when it is unknown, a one-byte probe at the
         * position is read, and an end at that point sets the total there. Example: opened at 5000
         * on a file that ends at 5000 gives a total of 5000 and 0 bytes remaining.
         */
        @Override
        public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            position = spec.position;
            transferInitializing(spec);
            // A one-byte read learns the total length while it is still unknown.
            if (v.total < 0 && v.bytesAt(position, probe, 0, 1, pace) < 0 && v.total < 0)
                v.total = position;
            v.awaitTotal(pace);
            // Opening past a known end is an error; opening exactly at the end gives 0 remaining.
            if (position > v.total) throw new IOException("the file is " + v.total +
                " bytes, opened at " + position);
            remaining = spec.length == C.LENGTH_UNSET ? v.total - position :
                Math.min(spec.length, v.total - position);
            opened = true;
            transferStarted(spec);
            return remaining;
        }

        /**
         * Reads at most the bytes left in the opened range; bytesAt returning -1 is reported as
         * the end of input.
         */
        @Override
        public int read(byte[] into, int offset, int size) throws java.io.InterruptedIOException {
            if (size == 0) return 0;
            if (remaining <= 0) return C.RESULT_END_OF_INPUT;
            int give = (int) Math.min(size, remaining);
            int got = v.bytesAt(position, into, offset, give, pace);
            if (got < 0) return C.RESULT_END_OF_INPUT;
            position += got;
            remaining -= got;
            bytesTransferred(got);
            return got;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public java.util.Map<String, java.util.List<String>> getResponseHeaders() {
            return java.util.Collections.emptyMap();
        }

        /**
         * Ends the transfer only; the pace keeps its current read for a later open of this source.
         */
        @Override
        public void close() {
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /**
     * Frame handoff between a producer drawing into surface (player or clip canvas) and the GL
     * thread, which attaches st, latches frames and copies them into a plain texture it owns.
     */
    public static final class Picture {
        final int id;
        /**
         * Size of the buffers drawn into, set by the video size listener or the clip's draw.
         */
        volatile int w, h;
        volatile SurfaceTexture st;
        volatile Surface surface;
        /**
         * The SurfaceTexture attached to the GL context through the external texture ext.
         */
        private SurfaceTexture attached;
        private int ext;
        /**
         * tex is the plain texture copy, of texW by texH; latched counts frames consumed by
         * updateTexImage.
         */
        private int tex, texW, texH, latched;
        private long stamp;
        /**
         * Frames announced by the listener for the current SurfaceTexture; latch consumes up to
         * this count.
         */
        final AtomicInteger arrived = new AtomicInteger();
        private volatile boolean dropped;
        /**
         * VIEWDRAWN is logged once a frame stamped at or after this time is latched; MAX_VALUE
         * means off, MIN_VALUE means any frame.
         */
        volatile long sayAfter = Long.MAX_VALUE;
        volatile int sayPart;

        /**
         * When a clip frame was posted and which part of the content it held.
         */
        public static final class Sent {
            final long at;
            final float[] part;

            public Sent(long at, float[] part) {
                this.at = at;
                this.part = part;
            }
        }

        private final java.util.ArrayDeque<Sent> sent = new java.util.ArrayDeque<>();
        private float[] latchedPart = WHOLE;

        public Picture(int id) {
            this.id = id;
        }

        /**
         * Records a posted clip frame; only the newest 16 are kept.
         */
        public void drawn(long nanos, float[] part) {
            synchronized (sent) {
                sent.addLast(new Sent(nanos, part));
                while (sent.size() > 16) sent.removeFirst();
            }
        }

        /**
         * Consumes records posted no later than the latched frame's timestamp; the newest consumed
         * part applies and stays until a later one is consumed.
         */
        private float[] partAt(long nanos) {
            synchronized (sent) {
                while (!sent.isEmpty() && sent.peekFirst().at <= nanos)
                    latchedPart = sent.removeFirst().part;
            }
            return latchedPart;
        }

        /**
         * Forgets GL state without GL calls, as the context is gone; native code is told the
         * texture is gone first.
         */
        public void contextLost() {
            if (tex != 0) texture(id, 0);
            tex = 0;
            texW = texH = 0;
            attached = null;
            ext = 0;
        }

        /**
         * Runs on the GL thread when the attached SurfaceTexture is retired.
         */
        public void detached() {
            if (ext != 0) GLES20.glDeleteTextures(1, new int[]{ext}, 0);
            ext = 0;
            attached = null;
        }

        /**
         * Runs on the GL thread for each frame. A new SurfaceTexture is attached unless the
         * picture was dropped; every arrived frame is consumed with updateTexImage, and the newest
         * is copied into tex, resized when the buffer size changed, then handed to native code
         * with its part.
         */
        public void latch() {
            SurfaceTexture current = st;
            int frames = arrived.get();
            int width = w, height = h;
            if (current != null && current != attached && !dropped) {
                if (ext == 0) ext = Streams.external();
                try {
                    current.attachToGLContext(ext);
                    attached = current;
                } catch (RuntimeException e) {
                    Host.log("view " + id + ": attachToGLContext: " + e);
                    return;
                }
            }
            drawn:
            if (current != null && current == attached && frames > latched &&
                width > 0 && height > 0) {
                try {
                    while (latched < frames) {
                        current.updateTexImage();
                        latched++;
                    }
                } catch (RuntimeException e) {
                    Host.log("view " + id + ": updateTexImage: " + e);
                    // After a failed update the arrived frames are counted as consumed, so the
                    // failure is not retried on every call.
                    latched = frames;
                    break drawn;
                }
                stamp = current.getTimestamp();
                if (tex == 0 || texW != width || texH != height) {
                    tex = Streams.plain(tex, width, height);
                    texW = width;
                    texH = height;
                }
                Streams.blitFrame(current, ext, tex, width, height);
                texture(id, tex);
                float[] part = partAt(stamp);
                part(id, part[0], part[1]);
            }
            long after = sayAfter;
            // The log is armed only once a texture exists and the latched frame is recent enough.
            if (after != Long.MAX_VALUE && tex != 0 && stamp >= after) {
                sayAfter = Long.MAX_VALUE;
                int part = sayPart;
                String message = "VIEWDRAWN " + (part > 0 ? part + " part " : "") + id;
                // Logged two frames after the post.
                Host.main.post(() -> Choreographer.getInstance().postFrameCallback(
                    frameNanos -> Choreographer.getInstance().postFrameCallback(
                        laterNanos -> Host.log(message))));
            }
        }

        /**
         * Creates a detached SurfaceTexture that latch() attaches on the GL thread. The listener
         * runs on the main thread and counts frames only while this texture is current, so frames
         * from a replaced one are ignored.
         */
        public void make() {
            SurfaceTexture current = new SurfaceTexture(false);
            arrived.set(0);
            latched = 0;
            current.setOnFrameAvailableListener(frameTexture ->
                {
                    if (st == current) {
                        arrived.incrementAndGet();
                        MBView view = Host.view;
                        if (view != null) view.pictureFrame();
                    }
                },
                Host.main);
            st = current;
            surface = new Surface(current);
        }

        /**
         * Stops further attaches now and releases the texture later through MBView.toRetire.
         */
        public void drop() {
            dropped = true;
            MBView.toRetire(this::releaseTexture);
        }

        /**
         * Clears native code's texture and resets its part to the whole picture before deleting
         * the GL texture.
         */
        private void releaseTexture() {
            texture(id, 0);
            part(id, 0, 1);
            if (tex != 0) GLES20.glDeleteTextures(1, new int[]{tex}, 0);
            tex = 0;
        }

        /**
         * The SurfaceTexture is not released here; latch releases it on the GL thread, deleting
         * the external texture first if it is still attached.
         */
        public void letGo() {
            Surface goneSurface = surface;
            SurfaceTexture gone = st;
            st = null;
            surface = null;
            if (goneSurface != null) goneSurface.release();
            if (gone != null) doneWith.add(new Object[]{gone, this});
            Host.requestFrame();
        }

        /**
         * Reads tex back through a temporary framebuffer as RGBA bytes into a bitmap; returns null
         * when there is no texture yet. Must run on the GL thread.
         */
        public Bitmap read() {
            if (tex == 0 || texW <= 0 || texH <= 0) return null;
            int[] framebuffer = new int[1];
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex, 0);
            ByteBuffer pixels = ByteBuffer.allocateDirect(texW * texH * 4)
                .order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, texW, texH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            Bitmap bitmap = Bitmap.createBitmap(texW, texH, Bitmap.Config.ARGB_8888);
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
            return bitmap;
        }
    }

    /**
     * Response stream for one forwarded site request: chunks from siteChunk come off the request's
     * queue, and END or an IOException ends it.
     */
    public static final class Body extends InputStream {
        final Site site;
        final Site.Req q;
        byte[] cur;
        int at;
        boolean ended;
        boolean events;
        boolean told;
        byte lastByte;
        boolean gave;

        public Body(Site site, Site.Req q) {
            this.site = site;
            this.q = q;
        }

        /**
         * Blocks until a chunk, END or an error arrives; each chunk taken lowers the request's
         * backlog count.
         */
        private boolean next() throws java.io.IOException {
            while (cur == null || at >= cur.length) {
                if (ended) return false;
                Object part;
                try {
                    part = q.body.take();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
                if (part == Site.END) {
                    ended = true;
                    return false;
                }
                if (part instanceof java.io.IOException) {
                    ended = true;
                    throw (java.io.IOException) part;
                }
                cur = (byte[]) part;
                at = 0;
                q.waiting.addAndGet(-cur.length);
            }
            return true;
        }

        @Override
        public int read() throws java.io.IOException {
            if (!next()) return -1;
            return cur[at++] & 0xff;
        }

        /**
         * For an event stream, when the last byte given was a newline and nothing is queued, the
         * read returns a comment line instead of blocking: with count 5 it is ":   \n", with 1
         * only "\n". Event parsers ignore such lines. gave is reset, so the following read blocks
         * until real data comes.
         */
        @Override
        public int read(byte[] into, int from, int count) throws java.io.IOException {
            if (count == 0) return 0;
            if (events && gave && lastByte == '\n' &&
                (cur == null || at >= cur.length) && q.body.isEmpty() && !ended) {
                gave = false;
                if (count == 1) {
                    into[from] = '\n';
                    return 1;
                }
                into[from] = ':';
                java.util.Arrays.fill(into, from + 1, from + count - 1, (byte) ' ');
                into[from + count - 1] = '\n';
                return count;
            }
            // Copies from the current chunk only, so one read never spans two chunks.
            if (!next()) return -1;
            int n = Math.min(count, cur.length - at);
            System.arraycopy(cur, at, into, from, n);
            at += n;
            gave = true;
            lastByte = into[from + n - 1];
            return n;
        }

        @Override
        public int available() {
            return cur == null ? 0 : cur.length - at;
        }

        /**
         * Closing before the end tells the app the request is gone, at most once, and stops
         * tracking it.
         */
        @Override
        public void close() {
            if (!ended && !told) {
                told = true;
                site.reqs.remove(q.id);
                site.say("{\"gone\":" + q.id + "}");
            }
            ended = true;
        }
    }

    /**
     * A WebView showing an HTML string served from a made-up host; a page taller than partMost is
     * shown one part at a time by scrolling the WebView to the part.
     */
    public static final class Page extends NView {
        static volatile String PAGE_HOST = "page.mbui.invalid";
        /**
         * $ is replaced by a position in CSS pixels.
         */
        static final String SCROLL_TOP =
            "try{scrollTo({top:$,behavior:'instant'})}catch(e){scrollTo(0,$)}";
        final byte[] page;
        /**
         * Top of the shown part in pixels, or -1 while the whole page fits.
         */
        int partTop = -1;

        public Page(int id, String html) {
            super(id, PAGE);
            page = html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }

        /**
         * Tallest part: three times the host view's height, but no more than the GL texture limit
         * (2048 while unknown). Example: height 800 and limit 4096 give 2400.
         */
        public static int partMost() {
            int most = textureMost > 0 ? textureMost : 2048;
            int height = Host.view != null ? Host.view.getHeight() : 0;
            return height > 0 ? Math.min(height * 3, most) : most;
        }

        @Override
        public void control(int cmd, double value) {
            if (cmd == 21) grabPage();
        }

        @Override
        public void destroy() {
            if (web != null) {
                clip.removeView(web);
                web.destroy();
            }
            web = null;
        }

        /**
         * For pages taller than partMost, keeps the previous part while the visible rows stay a
         * quarter of the slack inside it, and otherwise centres the part on them. Example: height
         * 6000, part 2400, visible 1000..1800 gives margin 400 and part 0 stays; at 1300..2100
         * only 300 remain below, so the part moves to 500.
         */
        @Override
        public void partOf(float[] next, float[] held, boolean shown) {
            float height = next[3], most = partMost();
            if (height <= most) {
                super.partOf(next, held, shown);
                return;
            }
            // The previous top counts only if the previous placement was also a part of this
            // height.
            float want = held != null && Math.abs(held[10] - most) < 0.5f
                ? Math.min(held[9], height - most) : -1;
            float viewTop = Math.max(0, next[5] - next[1]);
            float viewBottom = Math.min(height, next[7] - next[1]);
            if (shown && viewBottom > viewTop) {
                float margin = (most - (viewBottom - viewTop)) / 4;
                if (want < 0 || want > 0 && viewTop - want < margin ||
                    want + most < height && want + most - viewBottom < margin)
                    want = Math.max(0, Math.min(height - most,
                        Math.round((viewTop + viewBottom - most) / 2)));
            } else if (want < 0) {
                want = 0;
            }
            next[9] = Math.round(want);
            next[10] = most;
        }

        /**
         * False while the WebView's scroll has not yet reached the part, so VIEWDRAWN is not armed
         * on a stale picture.
         */
        @Override
        public boolean partDrawn() {
            return partTop < 0 || web == null || atPart(web.getScrollY());
        }

        private boolean atPart(int scrolled) {
            return Math.abs(scrolled - partTop) <= 1;
        }

        /**
         * Reports where the WebView actually is, as fractions of the content height: scrolled 500
         * with a frame of 2400 out of 6000 gives 0.0833 and 0.4. A scroll off the part is
         * corrected on a later post.
         */
        @Override
        public float[] drawnPart(int height) {
            float contentHeight = at[3];
            View page = web;
            if (partTop < 0 || page == null || contentHeight <= 0)
                return WHOLE;
            int scrolled = page.getScrollY();
            if (!atPart(scrolled))
                page.post(this::scrollToPart);
            if (drawLog()) Host.log("VIEWPIC " + id + " scrolled " + scrolled +
                " part " + partTop + " tall " + height +
                " of " + contentHeight + " page " +
                Math.round(web.getContentHeight() * Host.view.density));
            return new float[]{scrolled / contentHeight, height / contentHeight};
        }

        /**
         * Scrolls by script, converting pixels to CSS pixels by the density.
         */
        public void scrollToPart() {
            if (web == null || partTop < 0 || atPart(web.getScrollY())) return;
            script(SCROLL_TOP.replace("$",
                Float.toString(partTop / Host.view.density)));
        }

        /**
         * Part mode is on when the part is shorter than the box. Scroll bars are hidden in part
         * mode, leaving it scrolls back to the top, and a new part logs VIEWDRAWN again.
         */
        @Override
        public void moved() {
            if (web == null) return;
            boolean now = at[10] < at[3] - 0.5f;
            boolean was = partTop >= 0;
            int wanted = now ? Math.round(at[9]) : -1;
            boolean changed = wanted != partTop;
            partTop = wanted;
            if (now != was) {
                web.setVerticalScrollBarEnabled(!now);
                if (!now) script(SCROLL_TOP.replace("$", "0"));
            }
            scrollToPart();
            if (changed && now) drawnAgain();
        }

        /**
         * Builds a WebView with scripts on, file and content access off and DOM storage off, and
         * loads the page from its own host; other requests on that host get 404 and every link
         * navigation is refused.
         */
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void make(Context context) {
            web = new WebView(context);
            web.setBackgroundColor(Color.WHITE);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setOffscreenPreRaster(true);
            bridge(web);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    pageStarted();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    pageLoaded();
                    if (state == 0) {
                        state = 1;
                        framed = 1;
                        Host.log("view " + id + ": page loaded (" + bytes + " bytes of HTML)");
                    }
                    stood();
                    pageReady(view);
                    Host.requestFrame();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    if (request.isForMainFrame()) {
                        state = -1;
                        Host.log("view " + id + ": the page failed: " + error.getDescription());
                        tell(-1);
                        Host.requestFrame();
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                  WebResourceRequest request) {
                    if (!PAGE_HOST.equals(request.getUrl().getHost())) return null;
                    // Only the main document is served; any other request on the page host is
                    // answered 404.
                    if (!request.isForMainFrame()) return Site.text(404, "");
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK",
                        new LinkedHashMap<>(),
                        new ByteArrayInputStream(page));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest request) {
                    // Returning true keeps the WebView on the page for every navigation.
                    return true;
                }
            });
            // The HTML size is reported through info as the page's bytes.
            bytes = page.length;
            clip.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web.loadUrl("https://" + PAGE_HOST + "/");
        }
    }

    /**
     * A WebView whose requests to HOST are forwarded to the app as JSON messages and answered
     * through head, chunk and end; cookies live in the WebView cookie store.
     */
    public static final class Site extends NView {
        static volatile String HOST = "preview.mbui.invalid";
        /**
         * Marker queued after the last chunk of a response body.
         */
        static final Object END = new Object();
        /**
         * Splits comma-joined Set-Cookie values only where a comma is followed by a name and '=',
         * so "a=1; Path=/, b=2" gives two cookies while a comma inside an attribute value not
         * followed by such a name stays put.
         */
        static final java.util.regex.Pattern COOKIES_JOINED =
            java.util.regex.Pattern.compile(",\\s*(?=[!#$%&'*+.^_`|~0-9A-Za-z-]+=)");

        /**
         * One forwarded request. Its body queue holds byte arrays, then END or an IOException;
         * waiting counts bytes queued but not yet read, and over marks a body cut off for
         * exceeding the backlog. headed and failed change under the request's monitor.
         */
        public static final class Req {
            final int id;
            String url, error;
            int status;
            final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            final LinkedBlockingQueue<Object> body = new LinkedBlockingQueue<>();
            final java.util.concurrent.atomic.AtomicLong waiting =
                new java.util.concurrent.atomic.AtomicLong();
            volatile boolean over;
            boolean headed, failed;

            public Req(int id) {
                this.id = id;
            }
        }

        volatile boolean back, forward;
        final ConcurrentHashMap<Integer, Req> reqs = new ConcurrentHashMap<>();
        /**
         * headWaitMs is how long until the app is told a request is late; backlog is the most body
         * bytes queued per request (32 MiB).
         */
        volatile long headWaitMs = 60000, backlog = 32L * 1024 * 1024;
        final AtomicInteger nextReq = new AtomicInteger();
        final String start;
        volatile String path, title = "";
        volatile boolean loading = true;
        /**
         * WebView zoom set by control 8; moved() lays the WebView out at the box size divided by
         * it.
         */
        float scale = 1;

        public Site(int id, String start) {
            super(id, SITE);
            this.start = start.isEmpty() ? "/" : start;
            path = this.start;
        }

        /**
         * Builds a WebView with scripts, DOM storage and cookies on; it starts at size 0 and
         * moved() sizes it once placed.
         */
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void make(Context context) {
            web = new WebView(context);
            web.setBackgroundColor(Color.WHITE);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setOffscreenPreRaster(true);
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            bridge(web);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    pageStarted();
                    moved(view, true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    pageLoaded();
                    if (state == 0) {
                        state = 1;
                        framed = 1;
                        Host.log("view " + id + ": site page loaded (" + path + ")");
                    }
                    stood();
                    pageReady(view);
                    moved(view, false);
                }

                // History changes update path, back and forward without changing loading.
                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean reloaded) {
                    moved(view, null);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // Only a main-frame failure before the first load fails the view; later errors
                    // are left to the page.
                    if (request.isForMainFrame() && state == 0) {
                        Host.log("view " + id + ": the site's page failed: " + error.getDescription());
                        tell(-1);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                  WebResourceRequest request) {
                    if (!HOST.equals(request.getUrl().getHost())) return null;
                    return answer(request);
                }

                // Own-host http and https links and subframe and about: navigations stay in the
                // WebView. Other main-frame navigations are refused; for those not using data,
                // blob or javascript the app gets {"leave": url}.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (HOST.equals(uri.getHost()) &&
                        ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())))
                        return false;
                    if (!request.isForMainFrame()) return false;
                    if ("about".equals(uri.getScheme())) return false;
                    String scheme = uri.getScheme();
                    if (!"data".equals(scheme) && !"blob".equals(scheme) &&
                        !"javascript".equals(scheme)) {
                        try {
                            say(new org.json.JSONObject().put("leave", uri.toString()).toString());
                        } catch (org.json.JSONException ignored) {
                        }
                    }
                    return true;
                }
            });
            clip.addView(web, new FrameLayout.LayoutParams(0, 0));
            web.loadUrl("https://" + HOST + start);
        }

        public static String pathOf(Uri uri) {
            String path = uri.getEncodedPath();
            String query = uri.getEncodedQuery();
            return (path == null || path.isEmpty() ? "/" : path) +
                (query == null ? "" : "?" + query);
        }

        public static String reason(int status) {
            if (status >= 200 && status < 300) return "OK";
            if (status == 404) return "Not Found";
            return status >= 500 ? "Error" : "Status";
        }

        public static WebResourceResponse text(int status, String whyNot) {
            return new WebResourceResponse("text/plain", "utf-8", status, reason(status),
                new LinkedHashMap<>(), new ByteArrayInputStream(
                    (whyNot == null ? "" : whyNot).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }

        /**
         * Runs on a WebView worker thread and blocks it until the app's head arrives, the request
         * fails or the view closes; past headWaitMs the app is told once that the request is late
         * and waiting goes on. It then returns a response streaming the body.
         */
        public WebResourceResponse answer(WebResourceRequest request) {
            Req req = new Req(nextReq.incrementAndGet());
            req.url = "https://" + HOST + pathOf(request.getUrl());
            reqs.put(req.id, req);
            boolean page = request.isForMainFrame();
            org.json.JSONArray headers = new org.json.JSONArray();
            boolean cookies = false;
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                // A request counts as a page when it is for the main frame or accepts HTML.
                if (header.getKey().equalsIgnoreCase("accept") &&
                    header.getValue().startsWith("text/html")) page = true;
                if (header.getKey().equalsIgnoreCase("cookie")) cookies = true;
                headers.put(new org.json.JSONArray().put(header.getKey()).put(header.getValue()));
            }
            // When the WebView sent no Cookie header, one is added from the cookie store for this
            // url.
            if (!cookies) {
                String jar = android.webkit.CookieManager.getInstance().getCookie(req.url);
                if (jar != null && !jar.isEmpty())
                    headers.put(new org.json.JSONArray().put("Cookie").put(jar));
            }
            try {
                String got = new org.json.JSONObject().put("req", req.id)
                    .put("method", request.getMethod()).put("path", pathOf(request.getUrl()))
                    .put("headers", headers).put("page", page).toString();
                askApp(() -> said.add(got));
            } catch (org.json.JSONException e) {
                reqs.remove(req.id);
                return text(500, e.toString());
            }
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(headWaitMs);
            synchronized (req) {
                boolean late = false;
                while (!req.headed && !req.failed && !closed) {
                    long remaining = end - System.nanoTime();
                    if (remaining <= 0 && !late) {
                        late = true;
                        say("{\"late\":" + req.id + "}");
                    }
                    try {
                        req.wait(late ? 250 : Math.min(250, remaining / 1000000 + 1));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Without a head the answer is 502; the app is told the request is gone unless it
            // ended the request itself.
            if (!req.headed) {
                reqs.remove(req.id);
                if (!req.failed) say("{\"gone\":" + req.id + "}");
                return text(502, req.failed ? req.error : "closed");
            }
            String contentType = null;
            String charset = null;
            for (Map.Entry<String, String> header : req.headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase("content-type"))
                    contentType = header.getValue();
            }
            if (contentType == null) contentType = "application/octet-stream";
            // Example: "text/html; charset=\"utf-8\"" gives type text/html and charset utf-8.
            String mime = contentType.split(";")[0].trim();
            java.util.regex.Matcher found = java.util.regex.Pattern
                .compile("charset=([^;]+)").matcher(contentType);
            if (found.find()) charset = found.group(1).trim().replace("\"", "");
            int status = req.status;
            // WebResourceResponse rejects 3xx and codes outside 100..599, so those and 1xx are
            // answered as 200.
            if (status < 200 || status > 599 || status >= 300 && status <= 399) status = 200;
            boolean compressed = false;
            for (Map.Entry<String, String> header : req.headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase("content-encoding") &&
                    !header.getValue().equalsIgnoreCase("identity")) compressed = true;
            }
            Body body = new Body(this, req);
            // The event-stream keep-alive in Body is used only for uncompressed streams.
            body.events = mime.equals("text/event-stream") && !compressed;
            return new WebResourceResponse(mime, charset, status, reason(status),
                req.headers, body);
        }

        /**
         * Takes the app's answer head as a JSON array of [name, value] pairs. Repeated names are
         * joined with ", " and Set-Cookie values go into the cookie store; status and headed are
         * set under the request's lock, which wakes answer().
         */
        public void head(int id, int status, String heads) {
            Req req = reqs.get(id);
            if (req == null) return;
            try {
                org.json.JSONArray got = new org.json.JSONArray(heads);
                android.webkit.CookieManager jar = android.webkit.CookieManager.getInstance();
                for (int i = 0; i < got.length(); i++) {
                    org.json.JSONArray pair = got.getJSONArray(i);
                    String name = pair.getString(0), value = pair.getString(1);
                    req.headers.put(name, req.headers.containsKey(name)
                        ? req.headers.get(name) + ", " + value : value);
                    if (name.equalsIgnoreCase("set-cookie")) {
                        for (String cookie : COOKIES_JOINED.split(value))
                            jar.setCookie(req.url, cookie);
                    }
                }
            } catch (org.json.JSONException e) {
                Host.log("view " + this.id + ": a head's headers unread: " + e);
            }
            synchronized (req) {
                req.status = status;
                req.headed = true;
                req.notifyAll();
            }
        }

        /**
         * Empty chunks are ignored. A chunk that would take the queued bytes past backlog is
         * dropped, the app is told the request is slow, and every later chunk is ignored.
         */
        public void chunk(int id, byte[] into) {
            Req req = reqs.get(id);
            if (req == null || req.over) return;
            if (into.length == 0) return;
            if (req.waiting.addAndGet(into.length) > backlog) {
                req.over = true;
                say("{\"slow\":" + req.id + "}");
                return;
            }
            req.body.add(into);
        }

        /**
         * Ending before the head fails the request with the reason ("no answer" when empty); after
         * the head, END or an IOException is queued so the body ends or throws.
         */
        public void end(int id, String whyNot) {
            Req req = reqs.remove(id);
            if (req == null) return;
            synchronized (req) {
                if (!req.headed) {
                    req.failed = true;
                    req.error = whyNot.isEmpty() ? "no answer" : whyNot;
                    req.notifyAll();
                    return;
                }
            }
            req.body.add(whyNot.isEmpty() ? END : new java.io.IOException(whyNot));
        }

        public String state() {
            try {
                return new org.json.JSONObject().put("path", path).put("back", back)
                    .put("forward", forward).put("loading", loading).put("title", title)
                    .put("cookies", true).toString();
            } catch (org.json.JSONException e) {
                return null;
            }
        }

        /**
         * Own-host pages are recorded by path, others by full URL; a null loading keeps the
         * loading flag.
         */
        public void moved(WebView view, Boolean loading) {
            String url = view.getUrl();
            if (url != null) {
                Uri uri = Uri.parse(url);
                path = HOST.equals(uri.getHost()) ? pathOf(uri) : url;
            }
            back = view.canGoBack();
            forward = view.canGoForward();
            if (loading != null) this.loading = loading;
            String heading = view.getTitle();
            title = heading != null ? heading : "";
            Host.requestFrame();
        }

        /**
         * Commands: 5 back, 6 forward, 7 reload, 8 zoom (only when greater than 0), 21 grab.
         */
        @Override
        public void control(int cmd, double value) {
            if (web == null) return;
            if (cmd == 5) {
                if (web.canGoBack()) web.goBack();
            } else if (cmd == 6) {
                if (web.canGoForward()) web.goForward();
            } else if (cmd == 7) {
                web.reload();
            } else if (cmd == 8) {
                if (value > 0) {
                    scale = (float) value;
                    moved();
                }
            } else if (cmd == 21) {
                grabPage();
            }
        }

        /**
         * Lays the WebView out at the box size divided by scale and scales it back from the
         * top-left: a 1000 px box at scale 2 gives a 500 px page drawn twice as large.
         */
        @Override
        public void moved() {
            View page = web;
            if (page == null) return;
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) page.getLayoutParams();
            int width = Math.round(at[2] / scale), height = Math.round(at[3] / scale);
            if (frame.leftMargin != 0 || frame.topMargin != 0 || frame.width != width ||
                frame.height != height) {
                frame.leftMargin = 0;
                frame.topMargin = 0;
                frame.width = width;
                frame.height = height;
                web.setLayoutParams(frame);
            }
            web.setPivotX(0);
            web.setPivotY(0);
            web.setScaleX(scale);
            web.setScaleY(scale);
        }

        /**
         * Fails pending requests and ends their bodies so WebView threads blocked in answer() or
         * Body return.
         */
        @Override
        public void destroy() {
            for (Req gone : reqs.values()) {
                synchronized (gone) {
                    gone.failed = true;
                    gone.error = "closed";
                    gone.notifyAll();
                }
                gone.body.add(END);
            }
            reqs.clear();
            if (web != null) {
                clip.removeView(web);
                web.destroy();
            }
            web = null;
        }
    }

    /**
     * Clip frame for one view: filters and redirects touches to the host canvas, and for pages and
     * sites draws its children into the view's Surface instead of the screen.
     */
    public static final class TouchFrame extends FrameLayout {
        /**
         * "through" passes all touches on, "vertical" hands vertical drags to the canvas, "pinch"
         * hands gestures with a second finger to it; any other value leaves touches to the
         * children.
         */
        String mode = "all";
        float slop;
        float downX, downY;
        long downAt;
        int downId;
        boolean taken, sideways;
        Rect seen;
        float[] covers = new float[0];
        boolean sayNext;

        final NView owner;

        public TouchFrame(Context context, NView owner) {
            super(context);
            this.owner = owner;
            // Without this, draw() would be skipped for a frame with no background of its own.
            setWillNotDraw(false);
        }

        /**
         * A copy is shifted into the canvas's coordinates and the original event is left for its
         * owner.
         */
        private void toCanvas(MotionEvent event) {
            View canvas = Host.view;
            if (canvas == null) return;
            MotionEvent copy = MotionEvent.obtain(event);
            copy.offsetLocation((getLeft() + getTranslationX() - canvas.getLeft()),
                (getTop() + getTranslationY() - canvas.getTop()));
            canvas.dispatchTouchEvent(copy);
            copy.recycle();
        }

        /**
         * Builds a one-pointer event for the first finger, keeping the original down time and
         * pointer id.
         */
        private MotionEvent first(MotionEvent event, int action, long at, float x, float y) {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
            properties[0].id = downId;
            properties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords()};
            points[0].x = x;
            points[0].y = y;
            points[0].pressure = 1;
            points[0].size = 1;
            return MotionEvent.obtain(downAt, at, action, 1, properties, points,
                event.getMetaState(), event.getButtonState(), 1, 1, event.getDeviceId(),
                0, event.getSource(), 0);
        }

        /**
         * Hands the gesture to the canvas: a replayed down at the original point, a move to the
         * first finger's current position when a second finger landed, then this event. Returning
         * true makes the children get a cancel and later events come to onTouchEvent.
         */
        private boolean take(MotionEvent event) {
            taken = true;
            MotionEvent down = first(event, MotionEvent.ACTION_DOWN, downAt, downX, downY);
            toCanvas(down);
            down.recycle();
            int index = event.findPointerIndex(downId);
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && index >= 0) {
                MotionEvent on = first(event, MotionEvent.ACTION_MOVE,
                    event.getEventTime(), event.getX(index), event.getY(index));
                toCanvas(on);
                on.recycle();
            }
            toCanvas(event);
            return true;
        }

        /**
         * Checks the touch point, in canvas coordinates, against each cover rectangle, left and
         * top inclusive, right and bottom exclusive.
         */
        private boolean covered(MotionEvent event) {
            View canvas = Host.view;
            if (canvas == null || covers.length < 4) return false;
            float x = event.getX() + getLeft() + getTranslationX() - canvas.getLeft();
            float y = event.getY() + getTop() + getTranslationY() - canvas.getTop();
            for (int i = 0; i + 3 < covers.length; i += 4) {
                if (x >= covers[i] && x < covers[i + 2] &&
                    y >= covers[i + 1] && y < covers[i + 3]) return true;
            }
            return false;
        }

        /**
         * Returning false lets the touch fall through to views below. A down is refused while the
         * clip lags behind its latest placement, outside the visible rectangle, or on a covered
         * area.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (mode.equals("through")) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !owner.where())
                return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && seen != null &&
                !seen.contains((int) event.getX(), (int) event.getY())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && covered(event))
                return false;
            return super.dispatchTouchEvent(event);
        }

        /**
         * In vertical mode, a move past slop that is mostly vertical hands the gesture over: with
         * slop 8, dx 3 and dy 12 is taken, while dx 10 first marks the gesture sideways and it
         * stays with the children.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downId = event.getPointerId(0);
                    downAt = event.getEventTime();
                    taken = false;
                    sideways = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mode.equals("vertical") && !sideways) {
                        float dx = event.getX() - downX, dy = event.getY() - downY;
                        if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) return take(event);
                        if (Math.abs(dx) > slop) sideways = true;
                        return false;
                    }
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (mode.equals("pinch")) return take(event);
                    return false;
                default:
                    return false;
            }
        }

        /**
         * After take(), every event goes to the canvas until the gesture ends.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!taken) return false;
            toCanvas(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    taken = false;
                    break;
            }
            return true;
        }

        /**
         * Any child change redraws the frame, since the frame renders its children into the
         * picture.
         */
        @Override
        public void onDescendantInvalidated(View child, View descendant) {
            super.onDescendantInvalidated(child, descendant);
            invalidate();
        }

        /**
         * For pages and sites: clears the Surface's hardware canvas, draws the children into it
         * and posts it, recording the time and part for latch. Videos draw nothing here, as the
         * player feeds the Surface.
         */
        @Override
        public void draw(Canvas to) {
            NView view = owner;
            Picture picture = view.picture;
            if (view.kind == NView.VIDEO || view.closed || picture == null) return;
            SurfaceTexture st = picture.st;
            Surface surface = picture.surface;
            int width = getWidth(), height = getHeight();
            if (st == null || surface == null || !surface.isValid() || width <= 0 || height <= 0) return;
            // Resizes the SurfaceTexture's buffers when the frame size changed.
            if (width != picture.w || height != picture.h) st.setDefaultBufferSize(width, height);
            float[] part = view.drawnPart(height);
            Canvas frame;
            try {
                frame = surface.lockHardwareCanvas();
            } catch (RuntimeException e) {
                Host.log("view " + view.id + ": its picture not drawn: " + e);
                return;
            }
            try {
                frame.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                super.draw(frame);
            } finally {
                picture.w = width;
                picture.h = height;
                picture.drawn(System.nanoTime(), part);
                // VIEWDRAWN is armed only once the page's scroll matches its part, from this
                // frame's time on.
                if (sayNext && view.partDrawn()) {
                    sayNext = false;
                    picture.sayAfter = System.nanoTime();
                }
                surface.unlockCanvasAndPost(frame);
            }
        }
    }

    /**
     * One byte-range request covering blocks block..block+blocks-1; got counts bytes arrived in
     * data. The Read's monitor guards got, done, failed and gone, and users counts the paces
     * reading from it.
     */
    public static final class Read {
        final int id;
        final long offset;
        final int length, block, blocks;
        final byte[] data;
        volatile int got;
        volatile boolean done;
        boolean failed, gone;
        int users;
        long heard;

        public Read(int id, long offset, int length, int block, int blocks) {
            this.id = id;
            this.offset = offset;
            this.length = length;
            this.block = block;
            this.blocks = blocks;
            data = new byte[length];
            heard = System.nanoTime();
        }

        /**
         * Waits until the byte at `at` has arrived or the read ends, counting a player wait in
         * bytesWaited. Returns the bytes copied, 0 when the read ended before `at`, and throws
         * when it failed. Example: offset 1 MiB, 300 KiB in, at 1 MiB + 100 KiB with size 512 KiB
         * gives 200 KiB.
         */
        public synchronized int take(Video video, Video.Pace pace, long at, byte[] into, int from, int size)
                throws java.io.InterruptedIOException {
            try {
                int inner = (int) (at - offset);
                boolean waiting = false;
                try {
                    while (got <= inner && !done) {
                        if (video.closed) throw new java.io.InterruptedIOException(
                            "view " + video.id + " closed");
                        if (pace.player && !waiting) {
                            waiting = true;
                            video.bytesWaited.incrementAndGet();
                            video.stood();
                        }
                        wait(250);
                    }
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                } finally {
                    if (waiting) {
                        video.bytesWaited.decrementAndGet();
                        video.stood();
                    }
                }
                if (got > inner) {
                    int give = Math.min(size, got - inner);
                    System.arraycopy(data, inner, into, from, give);
                    return give;
                }
                if (failed) throw new IOException("view " + video.id +
                    ": the read at " + offset + " failed");
                return 0;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Lets the failed read's IOException pass through callers that declare only InterruptedIOException.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
