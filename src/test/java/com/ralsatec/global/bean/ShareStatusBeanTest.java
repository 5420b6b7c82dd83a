/*
 * Checks ShareStatusBean's rule of one outcome per share. launchAndReturn starts a share whose
 * report bumps a counter, marks the share method as called, then pauses and resumes the bean. Each
 * test then advances the main looper by 2 s, enough to run any pending wait, and counts the
 * reports.
 */
package com.ralsatec.global.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** One outcome per share: the share's own callback, or the wait after the user came back. */
@RunWith(RobolectricTestRunner.class)
public class ShareStatusBeanTest {
    private final ShareStatusBean bean = new ShareStatusBean();
    private int sent;

    private void launchAndReturn() {
        // callShareMethod is set after start and before onPause; without it, as in
        // noWaitWithoutALaunchedShare, coming back schedules no report.
        bean.start(() -> sent++);
        bean.callShareMethod = true;
        bean.onPause();
        bean.onResume();
    }

    @Test
    public void theWaitReportsOnceAndInterceptsTheLateCallback() {
        launchAndReturn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no callback from the share, the wait reports exactly once.
        assertEquals(1, sent);
        // Once the wait has reported, a late callback from the share itself is intercepted.
        assertTrue(bean.interceptOriginCallback());
    }

    @Test
    public void aCallbackBeforeTheWaitEndsIsTheOutcome() {
        launchAndReturn();
        // During the wait the share's own callback is still let through.
        assertFalse(bean.interceptOriginCallback());
        bean.signalCallback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The callback arrived first, so the wait sends nothing.
        assertEquals(0, sent);
    }

    @Test
    public void noWaitWithoutALaunchedShare() {
        bean.start(() -> sent++);
        bean.onPause();
        bean.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The pause and resume alone, with no share method called, never schedule a report.
        assertEquals(0, sent);
    }
}
