package com.zf;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's video player; the engine uses it through JNI.
 */
public class ZVideoPlayer {
	private final FragmentActivity activity;

	public ZVideoPlayer(FragmentActivity activity) {
		this.activity = activity;
	}
}
