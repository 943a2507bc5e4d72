package com.zf;

import android.content.Intent;

/**
 * Receives the game activity's results; returning true consumes the result, so the listeners
 * after this one don't see it.
 */
public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
