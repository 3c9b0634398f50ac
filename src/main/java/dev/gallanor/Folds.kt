/*
 * Watches the activity's window and posts its layout to native code as JSON on the "system"
 * channel: width and height size classes from the window metrics, and the hinge state plus
 * separating fold bounds from the WindowManager tracker. start() registers the listener and posts
 * size classes once. Each layout update is stored and turned into a fold message, and laidOut()
 * reposts both after the view lays out. A message is sent, logged and followed by a frame request
 * only when its text differs from the last one sent.
 */
package dev.gallanor

import android.app.Activity

import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.WindowMetricsCalculator

import java.util.Locale

internal class Folds(private val activity: Activity, private val view: MBView) {
    private var layout: WindowLayoutInfo? = null
    private var saidClasses: String? = null
    private var saidFold: String? = null
    private val tracker = WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity))
    private val took = Consumer<WindowLayoutInfo> { info ->
        layout = info
        sayFold()
    }

    private fun sayFold() {
        val builder = StringBuilder()
        val window = IntArray(2)
        view.getLocationInWindow(window)
        val density = view.density
        var hinge = "none"
        // Fold bounds are in window coordinates. Subtracting the view's window offset and dividing
        // by density gives view-relative dp: left 1200 px with the view at 0 and density 2.5 gives
        // x 480.00. hinge keeps the state of the last folding feature seen.
        for (feature in layout!!.displayFeatures.filterIsInstance<FoldingFeature>()) {
            hinge = if (feature.state == FoldingFeature.State.HALF_OPENED) "half" else "open"
            if (feature.isSeparating) {
                val bounds = feature.bounds
                if (builder.isNotEmpty()) { builder.append(',') }
                builder.append(String.format(Locale.ROOT, "{\"x\":%.2f,\"y\":%.2f,\"w\":%.2f,\"h\":%.2f}",
                    (bounds.left - window[0]) / density, (bounds.top - window[1]) / density,
                    bounds.width() / density, bounds.height() / density))
            }
        }
        // Nothing is sent while no fold has ever been reported and there is none now, so a window
        // without a fold sends no fold message. Once a fold has been sent, a later "none" is
        // reported.
        if (saidFold == null && hinge == "none") { return }
        val said = """{"fold":{"hinge":"$hinge","divisions":[$builder]}}"""
        if (said == saidFold) { return }
        saidFold = said
        Native.post("system", said)
        Host.log("hinge $hinge, divisions [$builder]")
        Host.requestFrame()
    }

    private fun sizeClasses() {
        val bounds = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).bounds
        val density = activity.resources.displayMetrics.density
        if (bounds.isEmpty || density <= 0f) { return }
        val width = bounds.width() / density
        val height = bounds.height() / density
        // Breakpoints are in dp. A window 1080 px wide at density 2.625 is about 411 dp, which is
        // compact, and 600 to 839 dp is medium.
        val widthClass = if (width >= 840) "expanded" else if (width >= 600) "medium" else "compact"
        val heightClass = if (height >= 900) "expanded" else if (height >= 480) "medium" else "compact"
        val said = """{"size_class":{"width":"$widthClass","height":"$heightClass"}}"""
        if (said == saidClasses) { return }
        saidClasses = said
        Native.post("system", said)
        Host.log("size classes $widthClass wide, $heightClass high")
        Host.requestFrame()
    }

    fun laidOut() {
        sizeClasses()
        // sayFold dereferences layout, so it runs only after the tracker has delivered at least
        // one update.
        if (layout != null) { sayFold() }
    }

    fun start() {
        // Layout updates come on the main thread
        tracker.addWindowLayoutInfoListener(activity, activity.mainExecutor, took)
        sizeClasses()
    }

    fun stop() {
        // Stopping without a listener does nothing.
        tracker.removeWindowLayoutInfoListener(took)
    }
}
