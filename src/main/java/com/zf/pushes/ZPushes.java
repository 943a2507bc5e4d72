package com.zf.pushes;

import com.zf.LifecycleListener;

/**
 * The push that started or reached the game, read by the engine: its type, id, title and message.
 */
public class ZPushes implements LifecycleListener {
	public enum PushType {
		None
	}

	public static int pushType = PushType.None.ordinal();
	public static int pushId = -1;
	public static String pushTitle = "";
	public static String pushMessage = "";

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnDestroy() {
	}
}
