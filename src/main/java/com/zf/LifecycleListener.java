package com.zf;

/**
 * A part that follows the game activity's resume, pause and destroy.
 */
public interface LifecycleListener {
	void zOnResume();

	void zOnPause();

	void zOnDestroy();
}
