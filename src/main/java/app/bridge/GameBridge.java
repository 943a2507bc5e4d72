/*
 * Creates one GamePreferences store named "CTR2", registers it in the ServiceLocator and exposes
 * it through a PreferencesWrapper returned by getWrapper. init does nothing while a
 * GamePreferences is already registered. The destroy event applies the preferences, clears every
 * static and locator reference and unregisters the subscriber, so a later init rebuilds
 * everything.
 */
package app.bridge;

import com.zf.GamePreferences;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class GameBridge {
    private static PreferencesWrapper m_wrapperInstance;
    private static GameBridge m_lifecycleInstance;

    private GameBridge() {
        ServiceLocator.getInstance().getEventBus()
                .register(this);
    }

    /**
     * Returns null before init and after the destroy event.
     */
    public static Object getWrapper() {
        return m_wrapperInstance;
    }

    public static void init() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        if (serviceLocator.get(GamePreferences.class) == null) {
            GamePreferences preferences = new GamePreferences(serviceLocator.getActivity(), "CTR2");
            serviceLocator.put(GamePreferences.class, preferences);
            // The constructor subscribes this object to the event bus, and the static field keeps
            // a reference to it.
            m_lifecycleInstance = new GameBridge();
            m_wrapperInstance = new PreferencesWrapper(preferences);
        }
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        ServiceLocator.getInstance().getEventBus().unregister(this);
        GamePreferences preferences = GamePreferences.instance;
        if (preferences != null) {
            // Calls apply on the static instance before that instance is cleared; skipped when
            // none exists.
            preferences.apply();
        }
        GamePreferences.instance = null;
        ServiceLocator.getInstance().put(GamePreferences.class, null);
        m_lifecycleInstance = null;
        m_wrapperInstance = null;
    }
}
