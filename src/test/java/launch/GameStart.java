/*
 * Gets the launch intent from the package manager, loads the named activity class by reflection
 * and builds it with that intent. It then prints ShadowLog's captured entries in a letter/tag:
 * message form.
 */
package launch;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: the application, then the manifest's launcher activity up to resumed; prints the app's log. */
@RunWith(GameRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // item.type is an android.util.Log priority from 2 (VERBOSE) to 7 (ASSERT), so the two
            // leading ? characters only fill indexes 0 and 1; for example, priority 4 picks I.
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? "\n" + item.throwable : ""));
        }
    }
}
