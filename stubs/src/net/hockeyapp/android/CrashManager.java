/*
 * Stand-in for HockeyApp's crash reports (no crash server here): notes the registration.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
	public static String appIdentifier;
	public static CrashManagerListener listener;

	/**
	 * Unlike HockeyApp's, never looks for crash reports.
	 */
	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		CrashManager.appIdentifier = appIdentifier;
		CrashManager.listener = listener;
		Log.i("HockeyApp", "crash check registered for " + appIdentifier);
	}
}
