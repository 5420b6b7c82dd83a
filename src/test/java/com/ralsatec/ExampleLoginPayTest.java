package com.ralsatec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.HostApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Login, switch account and pay, played from the example game as a player plays them: the game's
 * buttons, the SDK's pages (the activities it starts, opened in turn) and the game's printed callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleLoginPayTest extends ExamplePlay {
    @Test
    public void s3GuestLoginReachesTheGame() throws Exception {
        tap("login");
        guestLogin("login");
    }

    @Test
    public void s4SwitchAccountLogsInAgain() throws Exception {
        tap("login");
        guestLogin("login");
        tap("switch account");
        assertTrue(printed(), printed().contains("callExtendApi 3 true"));
        guestLogin("switchAccount");
    }

    @Test
    public void s8StorePayEndsUnpaid() throws Exception {
        tap("login");
        guestLogin("login");
        tap("pay gem_60");
        // the pay page lists the product from the product list
        await(() -> find(topWindow(), "gem_60") != null);
        assertNotNull(find(topWindow(), "gem_60"));
        tap("commit");
        awaitTap("Confirm");
        await(() -> printed().contains("pay on"));
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 onBillingSetupFinished code:3"));
    }
}
