package com.zf;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's activities service; the engine uses it through JNI.
 */
public class ZActivities {
	private final FragmentActivity activity;

	public ZActivities(FragmentActivity activity) {
		this.activity = activity;
	}
}
