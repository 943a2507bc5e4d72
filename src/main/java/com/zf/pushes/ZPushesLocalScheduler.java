package com.zf.pushes;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's local push scheduler; the engine uses it through JNI.
 */
public class ZPushesLocalScheduler {
	private final FragmentActivity activity;

	public ZPushesLocalScheduler(FragmentActivity activity) {
		this.activity = activity;
	}
}
