/*
 * Stand-in for FMOD's audio device: no sound device here, so starting it only notes that it runs.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
	public void start() {
		Log.i("FMOD", "audio device started");
	}
}
