/*
 * Checks the activity's start, its lifecycle and the services the native game calls, each test
 * starting from a reset process state. Tests that do not give Wi-Fi end their launch at the
 * no-Wi-Fi dialog. Flurry, Tapjoy and HockeyApp are observed through static fields of those
 * classes, which the tests read and reset.
 */
package com.dorsafen.squids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SquidsActivityTest {
	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void startShowsTheDownloadScreenInTheDeviceLanguage() throws Exception {
		Locale locale = Locale.getDefault();
		// The French locale makes the activity read the French strings, hence the "Quitter" label.
		Locale.setDefault(Locale.FRENCH);
		try {
			Host.space();
			SquidsActivity activity = Host.launch().get();

			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			Button quit = activity.findViewById(R.id.buttonQuit);
			assertEquals("Quitter", quit.getText().toString());
			assertEquals(View.INVISIBLE, quit.getVisibility());
			assertNotNull(activity.findViewById(R.id.progressBar));
			assertEquals("http://localhost:8765/Audio.zip", Consts.ASSETS_SOUNDS_URL);
			assertEquals("http://localhost:8765/Chatter.zip", Consts.ASSETS_CHATTERS_URL);
			assertEquals(10, Consts.RESOURCES_SIZE);
			// A fresh start saves state 0 and an empty path before any archive is fetched.
			assertEquals("0", Host.read("myInstallSettings"));
			assertEquals("", Host.read("myPathSettings"));
			// The wake lock is held while the activity is resumed; the lifecycle test checks that
			// pause releases it.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			assertNotNull(TapjoyConnect.getTapjoyConnectInstance());
			assertNotNull(SquidsActivity.getSquidsPurchaseObserver());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void gameSettingsComeFromTheGmgFile() {
		Host.space();
		Host.launch();
		assertTrue(SquidsActivity.getAMAActivated());
		assertEquals("http://www.example.com/moregames", SquidsActivity.getAMAUrl());
		assertTrue(SquidsActivity.getSocialTabState());
		assertTrue(SquidsActivity.getTapjoyButtonState());
	}

	@Test
	public void storageIsTheMountedCardWithRoomElseTheFilesDirElseAnError() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		// First case: a mounted card with room is chosen, and the path is the app's files folder
		// on that card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(card, 100000, 100000, 100000);
		// Pausing and stopping makes the activity write the chosen path.
		Host.launch().pause().stop();
		assertEquals(card.getAbsolutePath() + "/Android/data/com.dorsafen.squids/files", Host.read("myPathSettings"));

		Host.newProcess();
		Host.saved(0, "");
		// Second case: 100 available blocks on the card are too few, so the files dir, which has
		// room, is used.
		ShadowStatFs.registerStats(card, 100000, 100, 100);
		Host.space();
		Host.launch().pause().stop();
		assertEquals(Host.filesDir().getAbsolutePath(), Host.read("myPathSettings"));

		Host.newProcess();
		Host.saved(0, "");
		// Third case: the card is still too small and now the files dir is too, so the start ends
		// on storage_path_error.
		ShadowStatFs.registerStats(Host.filesDir(), 100000, 100, 100);
		SquidsActivity activity = Host.launch().get();
		Host.settle();
		Host.assertError(activity, Consts.storage_path_error);
	}

	@Test
	public void withoutWifiBothButtonsOfTheDialogEndTheProcess() throws Exception {
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			Host.newProcess();
			// Clears the kill recorded by the previous button, so wasKilled checks only this one.
			ShadowProcess.reset();
			Host.space();
			SquidsActivity activity = Host.launch().get();
			Host.settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(Consts.no_wifi_download_title, title(dialog));
			dialog.getButton(button).performClick();
			Host.idle();
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			Intent settings = shadowOf(activity).getNextStartedActivity();
			// Only the positive button also opens the Wi-Fi settings screen; the negative button
			// starts nothing.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "com.android.settings.wifi.WifiSettings" : null,
					settings == null ? null : settings.getComponent().getClassName());
		}
	}

	@Test
	public void aSavedStateOutsideTheInstallStepsShowsTheErrorAndQuitEndsTheProcess() throws Exception {
		// 7 lies beyond the last install step, 4.
		Host.saved(7, Host.filesDir().getAbsolutePath());
		SquidsActivity activity = Host.launch().get();
		Host.settle();
		Host.assertError(activity, Consts.install_state_error);
		Button quit = activity.findViewById(R.id.buttonQuit);
		// A single ACTION_DOWN touch, with no up event, must be enough to end the process.
		quit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void anInstalledGameShowsTheGameViewAtOnce() throws Exception {
		Host.saved(4, Host.filesDir().getAbsolutePath());
		assertTrue(Host.gameShown(Host.launch().get()));
	}

	@Test
	public void backDuringADownloadFinishesTheActivityAndIsReportedWhileHeld() throws Exception {
		Host.wifi();
		Host.space();
		// the download thread waits for the renderer's lock before it can end
		synchronized (Cocos2dxRenderer.mState) {
			SquidsActivity activity = Host.launch().get();
			// Back pressed while the download still runs finishes the activity. The back state
			// stays set until the key is released.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(SquidsActivity.GetBackKeyState());
			assertTrue(activity.isFinishing());
			activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(SquidsActivity.GetBackKeyState());
		}
	}

	@Test
	public void lifecycleRunsTheSessionPointsWakeLockAndSettings() throws Exception {
		Host.space();
		ActivityController<SquidsActivity> controller = Host.launch();
		// Resuming starts a Flurry session with this activity and logs the Tapjoy total, 0 in a
		// new process. Stopping ends the session and saves the path.
		assertSame(controller.get(), FlurryAgent.session);
		assertEquals("Tapjoy points: 0 points", Host.lastLog("Squids"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.stop();
		assertNull(FlurryAgent.session);
		assertEquals(Host.filesDir().getAbsolutePath(), Host.read("myPathSettings"));
	}

	@Test
	public void analyticsEventsReachFlurry() throws Exception {
		Host.space();
		Host.launch();
		// Drops events logged during launch, so only the two game events are compared.
		FlurryAgent.events.clear();
		Host.game("FlurryLogEvent", "level_won");
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("level", "3");
		// An event with parameters and the timed flag is recorded as its name, the map and
		// "timed".
		Host.game("FlurryLogEvent", "level_started", parameters, true);
		assertEquals(Arrays.asList("level_won", "level_started {level=3} timed"), FlurryAgent.events);
	}

	@Test
	public void offersShowTheWallAndReportThePointTotal() throws Exception {
		Host.space();
		Host.launch();
		// launchTapjoy's point query logs these 25 points through SquidsTapJoy.
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(25);
		Host.game("launchTapjoy");
		assertEquals("Tapjoy points: 25 points", Host.lastLog("Squids"));
		Host.game("callTapjoyOfferWall");
		assertEquals("offer wall asked for", Host.lastLog("Tapjoy"));
	}

	@Test
	public void linksOpenTheBrowserAndMailOrTellThatNoMailAppExists() throws Exception {
		Host.space();
		SquidsActivity activity = Host.launch().get();
		Host.game("openURL", "http://www.example.com/squids");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/squids", browser.getDataString());

		Host.game("sendMail", "support@example.com", "No mail app", "Please set up a mail account");
		// The mail intent arrives wrapped in EXTRA_INTENT of the started intent, as with a
		// chooser.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// With activity checking on, Robolectric makes startActivity throw
		// ActivityNotFoundException when nothing resolves the intent. The second mail therefore
		// finds no app and shows a dialog titled with its second argument.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.game("sendMail", "support@example.com", "No mail app", "Please set up a mail account");
		assertEquals("No mail app", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void formatSizeGivesBytesKilobytesOrMegabytes() {
		// Units step by 1024: 512 stays bare, 2048 is 2KB and 3145728 is 3MB.
		assertEquals("512", SquidsActivity.formatSize(512));
		assertEquals("2KB", SquidsActivity.formatSize(2048));
		assertEquals("3MB", SquidsActivity.formatSize(3 * 1024 * 1024));
	}

	@Test
	public void updatesAndCrashesAreCheckedOnlyOnWifi() throws Exception {
		// newProcess resets only SquidsActivity's statics, so these library fields are cleared
		// here by hand.
		UpdateManager.appIdentifier = null;
		CrashManager.listener = null;
		Host.saved(4, Host.filesDir().getAbsolutePath());
		// Without Wi-Fi, neither the update check nor the crash listener is set up.
		Host.launch();
		assertNull(UpdateManager.appIdentifier);
		assertNull(CrashManager.listener);

		Host.newProcess();
		Host.wifi();
		// With Wi-Fi both are registered, and the crash listener answers true when crashes are
		// found.
		Host.launch();
		assertEquals("YOUR_HOCKEYAPP_APP_ID", UpdateManager.appIdentifier);
		assertTrue(CrashManager.listener.onCrashesFound());
	}
}
