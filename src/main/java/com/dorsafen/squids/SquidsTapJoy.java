/*
 * Tapjoy calls these when a point-total query ends; both only log under the Squids tag.
 */
package com.dorsafen.squids;

import android.util.Log;

import com.tapjoy.TapjoyNotifier;

/**
 * Receives the player's Tapjoy point total, asked at each resume and by the game's launchTapjoy().
 */
public class SquidsTapJoy implements TapjoyNotifier {
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		// Tests match this text: 25 points of currency "points" logs "Tapjoy points: 25 points".
		Log.i("Squids", "Tapjoy points: " + pointTotal + " " + currencyName);
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		Log.e("Squids", "Tapjoy points error: " + error);
	}
}
