package com.ralsatec.global.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.EmailPasswordLoginNewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's screens open from their layouts and their buttons act. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void confirmBoxShowsItsTextAndItsButtonCallsTheListener() {
        AtomicInteger clicks = new AtomicInteger();
        ProtocolTipDialog dialog = new ProtocolTipDialog(activity).setTitleText("Delete?").showDivider()
                .setContent("The account goes.")
                .setConfirmButton("OK", (d, which) -> clicks.incrementAndGet());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.protocol_tip_title)).getText().toString());
        dialog.findViewById(R.id.btnSure).performClick();
        assertEquals(1, clicks.get());
    }

    @Test
    public void passwordLoginPageOpensOnTheStackWithTheGivenEmail() {
        // The SDK's config is loaded, so the page shows its form at once.
        InitStateTracker.markReady(InitStateTracker.InitStep.Config);
        InitStateTracker.markReady(InitStateTracker.InitStep.Init_Req_Succ);
        DialogStack.createAndShowDialog(activity, EmailPasswordLoginNewDialog.class,
                DialogStack.createParams().add("key_email", "player@example.com"), false);
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog2 top = DialogStack.getTopDialog(activity);
        assertTrue(top instanceof EmailPasswordLoginNewDialog);
        assertTrue(top.isShowing());
        EditText email = top.findViewById(R.id.editTextEmail);
        assertEquals("player@example.com", email.getText().toString());
    }
}
