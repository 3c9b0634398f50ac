/*
 * Burns JSON-described marks (freehand strokes, boxes, arrows, text and numbered pins) into a
 * decoded image and hands back PNG bytes through a polled job table. start registers a Job and
 * runs render on a new thread. render decodes the image and scales it to the spec's coordinate
 * space, and draw paints the marks in array order before calling pins, so pins sit on top. Callers
 * poll state until it leaves 0, then take the bytes once with png.
 */
package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Marks {

    private static void draw(Canvas canvas, JSONArray marks, float decodedWidth, float decodedHeight)
            throws JSONException {
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            String kind = mark.getString("kind");
            float width = (float) mark.getDouble("w");
            JSONArray pts = mark.getJSONArray("pts");
            // Text is drawn twice at the same spot: first as a halo outline with a stroke 0.22 of
            // the size, then filled on top. Here w is the text size and the point is the top, so
            // size 20 gives a 4.4 stroke and a baseline 19.6 below y.
            if (kind.equals("words")) {
                String said = mark.optString("text");
                float x = (float) pts.getDouble(0);
                float y = (float) pts.getDouble(1);
                text.setTextSize(width);
                text.setStyle(Paint.Style.STROKE);
                text.setStrokeWidth(width * 0.22f);
                text.setStrokeJoin(Paint.Join.ROUND);
                text.setColor(color(mark, "halo"));
                canvas.drawText(said, x, y + width * BASELINE, text);
                text.setStyle(Paint.Style.FILL);
                text.setColor(color(mark, "color"));
                canvas.drawText(said, x, y + width * BASELINE, text);
                continue;
            }
            ink.setColor(color(mark, "color"));
            ink.setStrokeWidth(width);
            Path path = new Path();
            if (kind.equals("box")) {
                // The corners may come in any order, so they are normalized before use.
                float left = (float) pts.getDouble(0);
                float top = (float) pts.getDouble(1);
                float right = (float) pts.getDouble(2);
                float bottom = (float) pts.getDouble(3);
                float x = Math.min(left, right);
                float y = Math.min(top, bottom);
                float boxWidth = Math.abs(right - left);
                float boxHeight = Math.abs(bottom - top);
                // The radius follows the stroke width but is capped at half the shorter side, so w
                // 4 on a 100 by 6 box gives min(6, 3) = 3.
                float radius = Math.min(width * 1.5f, Math.min(boxWidth / 2, boxHeight / 2));
                path.addRoundRect(x, y, x + boxWidth, y + boxHeight, radius, radius, Path.Direction.CW);
            } else if (kind.equals("arrow")) {
                float tailX = (float) pts.getDouble(0);
                float tailY = (float) pts.getDouble(1);
                float tipX = (float) pts.getDouble(2);
                float tipY = (float) pts.getDouble(3);
                float dx = tipX - tailX;
                float dy = tipY - tailY;
                float length = (float) Math.hypot(dx, dy);
                // A zero-length arrow uses length 1 to avoid dividing by zero; its direction is
                // then zero and both barbs collapse onto the tip.
                if (length <= 0) {
                    length = 1;
                }
                float ux = dx / length;
                float uy = dy / length;
                // The head is 5 stroke widths but at most 0.6 of the shaft. The barbs start that
                // far back from the tip and spread half that distance each way along the
                // perpendicular, so w 2 from (0,0) to (100,0) gives head 10 and barbs from (90,5)
                // and (90,-5).
                float head = Math.min(width * 5f, length * 0.6f);
                float shapeX = tipX - ux * head;
                float shapeY = tipY - uy * head;
                float side = head * 0.5f;
                path.moveTo(tailX, tailY);
                path.lineTo(tipX, tipY);
                path.moveTo(shapeX - uy * side, shapeY + ux * side);
                path.lineTo(tipX, tipY);
                path.lineTo(shapeX + uy * side, shapeY - ux * side);
            } else {
                // Other kinds are freehand x,y pairs; an odd trailing value is ignored, and a mark
                // without a full pair draws nothing.
                int kept = pts.length() / 2;
                if (kept == 0) {
                    continue;
                }
                path.moveTo((float) pts.getDouble(0), (float) pts.getDouble(1));
                if (kept < 3) {
                    for (int p = 1; p < kept; p++)
                        path.lineTo((float) pts.getDouble(p * 2), (float) pts.getDouble(p * 2 + 1));
                } else {
                    // From three points on, interior points become quadratic control points and
                    // each curve ends at the midpoint to the next point, which joins the pieces
                    // smoothly; A, B, C gives quadTo B toward mid(B, C), then lineTo C.
                    for (int p = 1; p < kept - 1; p++) {
                        float cx = (float) pts.getDouble(p * 2);
                        float cy = (float) pts.getDouble(p * 2 + 1);
                        float nx = (float) pts.getDouble((p + 1) * 2);
                        float ny = (float) pts.getDouble((p + 1) * 2 + 1);
                        path.quadTo(cx, cy, (cx + nx) / 2, (cy + ny) / 2);
                    }
                    path.lineTo((float) pts.getDouble((kept - 1) * 2),
                            (float) pts.getDouble((kept - 1) * 2 + 1));
                }
            }
            canvas.drawPath(path, ink);
        }
        pins(canvas, marks, decodedWidth, decodedHeight);
    }

    /** Draws a numbered pin at the start of every mark that carries a number, kept inside the image. */
    private static void pins(Canvas canvas, JSONArray marks, float decodedWidth, float decodedHeight)
            throws JSONException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint digit = new Paint(Paint.ANTI_ALIAS_FLAG);
        digit.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
        digit.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            int number = mark.optInt("n", 0);
            if (number <= 0) continue;
            // Pins scale with the mark width over 3, so w 3 gives a 24-unit pin.
            float t = (float) mark.getDouble("w") / 3f;
            JSONArray pts = mark.getJSONArray("pts");
            float rawX, rawY;
            // Boxes are pinned at their top-left corner whatever order the corners came in.
            if (mark.getString("kind").equals("box")) {
                rawX = (float) Math.min(pts.getDouble(0), pts.getDouble(2));
                rawY = (float) Math.min(pts.getDouble(1), pts.getDouble(3));
            } else {
                rawX = (float) pts.getDouble(0);
                rawY = (float) pts.getDouble(1);
            }
            float bubble = 22f * t;
            float stem = STEM * t;
            // The pin's outer square spans stem left and bubble right of the anchor, and bubble
            // above and stem below it, so the clamp keeps it inside the spec area. The inner max
            // keeps the range valid when the area is smaller than the pin; with t 1 and width 200,
            // x 195 becomes 178.
            float drawnX = Math.max(stem, Math.min(Math.max(stem, decodedWidth - bubble), rawX));
            float drawnY = Math.max(bubble, Math.min(Math.max(bubble, decodedHeight - stem), rawY));
            float x = drawnX - stem, y = drawnY - bubble;
            float size = PIN * t;
            int halo = color(mark, "halo");
            paint.setColor(halo);
            // Only the halo square casts the shadow. The coloured body is inset by stem, which
            // puts its bottom-left corner, the one with the smaller radius, exactly on the anchor.
            paint.setShadowLayer(PINSHADOW * t, 0, stem, Color.argb(56, 0, 0, 0));
            canvas.drawPath(shape(x, y, size, 0, PINRADIUS * t, 3 * t), paint);
            paint.clearShadowLayer();
            paint.setColor(color(mark, "color"));
            canvas.drawPath(shape(x, y, size, stem, PINTAILRADIUS * t, 1.5f * t), paint);
            digit.setColor(halo);
            digit.setTextSize((float) PINDIGIT * t);
            float text = size / 2;
            // ascent is negative, so subtracting the mean of descent and ascent centres the digit
            // vertically in the square.
            float center = y + text - (digit.descent() + digit.ascent()) / 2;
            canvas.drawText(Integer.toString(number), x + text, center, digit);
        }
    }

    private static final float LINE = 3.0f;
    private static final int PIN = 24;
    private static final int STEM = 2;
    private static final int PINRADIUS = 12;
    private static final int PINTAILRADIUS = 10;
    private static final int PINDIGIT = 11;
    private static final int PINSHADOW = 3;

    /**
     * The square is inset by tail on every side; its top-left, top-right and bottom-right corners
     * use radius top and its bottom-left corner uses radius bottom.
     */
    private static Path shape(float x, float y, float size, float tail, float top, float bottom) {
        Path path = new Path();
        path.addRoundRect(new RectF(x + tail, y + tail,
                        x + size - tail, y + size - tail),
                new float[]{top, top, top, top, top, top, bottom, bottom}, Path.Direction.CW);
        return path;
    }

    // Text baseline as a fraction of the text size.
    private static final float BASELINE = 0.98f;

    // Colors arrive as RGBA numbers and are turned into ARGB.
    private static int color(JSONObject mark, String key) {
        long c = (long) mark.optDouble(key, 3.849341695E9);
        // Alpha moves from the low byte to the top, so RGBA 0x336699FF becomes ARGB 0xFF336699.
        return (int) ((c & 0xFFL) << 24 | (c >> 8 & 0xFFFFFFL));
    }

    /**
     * state is 0 while rendering, 1 on success and -1 on failure. render writes png before state,
     * and both fields are volatile, so a poller that sees 1 also sees the bytes.
     */
    public static final class Job {
        volatile byte[] png = new byte[0];
        volatile int state;
    }

    /**
     * Synchronized so ids are distinct. The job is stored before the thread starts, so state
     * reports 0 at once, and kind 0 makes the task call render.
     */
    public static synchronized int start(byte[] payload, String json) {
        int job = next++;
        Job done = new Job();
        jobs.put(job, done);
        new Thread(new ServiceFoundTask(payload, json, done, job, 0), "mbui-marks").start();
        return job;
    }

    static void render(byte[] payload, String json, Job done, int job) {
        Bitmap work = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            work = BitmapFactory.decodeByteArray(payload, 0, payload.length, options);
            if (work == null) throw new IllegalStateException("the image could not be decoded");
            // inMutable is only a hint; an immutable result is copied so it can be drawn on.
            if (!work.isMutable()) {
                Bitmap mutable = work.copy(Bitmap.Config.ARGB_8888, true);
                work.recycle();
                work = mutable;
            }
            JSONObject spec = new JSONObject(json);
            Canvas canvas = new Canvas(work);
            // Marks are in spec units, with w and h defaulting to the pixel size. The canvas
            // scales them to pixels, with sizes under 1 treated as 1, so a 2000-pixel image with w
            // 1000 is scaled by 2.
            double specWidth = spec.optDouble("w", work.getWidth());
            double specHeight = spec.optDouble("h", work.getHeight());
            canvas.scale((float) (work.getWidth() / Math.max(1.0, specWidth)),
                    (float) (work.getHeight() / Math.max(1.0, specHeight)));
            draw(canvas, spec.getJSONArray("marks"), (float) specWidth, (float) specHeight);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            work.compress(Bitmap.CompressFormat.PNG, 100, out);
            done.png = out.toByteArray();
            done.state = 1;
            Host.log("marks: " + spec.getJSONArray("marks").length() + " drawn on "
                    + work.getWidth() + "x" + work.getHeight() + " (" + done.png.length + " bytes)");
        } catch (Throwable e) {
            Host.log("marks: " + e);
            done.state = -1;
        } finally {
            if (work != null) work.recycle();
        }
        Native.tell(5, job, done.state);
    }

    /**
     * -1 covers failed jobs as well as ids never issued or already collected.
     */
    public static int state(int job) {
        Job done = jobs.get(job);
        return done == null ? -1 : done.state;
    }

    /**
     * Removing the job means the bytes can be fetched once; before state is 1 this returns the
     * empty initial array and drops the job.
     */
    public static byte[] png(int job) {
        Job done = jobs.remove(job);
        return done == null ? new byte[0] : done.png;
    }

    static final ConcurrentHashMap<Integer, Job> jobs = new ConcurrentHashMap<>();
    private static int next = 1;
}
