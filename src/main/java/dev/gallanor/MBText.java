package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.icu.text.Bidi;
import android.icu.text.BreakIterator;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures text into clusters keyed by entries, rasterises them on the caller's thread or ahead on
 * glyph threads, and uploads them to a mask atlas and a colour atlas. lock guards the ask state of
 * entries, the queues, drawnAhead and aheadCount.
 */
final class MBText
{
    static final int AHEAD_MOST = 1024;  // most entries asked of, drawn, or being drawn ahead
    static final int COLOUR_U = 0x4000;  // an x at or above this places into the colour atlas,
                                         // at x - COLOUR_U
    static final int FACES = 16;         // slots of the face registry
    private static final String HAN =
        "\u56FD"; // a Han character, to measure CJK line metrics
    static final int SUB_ALL = 0xF;      // all subpixel shifts
    static final int SUB_COUNT = 4;      // subpixel shifts offered
    static final int TYPEFACE_STYLE = 0xF17; // the style bits a typeface depends on
    static int aheadCount;               // entries asked of, drawn, or about to be
    static Thread[] aheadThreads;
    static ByteBuffer cover;             // the mask a run of glyphs is packed into
    static volatile int faces;           // generation of the typefaces registry
    static String frameName;
    static int generation;               // of the shared atlas
    static ByteBuffer glyphBytes;        // copying a glyph out of its bitmap
    static Bitmap held;                  // the last glyph rasterised, waiting to be placed
    static boolean heldColour;           // and whether it is a colour one
    static Bitmap refBitmap;
    static Canvas refCanvas;
    static float refScale;
    static float scale;                  // <= 0 until set, which means use the view's density

    /** Clusters by font key. */
    static final HashMap<Long, Clusters> keys = new HashMap<>();

    /** Every text measured so far; a glyph key indexes it. */
    static final ArrayList<Entry> entries = new ArrayList<>();

    /** One paint per size, weight and style. */
    static final HashMap<Long, Paint> paints = new HashMap<>();
    static final ArrayList<Placed> placed = new ArrayList<>();
    static int heldKey = -1;             // the key the held bitmap was drawn for
    static float[] adv = new float[1024];  // text measurement scratch
    static char[] chars = new char[1024];  // text measurement scratch
    static final BreakIterator graphemes = BreakIterator.getCharacterInstance();

    /** Scratch for glyphs drawn on demand. */
    static final Scratch mine = new Scratch();

    static final ArrayList<Object>[] faceFiles = new ArrayList[FACES];
    static final ArrayList<Integer>[] faceWeights = new ArrayList[FACES];

    /** Every typeface made, by registry generation, style and weight. */
    static final ConcurrentHashMap<Long, Typeface> typefaces = new ConcurrentHashMap<>();
    static int[] px = new int[4096];
    static final byte[] ZEROS = new byte[4096];
    static final Object lock = new Object();
    static final ArrayDeque<Entry> askedFirst = new ArrayDeque<>();
    static final ArrayDeque<Entry> askedRest = new ArrayDeque<>();
    static final LinkedHashSet<Entry> drawnAhead = new LinkedHashSet<>();

    public static final class Clusters
    {
        final HashMap<String, Integer> map = new HashMap<>();
        final int[][] units = new int[256][];
    }

    /**
     * want, first, drawing, have, skip and subsQueued hold one bit per shift, bit p for shift p.
     * Those the threads touch are read and written under lock.
     */
    public static final class Entry
    {
        int askFaces;     // what the queued request was about
        float askScale;
        int drawing;      // subpixel shifts being drawn on a thread
        int first;        // of the wanted ones, which to draw first
        int have;         // which bitmaps are to hand
        boolean inFirst;  // the entry sits in askedFirst
        boolean inRest;   // the entry sits in askedRest
        boolean listed;   // the entry sits in drawnAhead
        int queuedFaces;
        int queuedGen;
        float queuedScale;
        int skip;         // those that stopped being wanted while drawing
        int subsQueued;   // the shifts already asked for, so that none is asked for twice
        int want;         // which of the asked shifts no thread has started on
        final Drawn[] drawn = new Drawn[SUB_COUNT];
        final String text;
        final float size;
        final int weight, style;

        public Entry(String text, float size, int weight, int style)
        {
            this.text = text;
            this.size = size;
            this.weight = weight;
            this.style = style;
        }
    }

    /** A rasterised glyph. */
    public static final class Drawn
    {
        final Rect b = new Rect();
        Bitmap bmp;
        int x0, y0; // the bitmap's offset from the pen position
        int color;  // 1 when the bitmap holds colour
        float scale; // the density it was drawn at
        int faces;   // the typeface generation it was drawn with
    }

    /** A glyph drawn and waiting to be uploaded. */
    public static final class Placed
    {
        final Bitmap bmp;
        /**
         * The position within its own atlas, with COLOUR_U already taken off.
         */
        final int x, y;
        final boolean colour; // stays with the glyph, as its atlas is a different texture

        public Placed(Bitmap bmp, int x, int y, boolean colour)
        {
            this.bmp = bmp;
            this.x = x;
            this.y = y;
            this.colour = colour;
        }
    }

    /**
     * One per thread; the canvas is re-aimed at each glyph's bitmap.
     */
    public static final class Scratch
    {
        final Canvas canvas = new Canvas();
        int[] px = new int[32 * 32];          // each thread's own, so that none of them
                                              // waits on another's getPixels
    }

