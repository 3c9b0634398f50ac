package dev.gallanor

import android.app.Activity
import android.os.Build

import androidx.core.util.Consumer
import androidx.datastore.core.`DataStoreImpl$data$1`
import androidx.datastore.core.`SimpleActor$offer$2`
import androidx.media3.exoplayer.video.`DefaultVideoSink$0`
import androidx.media3.extractor.text.CueDecoder
import androidx.window.core.ExtensionsUtil
import androidx.window.core.Version
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.HardwareFoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.WindowMetricsCalculator
import androidx.window.layout.WindowMetricsCalculatorCompat
import androidx.window.layout.adapter.WindowBackend
import androidx.window.layout.adapter.sidecar.SidecarCompat
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend
import androidx.window.layout.util.DensityCompatHelperApi34Impl
import androidx.window.layout.util.DensityCompatHelperBaseImpl

import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobImpl
import kotlinx.coroutines.StandaloneCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.CallbackFlowBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.foldCopies
import kotlinx.coroutines.internal.MainDispatcherLoader

internal class Folds(private val activity: Activity, private val view: MBView) {
    private var layout: WindowLayoutInfo? = null
    private var saidClasses: String? = null
    private var saidFold: String? = null
    private val tracker = run {
        var backend: WindowBackend? = WindowInfoTracker.extensionBackend
        if (backend == null) {
            // Without extensions, fall back to the shared sidecar backend, created once
            if (SidecarWindowBackend.globalInstance == null) {
                val globalLock = SidecarWindowBackend.globalLock
                globalLock.lock()
                try {
                    // Checked again under the lock so that concurrent callers create only one
                    // shared instance.
                    if (SidecarWindowBackend.globalInstance == null) {
                        var sidecar: SidecarCompat? = null
                        try {
                            val sidecarVersion = SidecarCompat.getSidecarVersion()
                            // The sidecar is used only when its version is at least 0.1 and its
                            // interface validates. Otherwise the backend is built with a null
                            // sidecar.
                            if (sidecarVersion != null && sidecarVersion.bigInteger >= Version.VERSION_0_1.bigInteger) {
                                val candidate = SidecarCompat(activity)
                                if (candidate.validateExtensionInterface()) { sidecar = candidate }
                            }
                        } catch (e: Throwable) {
                            // no usable sidecar on this device
                        }
                        SidecarWindowBackend.globalInstance = SidecarWindowBackend(sidecar)
                    }
                } finally {
                    globalLock.unlock()
                }
            }
            backend = SidecarWindowBackend.globalInstance!!
        }
        val compat = WindowMetricsCalculatorCompat()
        val decoder = CueDecoder()
        ExtensionsUtil.getSafeVendorApiLevel()
        WindowInfoTrackerCallbackAdapter(FoldingFeature.State(compat, backend, decoder))
    }
    private val took = Consumer<WindowLayoutInfo> { info ->
        layout = info
        // The layout is stored first because sayFold reads it.
        sayFold()
    }

    private fun sayFold() {
        val builder = StringBuilder()
        val window = IntArray(2)
        view.getLocationInWindow(window)
        val density = view.density
        var hinge = "none"
        // The reported hinge state comes from the last folding feature. A division is added for a
        // hinge, or for a fold only while it is half opened.
        for (feature in layout!!.displayFeatures.filterIsInstance<HardwareFoldingFeature>()) {
            hinge = if (feature.state == FoldingFeature.State.HALF_OPENED) "half" else "open"
            if (feature.type == FoldingFeature.State.HINGE || (feature.type == FoldingFeature.State.FOLD && feature.state == FoldingFeature.State.HALF_OPENED)) {
                val bounds = feature.featureBounds.toRect()
                if (builder.isNotEmpty()) { builder.append(',') }
                // Offsets are taken relative to the view's window position and converted to dp.
                // For example, left 1080 px at x 0 with density 2.625 gives 411.43. Locale.ROOT
                // keeps '.' as the decimal separator so the JSON stays valid.
                builder.append(String.format(Locale.ROOT, "{\"x\":%.2f,\"y\":%.2f,\"w\":%.2f,\"h\":%.2f}",
                    (bounds.left - window[0]) / density, (bounds.top - window[1]) / density,
                    bounds.width() / density, bounds.height() / density))
            }
        }
        // Nothing is sent until a fold has been seen. After that, "none" is still sent so
        // receivers can clear their state.
        if (saidFold == null && hinge == "none") { return }
        val said = """{"fold":{"hinge":"$hinge","divisions":[$builder]}}"""
        // An identical payload is not posted again and does not request another frame.
        if (said == saidFold) { return }
        saidFold = said
        Native.post("system", said)
        Host.log("hinge $hinge, divisions [$builder]")
        Host.requestFrame()
    }

