/*
 * Starts the activity twice on the same device state, pumping the main looper by hand and printing
 * the screen each time it changes. Nothing is reset between the two starts, so the second start
 * sees the install state the first one saved.
 */
package com.dorsafen.squids;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.DownloadServer;

/**
 * Starts the game as the Android host would; not a test: mvn -q test -Dtest=SquidsLauncher
 * Wi-Fi is connected, the device has room and the download server's stand-in serves the archives.
 * It prints what the screen shows as it changes: the first start installs the archives and shows the
 * game view, the second goes straight to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SquidsLauncher {
	@Test
	public void launch() throws Exception {
		DownloadServer.start(Host.PORT);
		Host.wifi();
		Host.space();
		for (String start : new String[] {"first start", "second start"}) {
			System.out.println("== " + start);
			ActivityController<SquidsActivity> controller;
			// the download thread shares the renderer's lock: its first message waits until the screen is up
			synchronized (Cocos2dxRenderer.mState) {
				controller = Host.launch();
			}
			SquidsActivity activity = controller.get();
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			String shown = "";
			// Each start gets at most two minutes; after that the loop ends on whatever screen was
			// last printed.
			long end = System.currentTimeMillis() + 120000;
			while (System.currentTimeMillis() < end) {
				// one message of the main looper at a time, so that each screen shows
				if (main.isIdle()) {
					// Sleeping while the looper is idle gives the download thread time to post its
					// next message.
					Thread.sleep(1);
				} else {
					main.runOneTask();
				}
				String screen = screen(activity);
				if (!screen.equals(shown)) {
					System.out.println(shown = screen);
				}
				// The game view, a visible Quit button or an open dialog ends the start, since
				// nothing further changes without input.
				if (Host.gameShown(activity) || screen.contains("[Quit]") || screen.contains("dialog:")) {
					break;
				}
			}
			// The full lifecycle runs to destroy, so the second start begins with a new activity.
			controller.pause().stop().destroy();
		}
	}

	private static String screen(SquidsActivity activity) {
		if (Host.gameShown(activity)) {
			return "game view shown";
		}
		// The line is the info text followed by the bar's progress. A full bar with Quit visible
		// ends in " [100%] [Quit]".
		String screen = ((TextView) activity.findViewById(R.id.textInfoProgress)).getText()
				+ " [" + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() + "%]";
		if (activity.findViewById(R.id.buttonQuit).getVisibility() == View.VISIBLE) {
			screen += " [Quit]";
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			screen += " dialog: " + shadowOf(dialog).getTitle();
		}
		return screen;
	}
}
