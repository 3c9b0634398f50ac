package dev.gallanor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

// Answers a resumed adb.share: starts the share service, or asks again while the native library is not loaded yet.
class ShareTask implements AdbCore.Answer {
	final Context context;
	final String station, name;
	final long by;
	ShareTask(Context context, String station, String name, long by) { this.context = context; this.station = station; this.name = name; this.by = by; }
	/**
	 * Going back through resume reads the kept share again, so a share forgotten in the meantime
	 * is not restarted, and the same deadline applies.
	 */
	private static void resumeShare(Context c, long by) { AdbShare.resume(c, by); }
	@Override public void ok(Object result) {
		// If the service cannot start, the core's share is stopped and the kept share is
		// forgotten.
		try { context.startForegroundService(new Intent(context, AdbShareService.class).setAction(AdbShare.START)
			.putExtra(AdbShare.STATION, station).putExtra(AdbShare.NAME, name)); }
		catch (Exception reached) { Host.log("adb share: not lent again: " + reached); AdbCore.call("adb.stop", null, null); AdbShare.letGo(context); }
	}
	@Override public void error(String message) {
		// the native library may still be loading: ask again each second until the deadline
		if (message.contains("UnsatisfiedLinkError") && System.currentTimeMillis() < by) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> resumeShare(context, by), 1_000L);
			return;
		}
		Host.log("adb share: not lent again: " + message);
		AdbShare.letGo(context);
	}
}
