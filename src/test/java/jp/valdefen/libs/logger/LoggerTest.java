/*
 * Checks that each Logger call writes to android.util.Log only while the static flag
 * Logger.logEnabled is on. logAll makes all eight calls under tag T and reads them back from
 * Robolectric's ShadowLog as "priority message cause" strings.
 */
package jp.valdefen.libs.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void switchOff() {
        // logEnabled is static; switching it off keeps the on state from leaking into other tests.
        Logger.logEnabled = false;
    }

    private static List<String> logAll() {
        Throwable tr = new Exception("cause");
        Logger.dLog("T", "d");
        Logger.dLog("T", "d", tr);
        Logger.eLog("T", "e");
        Logger.eLog("T", "e", tr);
        Logger.iLog("T", "i");
        Logger.iLog("T", "i", tr);
        Logger.wLog("T", "w");
        Logger.wLog("T", "w", tr);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            lines.add(item.type + " " + item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage()));
        }
        // Clearing the captured log makes each logAll call return only its own lines.
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void logEnabledSwitchesEveryCall() {
        assertEquals(new ArrayList<String>(), logAll());
        Logger.logEnabled = true;
        // Both dLog calls are expected at ERROR priority, not DEBUG, as the list below asserts.
        int e = Log.ERROR, i = Log.INFO, w = Log.WARN;
        assertEquals(List.of(e + " d", e + " d cause", e + " e", e + " e cause", i + " i", i + " i cause", w + " w", w + " w cause"),
                logAll());
    }
}
