package threads;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import services.ServiceLocator;

/**
 * Runs work on the game's GL thread (through the registered GLSurfaceView) or on the activity's
 * UI thread.
 */
public class GameThreadManager {
    public void runOnGameThread(Runnable task) {
        GLSurfaceView view = ServiceLocator.getInstance().get(GLSurfaceView.class);
        if (view != null) {
            view.queueEvent(task);
        }
    }

    public void runOnUIThread(Runnable task) {
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
