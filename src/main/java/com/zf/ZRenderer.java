/*
 * Forwards each GL surface callback straight to its native counterpart. Each frame first drains
 * the touch queue, handing every queued event to the engine and recycling it, and only then draws.
 * Touches are copied on arrival because the framework may reuse the MotionEvent it passes once
 * onTouchEvent returns.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL surface, frames, touches and sensor values to the engine. Touches arrive on the UI
 * thread and wait in a queue until the next frame on the GL thread.
 */
public class ZRenderer implements GLSurfaceView.Renderer {
	/**
	 * Read when the surface is created and handed to the engine as is; it stays null unless
	 * something sets it.
	 */
	public AssetManager assetManager;
	private final ArrayList<MotionEvent> touchQueue = new ArrayList<MotionEvent>();

	public native boolean nativeBackPressed();

	public native void nativeMenuPressed();

	public native void nativeOnPause();

	public native void nativeOnResume();

	public native void nativeOnDestroy();

	public native void nativeSaveState(Bundle state);

	public native void nativeRestoreState(Bundle state);

	public native void nativeSurfaceViewDisplayCutoutApplied(int top, int bottom, int left, int right);

	public native void nativeSurfaceCreated(AssetManager assetManager);

	public native void nativeSurfaceChanged(int width, int height);

	public native void nativeDrawFrame();

	public native void nativeTouchEvent(MotionEvent event);

	public native void nativeAccelerometer(float x, float y, float z, int rotation);

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeSurfaceCreated(assetManager);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		ArrayList<MotionEvent> touches;
		synchronized (touchQueue) {
			// Copying under the lock lets the UI thread keep queuing while the native calls run.
			touches = new ArrayList<MotionEvent>(touchQueue);
			touchQueue.clear();
		}
		for (MotionEvent e : touches) {
			nativeTouchEvent(e);
			// Each event is a copy made in onTouchEvent, so it is recycled exactly once here.
			e.recycle();
		}
		nativeDrawFrame();
	}

	public boolean onTouchEvent(MotionEvent event) {
		synchronized (touchQueue) {
			touchQueue.add(MotionEvent.obtain(event));
		}
		return true;
	}

	public void clearTouchQueue() {
		synchronized (touchQueue) {
			// Discards queued touches without giving them to the engine, recycling each copy.
			for (MotionEvent e : touchQueue)
				e.recycle();
			touchQueue.clear();
		}
	}

	public void onSensorChanged(SensorEvent event, int rotation) {
		nativeAccelerometer(event.values[0], event.values[1], event.values[2], rotation);
	}
}