    private fun sizeClasses() {
        val compat = WindowMetricsCalculator.windowMetricsCalculatorCompat
        val bounds = (if (Build.VERSION.SDK_INT >= 34) DensityCompatHelperApi34Impl.`INSTANCE$1` else DensityCompatHelperBaseImpl.`INSTANCE$1`).currentWindowMetrics(activity, compat.densityCompatHelper)._bounds.toRect()
        val density = activity.resources.displayMetrics.density
        // An empty window or non-positive density would give meaningless dp sizes, so nothing is
        // sent.
        if (bounds.isEmpty || density <= 0f) { return }
        val width = bounds.width() / density
        val height = bounds.height() / density
        // Thresholds are in dp. Width: under 600 is compact, under 840 is medium. Height: under
        // 480 is compact, under 900 is medium. For example, 1080 px at density 2.625 is 411 dp,
        // which is compact.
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
        // The layout stays null until the first callback, and sayFold requires it.
        if (layout != null) { sayFold() }
    }

    fun start() {
        val executor = `DefaultVideoSink$0`(1)
        val adapter = tracker.callbackToFlowAdapter
        val producer = `DataStoreImpl$data$1`(tracker.tracker, activity, null, 2)
        val context: CoroutineContext = EmptyCoroutineContext
        val builder = CallbackFlowBuilder<WindowLayoutInfo>(producer, context, -2, BufferOverflow.SUSPEND)
        var flow: Flow<*> = builder
        // Layout updates are produced on the main dispatcher
        val dispatcher = MainDispatcherLoader.dispatcher
        // A flow's context must not carry a Job.
        if (dispatcher[Job] != null) {
            throw IllegalArgumentException("Flow context cannot contain job in it. Had $dispatcher")
        }
        // Fusing is needed only when the dispatcher differs from the empty context.
        if (dispatcher != context) {
            flow = builder.fuse(dispatcher)
        }
        @Suppress("UNCHECKED_CAST")
        val listeners = adapter.zac as LinkedHashMap<Any?, Any?>
        val lock = adapter.zaa as ReentrantLock
        lock.lock()
        try {
            // At most one collecting job per listener
            if (listeners[took] == null) {
                val executorDispatcher = ExecutorCoroutineDispatcherImpl(executor)
                // A Job is added when missing so the collecting coroutine can be cancelled from
                // stop().
                val scopeContext: CoroutineContext = if (executorDispatcher[Job] == null) executorDispatcher + JobImpl() else executorDispatcher
                val collector = `SimpleActor$offer$2`(flow, took, null, 4)
                val inherited = foldCopies(scopeContext, context, true)
                val defaultDispatcher = Dispatchers.Default
                // A context with no interceptor gets the default dispatcher.
                val launchContext = if (inherited !== defaultDispatcher && inherited[ContinuationInterceptor] == null) inherited + defaultDispatcher else inherited
                val coroutine: AbstractCoroutine<Unit> = StandaloneCoroutine(launchContext, true)
                coroutine.start(CoroutineStart.DEFAULT, coroutine, collector)
                listeners[took] = coroutine
            }
        } finally {
            lock.unlock()
        }
        // Size classes are posted right away instead of waiting for a layout pass.
        sizeClasses()
    }

    fun stop() {
        val adapter = tracker.callbackToFlowAdapter
        @Suppress("UNCHECKED_CAST")
        val listeners = adapter.zac as LinkedHashMap<Any?, Any?>
        val lock = adapter.zaa as ReentrantLock
        lock.lock()
        try {
            // This runs under the same lock as start(). Stopping without a running job does
            // nothing.
            val job = listeners[took] as Job?
            job?.cancel(null)
            listeners.remove(took)
        } finally {
            lock.unlock()
        }
    }
}
