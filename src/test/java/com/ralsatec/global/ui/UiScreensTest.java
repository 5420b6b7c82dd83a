/*
 * Opens SDK dialogs in a Robolectric activity and drives them through their views. A
 * ProtocolTipDialog is built with chained setters, and its confirm button is clicked. The two
 * other tests open pages through DialogStack with named params and idle the main looper so showing
 * completes. They then get the page from DialogStack.getTopDialog and check its fields or what a
 * click leads to.
 */
package com.ralsatec.global.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.email.EmailResetPwdDialog;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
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
        // A fresh, set-up activity for each test hosts the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void confirmBoxShowsItsTextAndItsButtonCallsTheListener() {
        AtomicInteger clicks = new AtomicInteger();
        // The setters return the dialog, so the title, divider, content and confirm button are set
        // in one chain; the button's listener counts clicks.
        ProtocolTipDialog dialog = new ProtocolTipDialog(activity).setTitleText("Delete?").showDivider()
                .setContent("The account goes.")
                .setConfirmButton("OK", (d, which) -> clicks.incrementAndGet());
        dialog.show();
        // Runs queued main-looper work so the dialog's views are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.protocol_tip_title)).getText().toString());
        dialog.findViewById(R.id.btnSure).performClick();
        // One click calls the listener exactly once.
        assertEquals(1, clicks.get());
    }

    @Test
    public void passwordLoginPageOpensOnTheStackWithTheGivenEmail() {
        // The SDK's config is loaded, so the page shows its form at once.
        InitStateTracker.markReady(InitStateTracker.InitStep.Config);
        InitStateTracker.markReady(InitStateTracker.InitStep.Init_Req_Succ);
        // The key_email param is what must fill the email field checked below.
        DialogStack.createAndShowDialog(activity, EmailPasswordLoginNewDialog.class,
                DialogStack.createParams().add("key_email", "player@example.com"), false);
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog2 top = DialogStack.getTopDialog(activity);
        assertTrue(top instanceof EmailPasswordLoginNewDialog);
        assertTrue(top.isShowing());
        EditText email = top.findViewById(R.id.editTextEmail);
        assertEquals("player@example.com", email.getText().toString());
    }

    @Test
    public void bindPasswordPageHandsTheAccountOnAndReturnsToTheCodePage() {
        AtomicInteger bound = new AtomicInteger();
        OnLoginListener listener = new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
                bound.incrementAndGet();
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
            }
        };
        // func_type 2 together with a bind_listener, email and token opens the password page in
        // the mode that hands the account to the listener.
        DialogStack.createAndShowDialog(activity, EmailResetPwdDialog.class, DialogStack.createParams()
                .add("func_type", 2).add("bind_listener", listener).add("email", "player@example.com")
                .add("token", "t1"), false);
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog2 page = DialogStack.getTopDialog(activity);
        ((EditText) page.findViewById(R.id.et_pwd1)).setText("abc12345");
        ((EditText) page.findViewById(R.id.et_pwd2)).setText("abc12345");
        page.findViewById(R.id.btn_next).performClick();
        // Runs the work the click posted, which must end in the listener's success callback and a
        // new top page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bound.get());
        // After binding, the top of the stack is the verification-code page again.
        assertTrue(DialogStack.getTopDialog(activity) instanceof EmailSendVerifyCodeDialog);
    }
}
