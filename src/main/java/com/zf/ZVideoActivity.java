package com.zf;

/**
 * Video playback; tells the engine when playback has ended.
 */
public class ZVideoActivity {
	public static native void nativePlaybackFinished();
}
