/*
 * Checks that a line written through Logger comes back from LogStore.loadLogs with the same tag
 * and message and with level "e".
 */
package com.ralsatec.global.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralsatec.global.bean.LogBean;
import com.ralsatec.global.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The logs that the issue upload sends are the SDK's own log lines. */
@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
    @Test
    public void loggedLinesAreKeptForTheUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.init(app);
        Logger.e("hgsdk.test", "payment page failed");
        boolean found = false;
        // Loads up to 100 times, because the line may be stored only after the first load; once
        // any round finds a match, found stays true.
        for (int i = 0; i < 100 && !found; i++) {
            AtomicReference<List<LogBean>> logs = new AtomicReference<>();
            LogStore.getInstance(app).loadLogs(app, logs::set);
            // Each load is waited on for up to 50 × 10 ms, and main-looper tasks run between
            // sleeps so a callback posted there can deliver the list.
            for (int j = 0; j < 50 && logs.get() == null; j++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (LogBean log : logs.get()) {
                found |= log.getMessage().equals("payment page failed") && log.getTag().equals("hgsdk.test")
                        && log.getLevel().equals("e");
            }
        }
        assertTrue(found);
    }
}
