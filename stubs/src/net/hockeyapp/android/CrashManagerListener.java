/*
 * Stand-in for HockeyApp's crash listener: what to do with crashes found.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {
	public Boolean onCrashesFound() {
		return false;
	}

	public Boolean ignoreDefaultHandler() {
		return false;
	}
}
