/*
 * Static pass-throughs to typed platform calls for font metrics, intent extras, surface
 * transactions and back callbacks; each method makes one call and keeps no state.
 */
package dev.gallanor;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

// Thin wrappers around newer platform calls.
public abstract class PickCompat {

    public static void fontMetricsOf(Paint paint, Paint.FontMetricsInt out) {
        // Measures only the first character, with the same range as context and left-to-right
        // direction, writing the result into out.
        paint.getFontMetricsInt("国", 0, 1, 0, 1, false, out);
    }

    public static Object extraIntent(Intent inner) {
        // Yields null when the extra is absent or not an Intent.
        return inner.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    public static void scaleSurface(SurfaceControl.Transaction tx, SurfaceControl sc, float sx, float sy) {
        tx.setScale(sc, sx, sy);
    }

    public static SurfaceControl.Builder hiddenSurfaceBuilder(SurfaceControl.Builder builder) {
        // Returns the builder itself, so the surface it builds starts hidden.
        return builder.setHidden(true);
    }

    public static OnBackInvokedCallback asBackCallback(Object callback) {
        // Throws ClassCastException when callback does not implement OnBackInvokedCallback.
        return (OnBackInvokedCallback) callback;
    }

    public static Object streamUri(Intent i) {
        return i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList streamUris(Intent i) {
        // Raw list of Uri elements, or null when the extra is missing.
        return i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static void positionSurface(SurfaceControl.Transaction tx, SurfaceControl sc, float x, float y) {
        tx.setPosition(sc, x, y);
    }

    public static void cropSurface(SurfaceControl.Transaction tx, SurfaceControl sc, Rect r) {
        tx.setCrop(sc, r);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher d, OnBackInvokedCallback cb) {
        // Registered at default priority.
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }
}
