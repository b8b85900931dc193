/*
 * Stand-in for HockeyApp's update check (no update server here): notes the registration.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {
	public static String appIdentifier;

	/**
	 * Never checks for updates, unlike HockeyApp's.
	 */
	public static void register(Activity activity, String appIdentifier) {
		UpdateManager.appIdentifier = appIdentifier;
		Log.i("HockeyApp", "update check registered for " + appIdentifier);
	}
}
