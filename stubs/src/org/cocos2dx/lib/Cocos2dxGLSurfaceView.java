/*
 * Stand-in for cocos2d-x's GL view: the renderer is not rebuilt here. A plain view in one solid colour,
 * with no GL thread to pause, resume, stop or destroy.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(0xFF1565C0);
	}

	/**
	 * Empty; cocos2d-x's view pauses its GL thread here.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
