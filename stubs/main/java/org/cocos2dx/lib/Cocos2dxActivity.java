/*
 * Stand-in for the Cocos2d-x engine's activity (stubs/): not the engine. It keeps the activity as the
 * static context and shows the view that onCreateView() makes; no native game is loaded or drawn.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(onCreateView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();
}
