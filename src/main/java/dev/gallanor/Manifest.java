package dev.gallanor;

public final class Manifest {
	/**
	 * Holds the permission name as a constant, nested as permission the way Android's generated
	 * Manifest class is.
	 */
	public static final class permission {
		public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
			"build.monoid.android.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	}
}
