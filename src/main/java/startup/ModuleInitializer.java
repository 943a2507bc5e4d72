package startup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.bridge.GameBridge;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.billing.google.GoogleIapManager;
import services.ServiceLocator;
import threads.GameThreadManager;

/**
 * Registers, once each, the modules the game view and the engine look up in ServiceLocator. It
 * runs at application create and again from the game view; the modules need the activity, so
 * nothing happens before one is set.
 */
public final class ModuleInitializer {
    private ModuleInitializer() {
    }

    public static void initialize() {
        ServiceLocator locator = ServiceLocator.getInstance();
        Activity activity = locator.getActivity();
        if (activity == null) {
            return;
        }
        if (locator.get(ZSystemInfo.class) == null) {
            locator.register(ZSystemInfo.class, new ZSystemInfo(activity));
        }
        GameBridge.init();
        if (locator.get(GameThreadManager.class) == null) {
            locator.register(GameThreadManager.class, new GameThreadManager());
        }
        // Its field initializer reads GameThreadManager from the locator: registered above. init()
        // may report to the game thread at once (no store), and the view starts that thread only
        // after this, so init() runs next on the UI thread.
        if (locator.get(GoogleIapManager.class) == null) {
            GoogleIapManager billing = new GoogleIapManager();
            locator.register(GoogleIapManager.class, billing);
            new Handler(Looper.getMainLooper()).post(billing::init);
        }
    }
}
