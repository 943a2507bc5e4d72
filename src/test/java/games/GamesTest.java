/*
 * Checks two helpers of the games code: a ResultForwarder tells its listener once for a result and
 * once for a failure, and GamesLog writes debug and warning lines under the tag Games.
 */
package games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Counts listener calls; JUnit creates a new instance per test, so each test starts it at
     * zero.
     */
    private int told;

    @Test
    public void resultForwarderTellsItsListenerOnResultAndFailure() {
        ResultForwarder forwarder = new ResultForwarder(new GamesClient(), () -> told++);
        forwarder.setResult("result");
        assertEquals(1, told);
        forwarder.setFailedResult(new Status(4));
        assertEquals(2, told);
    }

    @Test
    public void gamesLogWritesThroughTheLoggerNamedGames() {
        Throwable error = new RuntimeException();
        GamesLog.logDebug("A", "one");
        GamesLog.logWarnWithError("B", "two", error);
        List<LogItem> logs = ShadowLog.getLogsForTag("Games");
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // The message is the given tag, a colon and the text.
        assertEquals("A: one", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertSame(error, logs.get(1).throwable);
    }
}
