/*
 * Tests the object that ServiceLocator.getInstance returns under Robolectric. Services registered
 * by class come back from both get and getService, and putting null makes get return null. clear
 * drops the services and the activity but leaves the event bus that getInstance still hands out.
 */
package services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    private final ServiceLocator locator = ServiceLocator.getInstance();

    @After
    public void tearDown() {
        // Both tests write into what getInstance returns, so clearing after each one keeps one
        // test's services and activity out of the next.
        locator.clear();
    }

    @Test
    public void registeredServicesAreFoundByClassAndPutOfNullRemoves() {
        StringBuilder service = new StringBuilder();
        locator.register(StringBuilder.class, service);
        assertSame(service, locator.get(StringBuilder.class));
        assertSame(service, locator.getService(StringBuilder.class));

        locator.put(StringBuilder.class, null);
        assertNull(locator.get(StringBuilder.class));
    }

    @Test
    public void clearDropsServicesAndActivityButKeepsTheOneBus() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        locator.setActivity(activity);
        locator.put(Integer.class, 7);
        Object bus = locator.getEventBus();

        locator.clear();

        assertNull(locator.getActivity());
        assertNull(locator.get(Integer.class));
        assertSame(bus, ServiceLocator.getInstance().getEventBus());
    }
}
