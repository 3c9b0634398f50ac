package dev.gallanor;

import android.os.PowerManager;

/** Passes thermal status changes on to MainActivity. */
public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
	/**
	 * Keeps no state; every status goes to the static handler in MainActivity.
	 */
	@Override public final void onThermalStatusChanged(int status) { MainActivity.thermalChanged(status); }
}
