/*
 * Stand-in for Flurry's analytics service (none here): keeps the open session and the events it is given,
 * and logs them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	public static Context session;
	public static final List<String> events = new ArrayList<String>();

	/**
	 * Only keeps the context and logs; Flurry's SDK starts a session reported to its servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		session = context;
		Log.i("Flurry", "session started");
	}

	public static void onEndSession(Context context) {
		if (session == context) {
			session = null;
		}
		Log.i("Flurry", "session ended");
	}

	public static void logEvent(String event) {
		logEvent(event, null, false);
	}

	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		String entry = event + (parameters == null ? "" : " " + parameters) + (timed ? " timed" : "");
		events.add(entry);
		Log.i("Flurry", "event: " + entry);
	}
}
