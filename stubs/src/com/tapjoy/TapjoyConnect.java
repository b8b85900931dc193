/*
 * Stand-in for Tapjoy's offers service (none here): holds the player's point total, 0 unless a test's own
 * call awards points, and answers getTapPoints with it; showOffers only logs that the offer wall was asked for.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static TapjoyConnect sInstance;
	private int mTapPoints;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		sInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void awardTapPoints(int amount) {
		mTapPoints += amount;
	}

	/**
	 * Answers at once from the local total; Tapjoy's fetches it from its server.
	 */
	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", mTapPoints);
	}

	public void showOffers() {
		Log.i("Tapjoy", "offer wall asked for");
	}
}
