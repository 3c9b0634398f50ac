package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class Pdfs {
  public Pdfs() {
  }

  static final ConcurrentHashMap<Integer, Doc> docs = new ConcurrentHashMap<>();
  static final AtomicInteger next = new AtomicInteger();

  // A single worker thread draws the pdf pages.
  static final ExecutorService draw = Executors.newSingleThreadExecutor();

  public static final class Doc {
    PdfRenderer renderer;
    // Page sizes in points, as width and height pairs.
    int[] sizes = new int[0];
    final File file;

    public Doc(File file) {
      this.file = file;
    }
  }

  // The renderer reads from a file descriptor, so the bytes go to a file in the cache.
  public static int open(byte[] bytes) {
    int id = next.incrementAndGet();
    File file = new File(Host.activity.getCacheDir(), "pdf-" + id + ".pdf");
    var doc = new Doc(file);
    // The doc goes into the map before anything can fail, so every id returned here stays known
    // even when the pdf cannot be opened.
    docs.put(id, doc);

    try {
      try (var s = new FileOutputStream(file)) {
        s.write(bytes);
      }
      var fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      PdfRenderer r;
      try {
        r = new PdfRenderer(fd);
      } catch (IOException | RuntimeException e) {
        // The descriptor is closed here only when no renderer took it; once the renderer exists it
        // owns the descriptor and closes it itself.
        fd.close();
        throw e;
      }
      int n = r.getPageCount();
      var sizes = new int[n * 2];
      for (int i = 0; i < n; i++) {
        // PdfRenderer allows one open page at a time, so each page closes before the next opens.
        try (var page = r.openPage(i)) {
          sizes[i * 2] = page.getWidth();
          sizes[i * 2 + 1] = page.getHeight();
        }
      }
      doc.sizes = sizes;
      doc.renderer = r;
      Host.log("pdf " + id + ": " + n + " pages, " + bytes.length + " bytes");
    } catch (IOException | RuntimeException e) {
      // Not readable as a pdf: the id stays, without a renderer, so later calls still answer.
      Host.log("pdf " + id + ": cannot open: " + e);
    }
    return id;
  }

  public static int pages(int id) {
    var d = docs.get(id);
    return d == null || d.renderer == null ? -1 : d.sizes.length / 2;
  }

  // The page size in points, zero for an unknown document or page.
  public static void pageSize(int id, int page, double[] out) {
    var d = docs.get(id);
    boolean ok = d != null && page >= 0 && page * 2 + 1 < d.sizes.length;
    out[0] = ok ? d.sizes[page * 2] : 0;
    out[1] = ok ? d.sizes[page * 2 + 1] : 0;
  }

  // The live request keeps the task, which hands the drawing to the worker; it runs once now.
  public static void pageLoad(int id, int page, int size, int imageId) {
    var d = docs.get(id);
    Runnable task = () -> draw.execute(() -> render(d, id, page, size, imageId));
    Images.live.put(imageId, new Images.Req("pdf:" + id + "/" + page, null, size, task));
    task.run();
  }

  public static void render(Doc doc, int id, int page, int size, int target) {
    Bitmap bmp = null;
    int w = 0, h = 0;
    if (doc != null) synchronized (doc) {
      if (doc.renderer != null && page >= 0 && page < doc.sizes.length / 2) {
        w = doc.sizes[page * 2];
        h = doc.sizes[page * 2 + 1];
        // Scales the longer side to size: a 612 by 792 page at size 1024 gives 791 by 1024.
        double scale = (double) size / Math.max(1, Math.max(w, h));
        int bw = Math.max(1, (int) Math.round(w * scale));
        int bh = Math.max(1, (int) Math.round(h * scale));
        try (var p = doc.renderer.openPage(page)) {
          var drawn = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
          // Fill white before the page draws.
          drawn.eraseColor(0xffffffff);
          p.render(drawn, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          bmp = drawn;
        } catch (RuntimeException e) {
          Host.log("pdf " + id + ": page " + page + ": " + e);
        }
      }
    }
    final var b = bmp;
    final int fw = w, fh = h;
    // Upload runs even with a null bitmap, so every request gets an answer; a draw queued after
    // close finds no renderer and sends null.
    Images.toRender(() -> Images.upload(target, b, fw, fh));
  }

  // The renderer closes on the worker, the doc lock keeps it apart from a page being drawn.
  public static void close(int id) {
    // Removal comes first so new calls see an unknown id; draws already queued run before the
    // close on the same worker.
    var d = docs.remove(id);
    if (d == null) return;
    draw.execute(() -> {
      synchronized (d) {
        if (d.renderer != null) d.renderer.close();
        d.renderer = null;
      }
      if (!d.file.delete()) Host.log("pdf " + id + ": its file stays in the cache");
    });
  }
}
