package com.zf.ytplayer;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's web player; the engine uses it through JNI.
 */
public class ZWebPlayer {
	private final FragmentActivity activity;

	public ZWebPlayer(FragmentActivity activity) {
		this.activity = activity;
	}
}
