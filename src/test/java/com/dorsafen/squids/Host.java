/*
 * Shared helpers for the Robolectric tests and the launcher. They fake device conditions through
 * shadows, write the settings files the activity reads at start, and reach SquidsActivity's
 * private statics and observer methods by reflection. The usual order is newProcess, then wifi,
 * space or saved, then launch, then settle or idle before asserting. Work posted to the main
 * looper does not run on its own.
 */
package com.dorsafen.squids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The Android host's part for the tests and the launcher: a new process, Wi-Fi, free space, the main looper. */
final class Host {
	/**
	 * DownloadServer is started on this port, and the tests expect the archive URLs read from the
	 * assets to use it on localhost.
	 */
	static final int PORT = 8765;
	private static final Map<Field, Object> processStart = new HashMap<>();

	/** The activity's static fields back at their values of a new process, once its download has ended. */
	static void newProcess() throws Exception {
		// Waiting first keeps a download thread from the previous test from writing static fields
		// after they are reset.
		waitForDownload();
		// The snapshot is taken on the first call only, so that call must come before any launch
		// changes the fields.
		if (processStart.isEmpty()) {
			for (Field field : SquidsActivity.class.getDeclaredFields()) {
				// Static finals are skipped because Field.set throws IllegalAccessException on
				// them, even after setAccessible.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					processStart.put(field, field.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> field : processStart.entrySet()) {
			// This also sets resourcesThread back, so a later waitForDownload ignores the old
			// thread.
			field.getKey().set(null, field.getValue());
		}
	}

	static void wifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without this the activity finds no Wi-Fi and shows the no-Wi-Fi dialog instead of
		// downloading, as SquidsActivityTest checks.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Room for the game's assets in the files dir. */
	static void space() {
		// All three block counts are 100000. SquidsActivityTest registers only 100 available
		// blocks to make a directory too small.
		ShadowStatFs.registerStats(filesDir(), 100000, 100000, 100000);
	}

	/** The settings a former start saved. */
	static void saved(int installState, String path) throws Exception {
		Files.write(new File(filesDir(), "myInstallSettings").toPath(), String.valueOf(installState).getBytes());
		Files.write(new File(filesDir(), "myPathSettings").toPath(), path.getBytes());
	}

	static String read(String settings) throws Exception {
		return new String(Files.readAllBytes(new File(filesDir(), settings).toPath()));
	}

	static File filesDir() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	static ActivityController<SquidsActivity> launch() {
		return Robolectric.buildActivity(SquidsActivity.class).setup();
	}

	static Thread downloadThread() throws Exception {
		// This depends on the field's name. A null result means no download thread has been
		// started.
		Field field = SquidsActivity.class.getDeclaredField("resourcesThread");
		field.setAccessible(true);
		return (Thread) field.get(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the download thread to end, then shows all it sent. */
	static void settle() throws Exception {
		waitForDownload();
		idle();
	}

	private static void waitForDownload() throws Exception {
		Thread download = downloadThread();
		if (download != null) {
			// The join is bounded, so a stuck download ends the wait after 60 seconds and the
			// assertions fail instead of the run hanging.
			download.join(60000);
		}
	}

	/** The screen shows the error text and the Quit button. */
	static void assertError(SquidsActivity activity, String text) {
		assertEquals(text, ((TextView) activity.findViewById(R.id.textInfoProgress)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonQuit).getVisibility());
	}

	static boolean gameShown(SquidsActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(0) instanceof Cocos2dxGLSurfaceView;
	}

	/** Calls the activity's purchase observer as the native game does, through JNI, which checks no access. */
	static Object game(String name, Object... args) throws Exception {
		Method observerGetter = SquidsActivity.class.getMethod("getSquidsPurchaseObserver");
		Object observer = observerGetter.invoke(null);
		// getDeclaredMethods skips inherited methods. The first method with the same name and
		// argument count wins, so overloads of equal arity are not told apart.
		for (Method method : observer.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(observer, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}
}