    /** Rasterises the glyph a key names and holds it for glyphPut; fills ds with its
     * width, height, x and y offset in logical pixels and whether it is colour, or with
     * zeros when there is nothing to draw. */
    public static void glyph(int key, double[] ds)
    {
        for (int i = 0; i < 7; i++) ds[i] = 0;
        dropHeld();

        // The low 26 bits index entries, the bits above pick the subpixel shift.
        int u = key >= 0 ? key & 0x03FFFFFF : key;
        int p = glyphSub(key);

        // A negative key, or one past the last entry, leaves ds all zero.
        if (u < 0 || u >= entries.size()) return;
        Entry e = entries.get(u);
        float scale = density();

        // A shift drawn ahead is taken over; otherwise it is drawn here on the caller's thread
        // with its own scratch.
        Drawn d = drawnAhead(e, p, scale);
        if (d == null)
        {
            d = draw(e, scale, subDx(p), paint(e.size * scale, e.weight, e.style), faces, mine);
        }

        // Once a second shift of this entry is met, the remaining ones are asked for ahead.
        if (e.queuedScale != scale || e.queuedFaces != faces || e.queuedGen != generation)
        {
            e.subsQueued = 0;
            e.queuedScale = scale;
            e.queuedFaces = faces;
            e.queuedGen = generation;
        }
        // first is true only when some other shift was already queued and this one was not. For
        // example, subsQueued 0b0001 and p = 2 leave subsQueued 0b0101 and ask for rest 0b1010,
        // shifts 1 and 3.
        int at = 1 << p;
        boolean first = e.subsQueued != 0 && (e.subsQueued & at) == 0;
        e.subsQueued |= at;
        if (first)
        {
            int rest = SUB_ALL & ~e.subsQueued;
            if (rest != 0) aheadOne(e, rest, scale);
        }

        if (d.bmp == null) return;    // nothing to draw
        heldKey = key;
        held = d.bmp;
        heldColour = d.color != 0;
        // Sizes and offsets go out in logical pixels; a bitmap 30 wide at scale 3 gives 10.
        ds[2] = d.bmp.getWidth() / scale;
        ds[3] = d.bmp.getHeight() / scale;
        ds[4] = d.x0 / scale;
        ds[5] = d.y0 / scale;
        ds[6] = d.color;
    }

    /** Places the held glyph at x, y of its atlas, if it was drawn for this key. */
    public static void glyphPut(int key, int x, int y)
    {
        // An x at or above COLOUR_U means the colour atlas. The glyph is placed only when that
        // matches the held bitmap; for example, 0x4010 places at x 16 of the colour atlas.
        boolean colour = x >= COLOUR_U;
        if (key == heldKey)
        {
            if (held != null && colour == heldColour)
            {
                placed.add(new Placed(held, colour ? x - COLOUR_U : x, y, colour));
                held = null;
                heldKey = -1;
            }
        }
    }

    /** The subpixel shift a key asks for; 0 when out of range. */
    public static int glyphSub(int key)
    {
        // Bits 26 to 28 name the shift; the values 4 to 7, and any negative key, give shift 0.
        int s = key >= 0 ? (key >>> 26) & 7 : 0;
        return s < SUB_COUNT ? s : 0;
    }

