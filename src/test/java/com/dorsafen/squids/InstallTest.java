/*
 * Runs the whole install against DownloadServer, which is started once for the class. Before each
 * test the activity's statics are reset and Wi-Fi and space are given. Each launch then fetches
 * and unpacks every archive the saved install state has not yet counted. myInstallSettings holds
 * that count, and 4 means all four archives are in.
 */
package com.dorsafen.squids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	/**
	 * Folder and archive names in install order. An archive's position plus one is the n in an
	 * error's "(n/4)".
	 */
	private static final String[] KINDS = {"Audio", "Maps", "spritesheets", "Chatter"};

	@BeforeClass
	public static void downloadServer() throws Exception {
		DownloadServer.start(Host.PORT);
	}

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
		Host.wifi();
		Host.space();
	}

	private static SquidsActivity installs() throws Exception {
		SquidsActivity activity = Host.launch().get();
		Host.settle();
		return activity;
	}

	private static boolean unpacked(String kind) throws Exception {
		File placeholder = new File(Host.filesDir(), kind + "/placeholder.txt");
		// An archive counts as unpacked only when its placeholder file holds the expected first
		// line.
		return placeholder.isFile()
				&& Files.readAllLines(placeholder.toPath()).get(0).equals("placeholder for " + kind);
	}

	@Test
	public void aFreshInstallUnpacksTheFourArchivesAndShowsTheGame() throws Exception {
		SquidsActivity activity = installs();
		for (String kind : KINDS) {
			assertTrue(kind, unpacked(kind));
			assertFalse(kind, new File(Host.filesDir(), kind + ".zip").exists());
		}
		assertEquals("4", Host.read("myInstallSettings"));
		assertEquals(Host.filesDir().getAbsolutePath(), Host.read("myPathSettings"));
		assertTrue(Host.gameShown(activity));
	}

	@Test
	public void aResumedInstallFetchesOnlyTheArchivesLeft() throws Exception {
		// Saved state 2 marks the first two archives as done, so Audio and Maps are never fetched
		// and stay absent.
		Host.saved(2, Host.filesDir().getAbsolutePath());
		SquidsActivity activity = installs();
		assertFalse(unpacked("Audio"));
		assertFalse(unpacked("Maps"));
		assertTrue(unpacked("spritesheets"));
		assertTrue(unpacked("Chatter"));
		assertEquals("4", Host.read("myInstallSettings"));
		assertTrue(Host.gameShown(activity));
	}

	@Test
	public void anArchiveWithinOneBlockIsUnpackedToo() throws Exception {
		// put returns the archive it replaces, and the finally block restores it for later tests.
		// This archive is built with size 1 << 19, which is 524288.
		byte[] chatter = DownloadServer.ARCHIVES.put("/Chatter.zip", DownloadServer.encode(DownloadServer.zip("Chatter", 1 << 19)));
		try {
			Host.saved(3, Host.filesDir().getAbsolutePath());
			installs();
			assertTrue(unpacked("Chatter"));
		} finally {
			DownloadServer.ARCHIVES.put("/Chatter.zip", chatter);
		}
	}

	@Test
	public void anArchiveTheServerLacksShowsTheDownloadErrorAndKeepsTheState() throws Exception {
		// With Maps missing, Audio still installs, so the saved state stops at 1 and the error
		// names archive 2.
		byte[] maps = DownloadServer.ARCHIVES.remove("/Maps.zip");
		try {
			Host.assertError(installs(), Consts.download_error + " (2/4)");
			assertEquals("1", Host.read("myInstallSettings"));
		} finally {
			DownloadServer.ARCHIVES.put("/Maps.zip", maps);
		}
	}

	@Test
	public void anArchiveThatIsNotAnEncryptedZipShowsTheCopyError() throws Exception {
		// 1572864 zero bytes (3 << 19) download but cannot be unpacked, so the error comes at
		// archive 1 and the state stays 0.
		byte[] audio = DownloadServer.ARCHIVES.put("/Audio.zip", new byte[3 << 19]);
		try {
			Host.assertError(installs(), Consts.copy_error + " (1/4)");
			assertEquals("0", Host.read("myInstallSettings"));
		} finally {
			DownloadServer.ARCHIVES.put("/Audio.zip", audio);
		}
	}
}
