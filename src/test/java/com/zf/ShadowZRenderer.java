/*
 * Robolectric shadow that replaces ZRenderer's native methods with recorders, each appending a
 * short string to the static calls list so tests can check which engine calls happened and in what
 * order. backHandled sets the value nativeBackPressed returns. The nested shadow does the same for
 * ZVideoActivity's static playback-finished call.
 */
package com.zf;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZRenderer.class)
public class ShadowZRenderer {
    /**
     * Copy-on-write because recorders may run off the test thread while tests read the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static boolean backHandled;

    @Implementation protected boolean nativeBackPressed() { calls.add("back"); return backHandled; }
    @Implementation protected void nativeMenuPressed() { calls.add("menu"); }
    @Implementation protected void nativeOnPause() { calls.add("pause"); }
    @Implementation protected void nativeOnResume() { calls.add("resume"); }
    @Implementation protected void nativeOnDestroy() { calls.add("destroy"); }
    @Implementation protected void nativeSaveState(Bundle b) { calls.add("save " + b.size()); }
    @Implementation protected void nativeRestoreState(Bundle b) { calls.add("restore " + b.getString("k")); }
    /**
     * Values are joined without separators, so 1,2,3,4 becomes "cutout 1234".
     */
    @Implementation protected void nativeSurfaceViewDisplayCutoutApplied(int t, int b, int l, int r) { calls.add("cutout " + t + b + l + r); }
    @Implementation protected void nativeDrawFrame() { calls.add("frame"); }
    @Implementation protected void nativeTouchEvent(MotionEvent e) { calls.add("touch " + e.getX()); }
    @Implementation protected void nativeAccelerometer(float x, float y, float z, int r) { calls.add("accel " + x + y + z + r); }

    @Implements(ZVideoActivity.class)
    public static class ShadowZVideoActivity {
        @Implementation protected static void nativePlaybackFinished() { calls.add("video"); }
    }
}
