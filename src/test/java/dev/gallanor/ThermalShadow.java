package dev.gallanor;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** Robolectric shadows only the one-argument thermal listener; the app registers with its executor. */
@Implements(PowerManager.class)
public class ThermalShadow extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
