package tracking;

import android.content.Context;

/**
 * The install tracker: keeps the application context and the tracker's name.
 */
public final class CtrTracker {
    private static Context context;
    private static String name;

    private CtrTracker() {
    }

    public static synchronized void init(Context context, String name) {
        CtrTracker.context = context;
        CtrTracker.name = name;
    }
}
