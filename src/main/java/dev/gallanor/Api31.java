/*
 * Static helpers for newer platform calls: one marks install sessions as not needing user action,
 * two switch an ICU number format's always-shown sign on or off.
 */
package dev.gallanor;

import android.content.pm.PackageInstaller;
import android.icu.text.DecimalFormat;

public abstract class Api31 {

	public static void requireUserAction(PackageInstaller.SessionParams params) {
		params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
	}

	public static void showSign(DecimalFormat format) {
		format.setSignAlwaysShown(true);
	}

	public static void hideSign(DecimalFormat format) {
		format.setSignAlwaysShown(false);
	}
}
