/*
 * Holds one process-wide map from class to service object, plus the application context, the
 * current activity and a single event bus. Callers register a service under a class key and look
 * it up by the same key. The map, context and activity are read and written under the instance's
 * lock.
 */
package services;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of the app's services by class, with the application context, the current
 * activity and the one event bus.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final EventBus eventBus = new EventBus();
    private Context context;
    private Activity activity;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Keeps the application context of whatever context is passed, not the passed context
        // itself.
        this.context = context.getApplicationContext();
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    public <T> void register(Class<T> type, T service) {
        put(type, service);
    }

    /**
     * Passing a null service removes the key, so a later get for that class returns null.
     */
    public synchronized <T> void put(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    public synchronized <T> T get(Class<T> type) {
        // The class key also casts the stored value to the requested type.
        return type.cast(services.get(type));
    }

    public <T> T getService(Class<T> type) {
        return get(type);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public synchronized void clear() {
        // Drops the services and the activity; the context and the event bus stay.
        services.clear();
        activity = null;
    }
}
