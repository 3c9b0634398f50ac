/*
 * Adapts FramePacer to Android and the owning MBView: posts to the main thread, reads the clock
 * and typing state, and forwards render, vsync and frame-rate requests to the view.
 * atNextVsyncOnDrawing waits for the next main-thread vsync, then runs r on the frame-building
 * thread.
 */
package dev.gallanor;

import android.os.Looper;
import android.view.Choreographer;

class PacerPlatform implements FramePacer.Platform {
	final MBView owner;

	public PacerPlatform(MBView owner) {
		this.owner = owner;
	}

	public void postMain(Runnable r) {
		Host.main.post(r);
	}

	public boolean typing() {
		return MBView.typing();
	}

	public boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public long nanoTime() {
		return System.nanoTime();
	}

	public void requestRender() {
		owner.makeFrame();
	}

	public void postVsync() {
		owner.postVsync.run();
	}

	public void atNextVsyncOnDrawing(Runnable r) {
		Host.main.post(() -> Choreographer.getInstance()
			.postFrameCallback(vsyncAt -> MBView.onApp(r)));
	}

	public boolean setRate(float hz) {
		return owner.surfaceRate(hz);
	}
}
