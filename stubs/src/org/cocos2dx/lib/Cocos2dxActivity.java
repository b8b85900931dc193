/*
 * Stand-in for cocos2d-x's Java activity: the engine is not rebuilt here. It shows the view it is given,
 * answers the device's language, shows message boxes and ends the process, as the game's activity asks.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

public class Cocos2dxActivity extends Activity {
	private static String sPackageName;

	public void setPackageName(String packageName) {
		sPackageName = packageName;
	}

	public void setView(View view) {
		setContentView(view);
	}

	/**
	 * Shows the dialog directly, needing the UI thread; cocos2d-x's posts it through a handler.
	 */
	public void showMessageBox(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
