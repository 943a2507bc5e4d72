/*
 * Loads the native "game" library once when the class initialises and supplies a GameView as the
 * activity's view. It subscribes the activity itself to the accelerometer at game rate from resume
 * until pause, and unsubscribes before the superclass pauses.
 */
package com.zf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.RelativeLayout;

/**
 * The launcher activity: loads the engine and hosts a GameView. It follows the accelerometer while
 * resumed.
 */
public class GameActivity extends ZActivity {
	static {
		System.loadLibrary("game");
	}

	@Override
	protected AbstractGameView createView(RelativeLayout relativeLayout) {
		return new GameView(this, relativeLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Devices without an accelerometer simply get no sensor events.
		if (accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onPause();
	}
}
