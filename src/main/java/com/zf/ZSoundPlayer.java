package com.zf;

import android.content.res.AssetManager;

/**
 * The engine's sound player over the game's assets; the engine uses it through JNI.
 */
public class ZSoundPlayer {
	private final AssetManager assets;

	public ZSoundPlayer(AssetManager assets) {
		this.assets = assets;
	}
}