    /** Whether the text has a character outside the scripts known to be drawn without colour. */
    public static boolean mayBeColour(String s)
    {
        int n = s.length();
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            // Each nested test returns true only when the unit lies outside every range listed.
            // Surrogates fall outside all of them, so any character beyond the BMP counts as
            // possibly colour.
            if (c < 0x20 || c > 0x7E) // printable ASCII
            {
                if (c < 0xA0 || c > 0x24F || c == 0xA9 || c == 0xAE) // Latin, save (c) and (r)
                {
                    if (c < 0x300 || c > 0x4FF) // combining marks, Greek, Cyrillic
                    {
                        if (c < 0x3000 || c > 0x30FF || c == 0x3030 || c == 0x303D) // CJK punctuation and kana
                        {
                            if (c < 0x3400 || c > 0x4DBF) // CJK extension A
                            {
                                if (c < 0x4E00 || c > 0x9FFF) // CJK unified ideographs
                                {
                                    if (c < 0xAC00 || c > 0xD7A3) // Hangul syllables
                                    {
                                        if (c < 0xFF01 || c > 0xFF5E) return true; // fullwidth forms
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Uploads whatever was placed since the last flush. */
    public static void flush()
    {
        upload(placed);
    }

    /** Uploads each run of placed glyphs that adjoin on one row as one call. */
    public static void upload(ArrayList<Placed> glyphs)
    {
        int n = glyphs.size();
        if (n == 0) return;
        int bound = -1;

        for (int i = 0; i < n;)
        {
            Placed g = glyphs.get(i);
            int x = g.x, y = g.y;
            // Starting one past the left edge lets the first glyph join its own run. Each next
            // glyph must start one column after the previous one ends, so glyphs 5 wide at x = 10
            // and 16 make one run 11 wide.
            int right = x - 1, bottom = 0;

            int j = i;
            while (j < n && glyphs.get(j).colour == g.colour && glyphs.get(j).y == y
                           && glyphs.get(j).x == right + 1)
            {
                Placed h = glyphs.get(j);
                // The run's width counts the one-column gutters between its glyphs, and its height
                // is its tallest glyph. The upload therefore also writes zeros (or transparency)
                // into those gutters and below shorter glyphs.
                right = h.x + h.bmp.getWidth();
                bottom = Math.max(bottom, h.bmp.getHeight());
                j++;
            }

            int texture = g.colour ? Native.colourAtlasTexture()
                                   : Native.atlasTexture();
            if (texture != bound)
            {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                bound = texture;
            }
            int width = right - x;

            if (g.colour)
            {
                if (j - i == 1)
                {
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, g.bmp);
                } else
                {
                    Bitmap row = Bitmap.createBitmap(width, bottom,
                                                     Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(row);
                    for (int k = i; k < j; k++)
                    {
                        Placed h = glyphs.get(k);
                        canvas.drawBitmap(h.bmp, h.x - g.x, 0, null);
                    }
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, g.x, g.y, row);
                    row.recycle();
                }
            } else
            {
                // Masks go up as single bytes.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                // The direct path needs rows with no padding, since the upload reads width bytes
                // per row back to back.
                if (j - i == 1 && g.bmp.getConfig() == Bitmap.Config.ALPHA_8 &&
                    g.bmp.getRowBytes() == g.bmp.getWidth())
                {
                    ByteBuffer pixels = coverOf(g.bmp);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, g.x, g.y,
                                           g.bmp.getWidth(), g.bmp.getHeight(),
                                           GLES30.GL_RED, GLES20.GL_UNSIGNED_BYTE, pixels);
                } else
                {
                    int rowStride = width;
                    if (cover == null || cover.capacity() < rowStride * bottom)
                        cover = ByteBuffer.allocateDirect(Math.max(rowStride * bottom, 65536))
                                          .order(ByteOrder.nativeOrder());
                    cover.clear();
                    // The whole run area is zeroed first, because the gutters and the rows below
                    // shorter glyphs are uploaded too. Zeroing goes in chunks the size of ZEROS.
                    for (int z = 0; z < rowStride * bottom; z += ZEROS.length)
                    {
                        cover.position(z);
                        cover.put(ZEROS, 0, Math.min(ZEROS.length, rowStride * bottom - z));
                    }
                    for (int k = i; k < j; k++)
                    {
                        Placed h = glyphs.get(k);
                        int bw = h.bmp.getWidth(), bh = h.bmp.getHeight();
                        int col = h.x - g.x;

                        if (h.bmp.getConfig() == Bitmap.Config.ALPHA_8)
                        {
                            ByteBuffer pixels = coverOf(h.bmp);
                            int strideB = h.bmp.getRowBytes();
                            for (int cy = 0; cy < bh; cy++)
                            {
                                // Copies one row at a time, because the source rows are strideB
                                // apart and may be wider than the glyph.
                                int row = cy * strideB;
                                pixels.limit(row + bw);
                                pixels.position(row);
                                cover.position(cy * rowStride + col);
                                cover.put(pixels);
                            }
                        } else
                        {
                            // A mask glyph in another config gives up only its alpha byte, the top
                            // 8 bits of each ARGB int.
                            if (px.length < bw * bh) px = new int[bw * bh * 2];
                            h.bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
                            for (int cy = 0; cy < bh; cy++)
                                for (int cx = 0; cx < bw; cx++)
                                    cover.put(cy * rowStride + col + cx,
                                              (byte) (px[cy * bw + cx] >>> 24));
                        }
                    }
                    cover.position(0);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, g.x, g.y,
                                           rowStride, bottom,
                                           GLES30.GL_RED, GLES20.GL_UNSIGNED_BYTE, cover);
                }
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            }
            // The placed bitmaps belong to the list and are recycled once uploaded. The list is
            // left empty.
            for (int k = i; k < j; k++) glyphs.get(k).bmp.recycle();
            i = j;
        }
        glyphs.clear();
    }

    /** The body of each glyph thread: draws the asked shifts, the frame's own first. */
    public static void drawAhead()
    {
        // Each thread keeps its own paints and scratch, so none of them touches the shared paints
        // map or mine while drawing outside the lock.
        HashMap<Long, Paint> paints = new HashMap<>();
        Scratch scratch = new Scratch();
        int facesKnown = -1;

        for (;;)
        {
            Entry e;
            int bit;
            float scale;
            int gen;
            synchronized (lock)
            {
                // The frame's own shifts in askedFirst come before askedRest. An entry with more
                // first shifts goes back to the front; one with more rest shifts goes to the back,
                // so rest entries take turns.
                for (;;)
                {
                    e = askedFirst.poll();
                    if (e != null)
                    {
                        e.inFirst = false;
                        int p = e.want & e.first;
                        bit = Integer.lowestOneBit(p);
                        if ((p & ~bit) != 0) { e.inFirst = true; askedFirst.addFirst(e); }
                    } else
                    {
                        e = askedRest.poll();
                        if (e == null)
                        {
                            // An interrupt ends the thread.
                            try { lock.wait(); }
                            catch (InterruptedException cancelled) { return; }
                            continue;
                        }
                        e.inRest = false;
                        int p = e.want & ~e.first;
                        bit = Integer.lowestOneBit(p);
                        if ((p & ~bit) != 0) { e.inRest = true; askedRest.addLast(e); }
                    }
                    // bit is 0 when every shift of a queued entry was withdrawn while it waited;
                    // the loop then takes the next entry.
                    if (bit != 0) break;
                }
                // The shift moves from wanted to drawing under the lock. drawnAhead then marks it
                // skipped instead of withdrawing it.
                e.want &= ~bit;
                e.first &= ~bit;
                e.drawing |= bit;
                scale = e.askScale;
                gen = e.askFaces;
            }

            int p = Integer.numberOfTrailingZeros(bit);
            Drawn d;
            try
            {
                // Cached paints hold typefaces of one generation, so they are dropped when a
                // request names another.
                if (gen != facesKnown)
                {
                    paints.clear();
                    facesKnown = gen;
                }
                d = draw(e, scale, subDx(p), paintIn(paints, e.size * scale,
                                                     e.weight, e.style), gen, scratch);
            } catch (Throwable ex) { Host.log("glyph ahead: " + ex); d = null; }

            synchronized (lock)
            {
                e.drawing &= ~bit;
                // A shift the frame drew itself meanwhile is recycled rather than kept.
                boolean skip = (e.skip & bit) != 0;
                e.skip &= ~bit;
                if (d != null)
                {
                    if (skip)
                    {
                        if (d.bmp != null) d.bmp.recycle();  // no longer wanted
                    } else
                    {
                        e.drawn[p] = d;
                        e.have |= bit;
                        if (!e.listed) { e.listed = true; drawnAhead.add(e); }
                    }
                }
                // aheadCount counts the entries for which asked is true. It drops as soon as this
                // one has nothing wanted, drawing or drawn.
                if (!asked(e)) aheadCount--;
            }
        }
    }

    /** Device pixels per logical pixel. */
    public static float density()
    {
        float s = scale;
        MBView v = Host.view;
        // A set scale wins; then the view's density; then 1.
        return s > 0 ? s : v != null ? v.density : 1f;
    }

    /** Whether the entry has shifts wanted, being drawn, or drawn. */
    public static boolean asked(Entry e)
    {
        return ((e.want | e.drawing | e.have) != 0);
    }

    /**
     * Callers hold lock and call this only when asked(e) is false, so each entry is counted once
     * in aheadCount.
     */
    public static void ask(Entry e, int want, int first, float askScale)
    {
        e.want = want;
        e.first = first;
        e.askScale = askScale;
        e.askFaces = faces;
        e.subsQueued |= want;
        if (first != 0 && !e.inFirst)
        {
            e.inFirst = true;
            askedFirst.add(e);
        }
        if ((want & ~first) != 0 && !e.inRest)
        {
            e.inRest = true;
            askedRest.add(e);
        }
        aheadCount++;
    }

    /** Asks the glyph threads for the glyphs of the given keys, the shift each key names
     * first and the entry's other shifts after. */
    public static void ahead(int[] glyphKeys, int count)
    {
        float scale = density();
        boolean signal = false;
        synchronized (lock)
        {
            for (int k = 0; k < count; k++)
            {
                int key = glyphKeys[k];
                int u = key >= 0 ? key & 0x03FFFFFF : -1;
                if (u < 0 || u >= entries.size()) continue;
                Entry e = entries.get(u);
                int at = 1 << glyphSub(key);
                if (e.queuedScale != scale || e.queuedFaces != faces || e.queuedGen != generation)
                {
                    e.subsQueued = 0;
                    e.queuedScale = scale;
                    e.queuedFaces = faces;
                    e.queuedGen = generation;
                }
                int queued = e.subsQueued;
                // Meeting a shift not yet queued on an entry that already has some queued asks for
                // every unqueued shift; otherwise only this one. For example, queued 0b0001 and at
                // 0b0100 give 0b1110; queued 0 and at 0b0010 give 0b0010; queued 0b0010 and at
                // 0b0010 give 0.
                int fresh = queued != 0 && (queued & at) == 0 ? ~queued & SUB_ALL : ~queued & at;
                if (asked(e))
                {
                    // A live request is extended only if it was made for this scale and typeface
                    // generation. Otherwise the shift is at most moved ahead to be drawn first.
                    if (fresh != 0 && e.askScale == scale && e.askFaces == faces)
                    {
                        int more = fresh & ~(e.drawing | e.want | e.have);
                        if (more == 0) continue;
                        e.want |= more;
                        e.subsQueued |= more;
                        int now = more & at;
                        if (now != 0)
                        {
                            e.first |= now;
                            if (!e.inFirst) { e.inFirst = true; askedFirst.add(e); }
                        }
                        if ((more & ~now) != 0 && !e.inRest) { e.inRest = true; askedRest.add(e); }
                    } else
                    {
                        if ((e.want & at) == 0) continue;
                        if ((e.first & at) != 0) continue;
                        e.first |= at;
                        if (!e.inFirst) { e.inFirst = true; askedFirst.add(e); }
                    }
                } else
                {
                    if (fresh == 0) continue;
                    // Once no room can be freed, the remaining keys are not asked for.
                    if (!roomAhead()) break;
                    ask(e, fresh, fresh & at, scale);
                }
                signal = true;
            }
            if (signal) lock.notifyAll();
        }
        if (signal) startAhead();
    }

    public static void aheadOne(Entry e, int mask, float scale)
    {
        boolean signal;
        synchronized (lock)
        {
            if (asked(e))
            {
                if (e.askScale != scale || e.askFaces != faces) signal = false;
                else
                {
                    int fresh = mask & ~(e.want | e.drawing | e.have);
                    if (fresh != 0)
                    {
                        e.want |= fresh;
                        e.subsQueued |= fresh;
                        if (!e.inRest) { e.inRest = true; askedRest.add(e); }
                        signal = true;
                    } else signal = false;
                }
            } else if (roomAhead())
            {
                ask(e, mask, 0, scale);
                signal = true;
            } else signal = false;
            if (signal) lock.notify();
        }
        if (signal) startAhead();
    }

    public static int aheadThreadCount()
    {
        // Half the processors, kept between 1 and 3. For example, 8 give 3, 4 give 2 and 1 gives
        // 1.
        return Math.min(3, Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
    }

    public static void startAhead()
    {
        if (aheadThreads == null)
        {
            aheadThreads = new Thread[aheadThreadCount()];
            for (int i = 0; i < aheadThreads.length; i++)
            {
                Thread t = new Thread(MBText::drawAhead, "mbui glyphs " + i);
                t.setDaemon(true);
                t.start();
                aheadThreads[i] = t;
            }
        }
    }

    /** The shift drawn ahead for the entry, or null when there is none to take: a shift
     * still wanted is withdrawn, one being drawn is let go when done. */
    public static Drawn drawnAhead(Entry e, int sub, float scale)
    {
        int at = 1 << sub;
        synchronized (lock)
        {
            if (asked(e))
            {
                // A shift still waiting is withdrawn, so the caller draws it itself and no thread
                // draws it twice.
                if ((e.want & at) != 0)
                {
                    e.want &= ~at;
                    e.first &= ~at;
                    if (!asked(e)) aheadCount--;
                    return null;
                }
                // A shift being drawn is flagged so that its thread recycles the bitmap when done.
                if ((e.drawing & at) != 0)
                {
                    e.skip |= at;
                    return null;
                }
                if ((e.have & at) == 0) return null;
                Drawn d = e.drawn[sub];
                e.drawn[sub] = null;
                e.have &= ~at;
                // A bitmap from another scale or typeface generation is of no use. The entry's
                // other drawn shifts are dropped with it, and its waiting ones are withdrawn.
                boolean stale = d.scale != scale || d.faces != faces;
                if (stale)
                {
                    dropDrawn(e);
                    e.want = 0;
                    e.first = 0;
                }
                if (e.have == 0 && e.listed)
                {
                    drawnAhead.remove(e);
                    e.listed = false;
                }
                if (!asked(e)) aheadCount--;
                if (stale)
                {
                    if (d.bmp != null) d.bmp.recycle();
                    return null;
                }
                return d;
            }
        }
        return null;
    }

    public static void dropDrawn(Entry e)
    {
        for (int i = 0; i < SUB_COUNT; i++)
        {
            Drawn d = e.drawn[i];
            if (d != null && d.bmp != null) d.bmp.recycle();
            e.drawn[i] = null;
        }
        e.have = 0;
    }

    public static void dropHeld()
    {
        if (held != null) held.recycle();
        held = null;
        heldKey = -1;
    }

    /** Lets go of the entry drawn ahead longest ago; false when there is none. */
    public static boolean dropOldestDrawn()
    {
        Iterator<Entry> it = drawnAhead.iterator();
        if (!it.hasNext()) return false;
        Entry e = it.next();
        it.remove();
        e.listed = false;
        // The dropped and withdrawn shifts are unmarked as queued, so a later frame can ask for
        // them again.
        e.subsQueued &= ~(e.have | e.want);
        dropDrawn(e);
        e.want = 0;
        e.first = 0;
        if (!asked(e)) aheadCount--;
        return true;
    }

    public static void dropPlaced()
    {
        for (int i = 0; i < placed.size(); i++) placed.get(i).bmp.recycle();
        placed.clear();
    }

    /** Horizontal offset of each subpixel shift, in device pixels. */
    public static float subDx(int p)
    {
        // The four offsets lie a quarter pixel apart modulo one pixel: 0, 0.25, 0.5 (as -0.5) and
        // 0.75 (as -0.25).
        switch (p)
        {
            case 1: return 0.25f;
            case 2: return -0.5f;
            case 3: return -0.25f;
            default: return 0f;
        }
    }

    /** Rasterises one entry at the given scale and offset; the result has no bitmap when
     * the text has no ink or is larger than 512 pixels. */
    public static Drawn draw(Entry e, float scale, float dx, Paint p, int gen, Scratch s)
    {
        Drawn d = new Drawn();
        d.scale = scale;
        d.faces = gen;
        Rect b = d.b;
        p.getTextBounds(e.text, 0, e.text.length(), b);
        if (b.width() <= 0 || b.height() <= 0) return d;

        float sx = dx;
        // Adds a one-pixel margin on each side. For example, left 2, right 10 and dx 0.25 give x0
        // = floor(2.25) - 1 = 1 and w0 = ceil(10.25) + 1 - 1 = 11.
        int x0 = (int) Math.floor(b.left + sx) - 1;
        int w0 = (int) Math.ceil(b.right + sx) + 1 - x0;
        // One spare row above and below; the text's top lands on row 1, which y0 = b.top - 1
        // matches.
        int h0 = b.height() + 2;
        if (w0 > 512 || h0 > 512) return d;

        // Text that may hold colour is drawn in full colour, the rest as alpha alone.
        boolean colour = mayBeColour(e.text);
        Bitmap out = Bitmap.createBitmap(w0, h0, colour ? Bitmap.Config.ARGB_8888
                                                        : Bitmap.Config.ALPHA_8);
        Canvas c = s.canvas;
        c.setBitmap(out);
        c.drawText(e.text, -x0 + sx, 1 - b.top, p);
        // Detaches the scratch canvas so that it keeps no hold on the bitmap.
        c.setBitmap(null);
        // Text is drawn with a white paint, so only a bitmap with ink of another colour counts as
        // colour.
        d.color = colour && isColor(out, s) ? 1 : 0;

        d.bmp = out;
        d.x0 = x0;
        d.y0 = b.top - 1;
        return d;
    }

    /** True when any pixel with alpha above 64 is not near white. */
    public static boolean isColor(Bitmap bmp, Scratch s)
    {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int n = w * h;
        if (s.px.length < n) s.px = new int[Math.max(n, s.px.length * 2)];
        int[] pixels = s.px;
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < n; i++)
        {
            int p = pixels[i];
            // White ink keeps every channel high even where it is antialiased, so enough coverage
            // with a channel below 224 means a real colour.
            if (p >>> 24 > 64 &&
                Math.min((p >> 16) & 0xFF, Math.min((p >> 8) & 0xFF, p & 0xFF)) < 224)
                return true;
        }
        return false;
    }

    /** The bitmap's pixels in a direct buffer, row by row as the bitmap holds them. */
    public static ByteBuffer coverOf(Bitmap bitmap)
    {
        int size = bitmap.getHeight() * bitmap.getRowBytes();
        if (glyphBytes == null || glyphBytes.capacity() < size)
            glyphBytes = ByteBuffer.allocateDirect(Math.max(size, 65536)).order(ByteOrder.nativeOrder());
        glyphBytes.clear();
        bitmap.copyPixelsToBuffer(glyphBytes);
        glyphBytes.flip();
        return glyphBytes;
    }

    public static boolean roomAhead()
    {
        // Evicts the oldest drawn entries until the count is under AHEAD_MOST. It is false when
        // wanted or drawing entries alone fill it.
        while (aheadCount >= AHEAD_MOST)
            if (!dropOldestDrawn()) return false;
        return true;
    }

    public static void frameDrawn()
    {
        String s = takeFrameName();
        if (s != null) frameDrawn(s);
    }

    public static void frameDrawn(String s)
    {
        int w = Host.view.getWidth(), h = Host.view.getHeight();
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        // GL rows run bottom up, hence the vertical flip before saving. This must run on the GL
        // thread after the frame is drawn.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        shot.copyPixelsFromBuffer(pixels);

        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        Bitmap flipped = Bitmap.createBitmap(shot, 0, 0, w, h, flip, false);
        save(flipped, s);
        shot.recycle();
        flipped.recycle();
    }

    public static void refBegin(double width, double height, double s, int rgb)
    {
        refScale = (float) s;
        // The bitmap is width and height times s, rounded, filled opaque with rgb.
        refBitmap = Bitmap.createBitmap((int) Math.round(width * s),
                                        (int) Math.round(height * s), Bitmap.Config.ARGB_8888);
        refCanvas = new Canvas(refBitmap);
        refCanvas.drawColor(0xFF000000 | rgb);
    }

    /** Draws one line into the reference bitmap and fills ds with its width and its
     * bounds in logical pixels. */
    public static void refText(String s, double size, int weight, int style, double x, double y,
                               int rgb, double[] ds)
    {
        for (int i = 0; i < 5; i++) ds[i] = 0;
        if (refCanvas == null) return;
        float k = refScale;

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface(style, weight));
        p.setTextSize((float) size * k);
        p.setColor(0xFF000000 | rgb);

        StaticLayout layout = StaticLayout.Builder.obtain(
            s, 0, s.length(), p, 1048576).setIncludePad(false)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();

        refCanvas.save();
        refCanvas.translate((float) x * k - layout.getLineLeft(0),
                            (float) y * k - layout.getLineBaseline(0));
        layout.draw(refCanvas);
        refCanvas.restore();

        float width = layout.getLineWidth(0) / k;
        Rect b = new Rect();
        p.getTextBounds(s, 0, s.length(), b);
        ds[0] = width;
        ds[1] = b.left / k;
        ds[2] = b.top / k;
        ds[3] = b.right / k;
        ds[4] = b.bottom / k;
    }

    public static boolean refEnd(String name)
    {
        if (refBitmap == null) return false;
        boolean ok = save(refBitmap, name);
        refBitmap.recycle();
        refBitmap = null;
        refCanvas = null;
        return ok;
    }

    public static File refFile(String name)
    {
        File dir = new File(Host.activity.getFilesDir(), "textdiff");
        dir.mkdirs();
        return new File(dir, name + ".png");
    }

    /** Names the next frame drawn, to be saved once it is. */
    public static boolean refFrame(String name)
    {
        // The name is used once; takeFrameName clears it.
        frameName = name;
        return true;
    }

    public static Typeface typeface(int style, int weight)
    {
        long tk = typefaceKey(faces, style, weight);
        Typeface tf = typefaces.get(tk);
        if (tf != null) return tf;
        return typefaceMade(style, weight);
    }

    /** The system family a style calls for. */
    public static Typeface face(int style)
    {
        if ((style & 2) != 0) return Typeface.MONOSPACE;
        if ((style & 4) != 0) return Typeface.SERIF;
        return Typeface.DEFAULT;
    }

    public static long typefaceKey(int generation, int style, int weight)
    {
        // The registry generation goes in the high 32 bits. A registry change therefore leaves the
        // old typefaces unreachable from here.
        long k = ((long) generation) << 32
                 | (long) (style & TYPEFACE_STYLE) << 16
                 | (weight & 0xFFFF);
        return k;
    }

    /** Makes the typeface for a style and weight, from a registered face where there is
     * one and from the system's families otherwise. */
    public static synchronized Typeface typefaceMade(int style, int weight)
    {
        // Checked again under the monitor, so that two threads missing at once make one typeface.
        long k = typefaceKey(faces, style, weight);
        Typeface tf = typefaces.get(k);
        if (tf != null) return tf;

        int font = faceId(style);
        tf = font > 0 ? faceTypeface(font, weight, (style & 1) != 0) : null;
        if (tf == null) tf = Typeface.create(face(style), weight, (style & 1) != 0);
        typefaces.put(k, tf);
        return tf;
    }

    /** The registered face slot a style calls for, or 0 for none. */
    public static int faceId(int style)
    {
        // A slot in bits 8 to 11 takes precedence; for example, style 0x300 asks for slot 3.
        // Monospace uses slot 3, bit 0x10 uses slot 2 when given, serif uses none, and anything
        // else uses slot 1.
        int slot = style >> 8 & 0xF;
        if (slot > 0) return given(slot) ? slot : 0;
        if ((style & 2) != 0) return given(3) ? 3 : 0;
        if ((style & 0x10) != 0 && given(2)) return 2;
        if ((style & 4) != 0) return 0;
        return given(1) ? 1 : 0;
    }

    public static boolean given(int face)
    {
        ArrayList<Object> list = faceFiles[face];
        return list != null && !list.isEmpty();
    }

    /** A typeface from the face's file nearest the weight; a file registered with weight 0
     * is variable and fits any. Null when the font cannot be made. */
    public static Typeface faceTypeface(int face, int weight, boolean italic)
    {
        int best = Integer.MAX_VALUE;
        int at = 0;
        ArrayList<Integer> weights = faceWeights[face];
        for (int i = 0; i < weights.size(); i++)
        {
            int w = weights.get(i);
            // A variable file is at distance 0, and ties keep the earlier file. For example, files
            // of 400 and 700 give 700 for 600 and 400 for 550.
            int off = w == 0 ? 0 : Math.abs(w - weight);
            if (off < best)
            {
                at = i;
                best = off;
            }
        }
        try
        {
            Font font = font(faceFiles[face].get(at), weight, weights.get(at), italic);
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family)
                .setStyle(new FontStyle(weight, italic ? 1 : 0))
                .setSystemFallback(face == 3 ? "monospace" : "sans-serif").build();
        } catch (Exception e)
        {
            return null;
        }
    }

    /** A font from a File or a direct ByteBuffer; a file of weight 0 is given the weight
     * as its 'wght' axis. */
    public static Font font(Object source, int weight, int fileWeight, boolean italic) throws IOException
    {
        Font.Builder builder;
        if (source instanceof File)
            builder = new Font.Builder((File) source);
        else
            builder = new Font.Builder(((ByteBuffer) source).duplicate());
        if (fileWeight == 0) builder.setFontVariationSettings("'wght' " + weight);
        return builder.setWeight(fileWeight != 0 ? fileWeight : weight).setSlant(italic ? 1 : 0).build();
    }

    public static boolean faceAdd(int face, String path, int weight)
    {
        return take(face, new File(path), weight);
    }

    public static boolean faceAddBytes(int face, byte[] bytes, int weight)
    {
        // Font.Builder takes a direct buffer.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return take(face, buffer, weight);
    }

    /** Registers a font file with a face slot; false when the slot is out of range or the
     * font cannot be loaded. */
    public static synchronized boolean take(int face, Object source, int weight)
    {
        if (face <= 0 || face >= FACES) return false;
        try
        {
            // A trial build rejects a file that cannot load before it is registered; a variable
            // file is tried at 400.
            font(source, weight == 0 ? 400 : weight, weight, false);
        } catch (Exception e)
        {
            return false;
        }
        if (faceFiles[face] == null)
        {
            faceFiles[face] = new ArrayList<>();
            faceWeights[face] = new ArrayList<>();
        }
        faceFiles[face].add(source);
        faceWeights[face].add(weight);
        facesChanged();
        return true;
    }

    public static synchronized void faceClear(int face)
    {
        if (face > 0 && face < FACES && given(face))
        {
            faceFiles[face].clear();
            faceWeights[face].clear();
            facesChanged();
        }
    }

    public static void facesChanged()
    {
        paints.clear();
        typefaces.clear();
        // Bumping the generation makes typefaceKey miss, and it makes glyphs drawn ahead with the
        // old faces stale.
        faces++;
        reset();
    }

    /** Fills ks with the clusters of text, four values each: start, length, advance in
     * logical pixels and key, and returns how many there are. The key is -1 for spaces,
     * tabs and newlines and -2 for a cluster without advance following a glyph. */
    public static int shape(String text, double size, int weight, int style, double[] ks)
    {
        float scale = density();
        float f = (float) size;
        Paint p = paint(f * scale, weight, style);
        int n = text.length();
        if (adv.length < n) adv = new float[n * 2];
        if (chars.length < n) chars = new char[n * 2];
        text.getChars(0, n, chars, 0);

        // Clusters are keyed on the logical size, so keys survive a scale change; paints are keyed
        // on the device size.
        Clusters sp = clusters(f, weight, style);

        // Advances are kept per logical position; each bidi run is measured in its direction.
        if (Bidi.requiresBidi(chars, 0, n))
        {
            Bidi b = new Bidi(chars, 0, null, 0, n, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            for (int r = 0; r < b.getRunCount(); r++)
            {
                int x0 = b.getRunStart(r), len = b.getRunLimit(r) - x0;
                // Advances land at each run's logical start, so adv stays in logical order
                // whatever the run direction.
                p.getTextRunAdvances(chars, x0, len, x0, len,
                                     (b.getRunLevel(r) & 1) != 0, adv, x0);
            }
        } else
        {
            p.getTextRunAdvances(chars, 0, n, 0, n, false, adv, 0);
        }

        // A tab advances to the next multiple of 20 device pixels.
        float tabs = 0f;
        for (int i = 0; i < n; i++)
        {
            if (chars[i] == '\t')
            {
                // For example, a pen at 33 gets 7 to reach 40. A pen already at 40 gets a full 20,
                // to 60.
                adv[i] = (float) Math.floor((tabs + 20f) / 20f) * 20f - tabs;
            }
            tabs += adv[i];
        }
        // Tab stops are set in device pixels, before advances become logical.
        for (int i = 0; i < n; i++) adv[i] /= scale;

        // Where every unit is a cluster of its own, no grapheme breaking is needed.
        boolean simple = unitClusters(chars, n);
        if (!simple) graphemes.setText(text);

        int count = 0, max = ks.length / 4;
        // The simple path steps one unit at a time. Both paths end on -1, BreakIterator.DONE, and
        // at most ks.length / 4 clusters are written. Empty text gives 0.
        for (int gi = simple ? 0 : graphemes.first(), ge = simple
                 ? (n > 0 ? 1 : -1) : graphemes.next(); ge != -1 && count < max;
             gi = ge, ge = simple ? (ge < n ? ge + 1 : -1) : graphemes.next())
        {
            double ax = 0;
            for (int j = gi; j < ge; j++) ax += adv[j];
            int key;
            char c = chars[gi];

            if (c == '\n')
            {
                key = -1;
                ax = 0;
            } else if (c == ' ' || c == '\t')
            {
                key = -1;
            } else if (ax == 0.0 && count > 0 && ks[(count - 1) * 4 + 3] != -1.0)
            {
                key = -2;
            } else if (ge - gi == 1)
            {
                key = unitKey(sp, c, f, weight, style);
            } else
            {
                key = intern(sp.map, text.substring(gi, ge), f, weight, style);
            }

            int base = count * 4;
            ks[base + 0] = gi;
            ks[base + 1] = ge - gi;
            ks[base + 2] = ax;
            ks[base + 3] = key;
            count++;
        }
        return count;
    }

    /** Whether every UTF-16 unit is a cluster of its own. */
    public static boolean unitClusters(char[] cs, int n)
    {
        for (int i = 0; i < n; i++)
        {
            char c = cs[i];
            if (c >= 0x20 && c <= 0x7E) continue;
            // Below U+3000 only printable ASCII, newline and tab pass. Any other control or
            // accented unit needs grapheme breaking.
            if (c < 0x3000)
            {
                if (c != '\n' && c != '\t') return false;
                continue;
            }
            if (c <= 0x3029) continue;           // CJK symbols and punctuation
            if (c >= 0x3041 && c <= 0x3096) continue;   // hiragana
            if (c >= 0x30A1 && c <= 0x30FF) continue;   // katakana
            if (c >= 0x3400 && c <= 0x9FFF) continue;   // Han
            if (c >= 0xAC00 && c <= 0xD7A3) continue;   // Hangul syllables
            if (c >= 0xFF01 && c <= 0xFF60) continue;   // fullwidth forms
            return false;
        }
        return true;
    }

    /** The key of one UTF-16 unit, cached without building a string. */
    public static int unitKey(Clusters c, char unit, float size, int weight, int style)
    {
        // A two-level table by high byte, then low byte; -1 marks a unit not yet interned.
        int[] b = c.units[unit >>> 8];
        if (b == null) { b = new int[256]; Arrays.fill(b, -1); c.units[unit >>> 8] = b; }
        int key = b[unit & 0xFF];
        if (key < 0)
        {
            key = intern(c.map, String.valueOf(unit), size, weight, style);
            b[unit & 0xFF] = key;
        }
        return key;
    }

    public static int textKey(String s, double size, int weight, int style)
    {
        float px = (float) size;
        return intern(clusters(px, weight, style).map, s, px, weight, style);
    }

    public static Paint paint(float textSize, int weight, int style)
    {
        return paintIn(paints, textSize, weight, style);
    }

    public static Paint paintIn(HashMap<Long, Paint> paints, float textSize, int weight, int style)
    {
        long k = fontKey(textSize, weight, style);
        Paint p = paints.get(k);
        if (p == null)
        {
            p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            p.setTypeface(typeface(style, weight));
            p.setTextSize(textSize);

            StringBuilder features = new StringBuilder();
            // Each feature is added with a leading comma, and the first comma is cut off below.
            if ((style & 8) != 0) features.append(", 'liga' 0, 'clig' 0");
            if ((style & 0x20) != 0) features.append(", 'tnum' 1");
            if ((style & 0x40) != 0) features.append(", 'pwid' 1");
            String ff = features.length() > 0 ? features.substring(2) : "";
            if (!ff.isEmpty()) p.setFontFeatureSettings(ff);
            // White ink is what isColor tells apart from coloured glyphs.
            p.setColor(Color.WHITE);
            paints.put(k, p);
        }
        return p;
    }

    /** The key of a text, adding an entry for it when it has none. */
    public static int intern(HashMap<String, Integer> keys, String t, float size, int weight, int style)
    {
        // A key is the entry's index in entries.
        Integer k = keys.get(t);
        if (k != null) return k;
        entries.add(new Entry(t, size, weight, style));
        keys.put(t, entries.size() - 1);
        return entries.size() - 1;
    }

    public static Clusters clusters(float size, int weight, int style)
    {
        long k = fontKey(size, weight, style);
        Clusters byKey = keys.get(k);
        if (byKey == null)
        {
            byKey = new Clusters();
            keys.put(k, byKey);
        }
        return byKey;
    }

    public static long fontKey(float textSize, int weight, int style)
    {
        // The float's bits fill the high 32 bits, the weight and style 16 bits each below them.
        long k = Float.floatToIntBits(textSize);
        k = (k << 16) | (weight & 0xFFFF);
        k = (k << 16) | (style & 0xFFFF);
        return k;
    }

    /** Fills ds with ascent, descent, line height, the ascent and descent a line needs
     * with fallback fonts, and 1, in logical pixels. */
    public static void fontMetrics(double size, int weight, int style, double[] ds)
    {
        float scale = density();
        Paint paint = paint((float) size * scale, weight, style);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ds[0] = -fm.ascent / scale;
        ds[1] = fm.descent / scale;
        // A line is 1.42 times the size, rounded; for example, 14 gives 20.
        ds[2] = Math.round(size * 1.42);
        if (Build.VERSION.SDK_INT >= 34)
        {
            Paint.FontMetricsInt line = new Paint.FontMetricsInt();
            paint.getFontMetricsIntForLocale(line);
            ds[3] = -line.ascent / scale;
            ds[4] = line.descent / scale;
        } else
        {
            // Before API 34, the line a Han character needs with fallback fonts stands in for the
            // locale metrics.
            StaticLayout layout = StaticLayout.Builder.obtain(HAN, 0, 1, new TextPaint(paint), 1048576)
                .setIncludePad(false).setUseLineSpacingFromFallbacks(true).build();
            ds[3] = -layout.getLineAscent(0) / scale;
            ds[4] = layout.getLineDescent(0) / scale;
        }
        ds[5] = 1.0;
    }

    public static void reset()
    {
        // Held and placed bitmaps belong to the old atlas generation, so they are dropped with it.
        generation++;
        dropHeld();
        dropPlaced();
    }

    public static void setScale(float s)
    {
        scale = s;
        reset();
    }

    public static int atlasGeneration()
    {
        return generation;
    }

    public static String takeFrameName()
    {
        String s = frameName;
        frameName = null;
        return s;
    }

    /** Writes the bitmap as a PNG under the app's files dir. */
    public static boolean save(Bitmap bitmap, String name)
    {
        try (FileOutputStream out = new FileOutputStream(refFile(name)))
        {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            Host.log("textdiff: " + name + ": " + e);
            return false;
        }
    }

    public MBText() { }
}
