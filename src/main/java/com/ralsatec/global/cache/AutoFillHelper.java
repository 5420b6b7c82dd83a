/*
 * Places an e-mail quick-fill bar directly above the soft keyboard inside a dialog window, then
 * moves input focus from the dialog's text field into the bar once the bar sits in place. attach
 * builds a helper and wires focus, attach and layout listeners on the target field. refreshLayout
 * adds a full-size FrameLayout overlay to the decor view with the bar inside it, plus
 * global-layout, insets and (API 30+) insets-animation callbacks that all lead into onImeGeometry.
 * onImeGeometry works out the keyboard top in overlay coordinates, places the bar with a top
 * margin and drives a presentation state machine (hidden, preparing, presented, dismissing),
 * followed by a focus-handoff state machine. The host calls onPause, onResume and release, and on
 * API 30+ the window's soft-input mode is set to adjust-nothing while an editor is focused and
 * restored afterwards.
 */
package com.ralsatec.global.cache;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.LocaleList;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.EmailSuffixQuickFillView;

import java.util.List;
import java.util.Locale;

public class AutoFillHelper {

    /**
     * Counter shared by every instance and incremented once per debug log line, so log lines can
     * be put in order.
     */
    private static int debugSeq;

    /**
     * Created lazily by attachOverlay and added to the decor view with the bar as its child. Most
     * keyboard-top values in this class (imeTopOverlay, pendingImeTop, presentedImeTopOverlay) are
     * Y offsets from this view's top on screen.
     */
    private FrameLayout overlayView;
    /**
     * Set once the insets listener or animation callback is on overlayView; attachOverlay clears
     * both flags when it re-adds the overlay, so the next refresh installs them again.
     */
    private boolean insetsListenerInstalled = false;
    private boolean animationCallbackInstalled = false;
    /**
     * imeCurrentHeight is the latest height from onProgress and imeUpperHeight the larger bound
     * from onStart. Both are zeroed in onPrepare and again when an animation ends with the
     * keyboard hidden, so imeUpperHeight > 0 means a shown keyboard height is known for the
     * current animation.
     */
    private int imeCurrentHeight = 0;
    private int imeUpperHeight = 0;
    /**
     * True from onPrepare to onEnd of a keyboard animation; while it is set, presentRunnable,
     * handoffRunnable and updateHandoff return without moving focus or showing the bar.
     */
    private boolean imeAnimating = false;
    /**
     * Records whether the bar was already presented when the current keyboard animation began;
     * onImeGeometry uses it as one sign that a keyboard that now reports hidden had been up.
     */
    private boolean animStartedVisible = false;
    /**
     * Last keyboard heights of at least 64dp, stored per orientation by updateImeHeight and read
     * back by cachedImeHeight when the live insets give no usable top.
     */
    private int landscapeImeHeight = 0;
    private int portraitImeHeight = 0;
    /**
     * Set when presentRunnable shows the bar and cleared by hideQuickFill and dismissPresentation;
     * onPause reads it to decide whether focus should come back on resume.
     */
    private boolean keyboardShowing = false;
    /**
     * Once true, most runnables and callbacks return at once; initListeners sets it back to false.
     */
    private boolean released = false;

    /**
     * True between onResume and onPause; focusTargetRunnable and scheduleTargetFocus do nothing
     * while it is false.
     */
    private boolean active = false;
    /**
     * Set in onPause only when an editor was focused and the bar was showing; cleared when
     * focusTargetRunnable runs or gives up, or when the target loses focus through the user.
     */
    private boolean refocusOnResume = false;
    /**
     * Held true only while onPause moves focus off the editors, so the focus listeners skip their
     * focus-loss handling for that move.
     */
    private boolean ignoringFocusChanges = false;
    /**
     * Held true while focusTargetRunnable requests focus, so the target's focus listener does not
     * apply IME options that were just applied.
     */
    private boolean applyingFocus = false;

    /**
     * True only while focus is being requested for the bar. isEditorActive reports true during
     * that window, so the target losing focus mid-transfer is not taken as the editor closing.
     */
    private boolean transferring = false;
    /**
     * One of the PRESENTATION_* values; moves HIDDEN to PREPARING in beginPresentation, PREPARING
     * to PRESENTED in presentRunnable, PRESENTED to DISMISSING in dismissPresentation, and
     * DISMISSING to HIDDEN in onImeHidden, while hideQuickFill jumps straight to HIDDEN.
     */
    private int presentation = PRESENTATION_HIDDEN;
    /**
     * presented* values hold the keyboard top the bar was last placed against; -1 means unknown.
     * The screen value stays comparable when the overlay itself moves, while the overlay value is
     * what the top margin is computed from.
     */
    private String presentedSource = "none";
    private int presentedImeTopOverlay = -1;
    private int presentedImeTopScreen = -1;
    /**
     * Candidate keyboard top recorded by schedulePresent and read when presentRunnable runs, in
     * overlay and screen coordinates; -1 when unknown or when the bar is placed from the target
     * field instead.
     */
    private int imeTopOverlay = -1;
    private int imeTopScreen = -1;
    /**
     * Name of the geometry source that last scheduled presentation, copied into presentedSource
     * once the bar is shown.
     */
    private String scheduleSource = "none";
    /**
     * presentScheduled stops presentRunnable from being posted twice; presentRetries counts frames
     * spent waiting for the bar to line up with the keyboard top.
     */
    private boolean presentScheduled = false;
    private int presentRetries = 0;
    /**
     * Host-pan settling state. While adjust-nothing is set but the overlay still sits away from
     * the window top, the keyboard top is held as a fixed screen Y anchor and re-projected into
     * overlay coordinates each frame until two frames in a row show no offset or 500 ms pass.
     */
    private boolean hostPanSettling = false;
    private long hostPanSettleStartMs = 0L;
    private int hostPanStableFrames = 0;
    private int hostPanAnchorImeTopScreen = -1;
    /**
     * True while hideQuickFill or dismissPresentation clears the bar's focus, so the bar's
     * focus-loss callback returns without acting; dismissPresentation leaves it true until
     * onImeHidden or beginPresentation resets it.
     */
    private boolean hiding = false;
    /**
     * Only gates a single log line the first time the target-field fallback becomes ready in a
     * session.
     */
    private boolean thirdPartyFallbackReady = false;
    /**
     * States of the presentation machine; presentationName turns them into log text.
     */
    private static final int PRESENTATION_HIDDEN = 0;
    private static final int PRESENTATION_PREPARING = 1;
    private static final int PRESENTATION_PRESENTED = 2;
    private static final int PRESENTATION_DISMISSING = 3;
    /**
     * States of the focus handoff from the target field to the bar; handoffStateName turns them
     * into log text.
     */
    private static final int HANDOFF_IDLE = 0;
    private static final int HANDOFF_WAIT_IME = 1;
    private static final int HANDOFF_WAIT_LAYOUT = 2;
    private static final int HANDOFF_QUICK_ACTIVE = 3;
    private static final String DEBUG_TAG = "EmailEditorJitterV4";

    /**
     * handoffAttempt counts retry frames in handoffRunnable; pendingImeTop is the overlay keyboard
     * top the handoff checks the bar against, -1 when none.
     */
    private int handoffState = HANDOFF_IDLE;
    private int handoffAttempt = 0;
    private int pendingImeTop = -1;

    /**
     * Soft-input mode read from the window the first time an override starts, written back by
     * clearSoftInputOverride.
     */
    private int originalSoftInputMode = 0;
    /**
     * softInputCaptured means originalSoftInputMode holds a real value; adjustNothingApplied means
     * this helper has set adjust-nothing and must restore the captured mode.
     */
    private boolean softInputCaptured = false;
    private boolean adjustNothingApplied = false;
    /**
     * Uptime when the current editing session began, 0 when none; shouldUseTargetFallback measures
     * its warm-up delays from it.
     */
    private long sessionStartMs = 0L;
    /**
     * True once any source reported keyboard geometry this session. It allows dismissal when the
     * keyboard later reports hidden and blocks the target-field fallback.
     */
    private boolean sawImeEvidence = false;
    /**
     * Last log signatures, used so identical geometry, window and position states are logged only
     * once in a row.
     */
    private String lastTargetDebug = "";
    private String lastWindowDebug = "";
    private String lastCheckDebug = "";
    /**
     * Last bucketed animation progress, used only to log onProgress when the bucket changes.
     */
    private int lastAnimProgress = Integer.MIN_VALUE;
    /**
     * Retry counters for focusTargetRunnable and retryLayoutRunnable, each reset when its chain is
     * rescheduled.
     */
    private int targetFocusRetries = 0;
    private int layoutRetries = 0;
    /**
     * Target selection saved in onPause and clamped back in by restoreSelection; -1 means nothing
     * saved.
     */
    private int savedSelectionStart = -1;
    private int savedSelectionEnd = -1;
    /**
     * lastLayoutMode 2 means applyTopMargin has set top-anchored params; attachOverlay resets both
     * fields so the next applyTopMargin calls setLayoutParams even when the values already match.
     */
    private int lastLayoutMode = 0;
    private int lastTopMargin = Integer.MIN_VALUE;
    /**
     * Warm-up delays for the target-field fallback: after 220 ms it may start if the input method
     * reports the editor active, and after 700 ms it starts regardless. Host-pan waiting in
     * presentRunnable is cut off after 500 ms.
     */
    private static final long THIRD_PARTY_WARMUP_MS = 700L;
    private static final long THIRD_PARTY_TARGET_FALLBACK_WARMUP_MS = 220L;
    private static final long HOST_PAN_SETTLE_TIMEOUT_MS = 500L;

    /**
     * Window, target field and bar are passed in by attach; the listener fields are kept so
     * release can remove exactly what was added.
     */
    private Window window;
    private EditText targetInput;
    private EmailSuffixQuickFillView quickFill;
    private ViewTreeObserver treeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * The target's focus listener found at init; the replacement listener forwards to it, and
     * release puts it back.
     */
    private View.OnFocusChangeListener originalFocusListener;
    private View.OnFocusChangeListener targetFocusListener;
    private View.OnAttachStateChangeListener targetAttachListener;
    private View.OnLayoutChangeListener targetLayoutListener;

    /**
     * Posted once by onResume so refreshLayout runs again after the current frame.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout();
        }
    };

    /**
     * Re-runs refreshLayout every 120 ms while an editor is active, catching geometry changes that
     * no listener reports.
     */
    private final Runnable retryLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once released or without a window.
            if (released || window == null) return;
            View decorView = window.getDecorView();
            if (decorView == null) return;
            refreshLayout();
            // With layoutRetries reset to 0 by scheduleLayoutRetry, the chain runs ten times in
            // all, nine of them delayed, about 1.08 s from the first run to the last.
            if (isEditorActive() && ++layoutRetries < 10) {
                decorView.postDelayed(this, 120L);
            }
        }
    };

    /**
     * Runs on the bar's next animation frame and shows the bar only when presentation is still
     * preparing, an editor is active, no keyboard animation is running, any host pan has settled
     * and the bar lines up with the keyboard top, then starts the focus handoff.
     */
    private final Runnable presentRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so schedulePresent can post again, even on the paths that return
            // below.
            presentScheduled = false;
            if (released || window == null || quickFill == null) return;
            // State may have changed between scheduling and this frame, for example hidden by
            // focus loss.
            if (presentation != PRESENTATION_PREPARING || !isEditorActive()) {
                logDebugState("PRESENT_ABORT", "reason=state_or_editor_inactive");
                return;
            }
            // Returns without reposting; onEnd clears imeAnimating and calls onImeGeometry, which
            // schedules presentation again.
            if (imeAnimating) {
                logDebugState("PRESENT_WAIT", "reason=ime_animation_running");
                return;
            }

            View decorView = window.getDecorView();
            if (decorView == null) return;
            // While the window is still panning, the bar is pinned to the anchored screen Y before
            // any check.
            if (hostPanSettling) {
                syncHostPanAnchor(decorView);
                boolean stable = isHostPanStable(decorView);
                long elapsed = hostPanSettleStartMs > 0L
                        ? SystemClock.uptimeMillis() - hostPanSettleStartMs
                        : 0L;
                // Reposts every frame until stable or timed out. Example: not stable at 300 ms
                // elapsed reposts; not stable at 510 ms logs the timeout and presents at the
                // anchor position.
                if (!stable && elapsed < HOST_PAN_SETTLE_TIMEOUT_MS) {
                    presentScheduled = true;
                    logDebugState("PRESENT_WAIT", "reason=host_pan_settling elapsed=" + elapsed
                            + " stableFrames=" + hostPanStableFrames
                            + " overlayScreenY=" + getScreenY(overlayView)
                            + " anchorImeTopScreen=" + hostPanAnchorImeTopScreen);
                    quickFill.postOnAnimation(this);
                    return;
                }
                // On timeout the bar is shown at the anchor re-projected through
                // syncHostPanAnchor, even though the overlay may still be moving.
                if (!stable) {
                    logDebugState("PRESENT_HOST_PAN_WAIT_TIMEOUT",
                            "elapsed=" + elapsed
                                    + " overlayScreenY=" + getScreenY(overlayView)
                                    + " anchorImeTopScreen=" + hostPanAnchorImeTopScreen);
                    syncHostPanAnchor(decorView);
                } else {
                    logHostPanEnd("before_present_stable");
                    // Once settled, the overlay has moved, so the screen keyboard top is converted
                    // to overlay coordinates again and the bar placed there.
                    if (imeTopScreen >= 0) {
                        imeTopOverlay = toOverlayY(imeTopScreen);
                        applyOverlayImeTop(imeTopOverlay, decorView);
                    }
                }
            }

            // Applies only when a keyboard top is known; target-fallback presentations with -1
            // skip it. Counts 0 to 3 repost, so the bar waits at most four extra frames before
            // being shown anyway.
            if (imeTopOverlay >= 0 && !isImeTopSafe(imeTopOverlay)) {
                if (presentRetries++ < 4) {
                    presentScheduled = true;
                    logDebugState("PRESENT_WAIT_LAYOUT", debugImeState(imeTopOverlay));
                    quickFill.postOnAnimation(this);
                    return;
                }
            }
            // Reset so a later presentation gets its own four-frame allowance.
            presentRetries = 0;

            // The bar was INVISIBLE while preparing, so it already has a layout; bringing it
            // forward keeps it above siblings in the overlay.
            quickFill.bringToFront();
            quickFill.setVisibility(View.VISIBLE);
            presentation = PRESENTATION_PRESENTED;
            presentedSource = scheduleSource;
            presentedImeTopOverlay = imeTopOverlay;
            // Prefers the stored screen value, else derives it from the overlay's screen Y.
            // Example: overlay at screen Y 80 and overlay top 1200 give 1280; with neither known
            // it is -1.
            presentedImeTopScreen = imeTopScreen >= 0
                    ? imeTopScreen
                    : (presentedImeTopOverlay >= 0 && overlayView != null
                    ? getScreenY(overlayView) + presentedImeTopOverlay
                    : -1);
            keyboardShowing = true;
            logDebugState("PRESENTED", "source=" + presentedSource
                    + " imeTopOverlay=" + presentedImeTopOverlay
                    + " imeTopScreen=" + presentedImeTopScreen
                    + " hostPanSettling=" + hostPanSettling);
            // With a known keyboard top the full handoff runs; without one only
            // transferFallbackFocus is tried, and it moves focus only when adjust-nothing has been
            // applied.
            if (presentedImeTopOverlay >= 0) {
                updateHandoff(presentedImeTopOverlay, window.getDecorView());
            } else {
                transferFallbackFocus();
            }
        }
    };

    /**
     * Runs one frame at a time after updateHandoff and moves focus into the bar only when the
     * target still holds focus, the bar is visible and laid out, and pendingImeTop is both inside
     * the overlay and lined up with the bar.
     */
    private final Runnable handoffRunnable = new Runnable() {
        @Override
        public void run() {
            logDebugState("HANDOFF_RUN_ENTER", "attempt=" + handoffAttempt + " pendingImeTop=" + pendingImeTop);
            // Any abort resets the handoff to IDLE and disables focus on the bar.
            if (released || window == null || quickFill == null) {
                logDebugState("HANDOFF_RUN_ABORT", "reason=detached_or_missing");
                resetHandoff();
                return;
            }
            View decorView = window.getDecorView();
            if (decorView == null) {
                resetHandoff();
                return;
            }
            // Parks in WAIT_IME without reposting.
            if (imeAnimating) {
                logDebugState("HANDOFF_RUN_WAIT", "reason=ime_animation_running");
                handoffState = HANDOFF_WAIT_IME;
                return;
            }
            // Focus already reached the bar, for example by a tap, so the handoff is finished.
            if (quickFill.hasQuickFocus()) {
                logDebugState("HANDOFF_RUN_DONE", "reason=quick_already_focused");
                handoffState = HANDOFF_QUICK_ACTIVE;
                return;
            }
            // The target must still be shown and focused and the bar visible; otherwise there is
            // nothing to hand over.
            if (targetInput == null || !targetInput.isShown() || !targetInput.hasFocus() || quickFill.getVisibility() != View.VISIBLE) {
                logDebugState("HANDOFF_RUN_ABORT", "reason=target_or_quick_not_ready");
                resetHandoff();
                return;
            }

            EditText quickEditText = quickFill.getQuickInput();
            if (quickEditText == null) {
                logDebugState("HANDOFF_RUN_ABORT", "reason=quick_editor_null");
                resetHandoff();
                return;
            }
            // Zero sizes mean the bar or its editor has not been laid out yet; the keyboard-top
            // checks make sure the bar has reached its final position.
            if (quickFill.getWidth() <= 0
                    || quickFill.getHeight() <= 0
                    || quickEditText.getWidth() <= 0
                    || quickEditText.getHeight() <= 0
                    || !isImeTopValid(pendingImeTop, decorView)
                    || !isImeTopSafe(pendingImeTop)) {
                logDebugState("HANDOFF_RUN_RETRY", debugImeState(pendingImeTop));
                // Attempts 1 to 8 repost on the next frame; the ninth failure gives up, parks in
                // WAIT_IME and resets the counter.
                if (++handoffAttempt <= 8) {
                    postHandoffNextFrame();
                } else {
                    handoffState = HANDOFF_WAIT_IME;
                    handoffAttempt = 0;
                    logDebugState("HANDOFF_RUN_GIVE_UP", debugImeState(pendingImeTop));
                }
                return;
            }

            // transferFocusToQuick repeats the focus and visibility checks itself.
            logDebugState("HANDOFF_RUN_SAFE", debugImeState(pendingImeTop));
            transferFocusToQuick();
        }
    };

    /**
     * After a resume, puts focus, selection and the keyboard back on the target field. It waits
     * until the field is attached and its window has focus, retrying every 100 ms.
     */
    private final Runnable focusTargetRunnable = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            // Only runs while resumed and when onPause asked for refocus.
            if (!active || !refocusOnResume || targetInput == null) return;

            // Counts 0 to 4 repost, so five delayed retries (about 500 ms) before refocus is
            // dropped.
            if (!targetInput.isAttachedToWindow() || !targetInput.hasWindowFocus()) {
                if (targetFocusRetries++ < 5) {
                    targetInput.postDelayed(this, 100L);
                } else {
                    refocusOnResume = false;
                }
                return;
            }

            // Refocus is cleared before requestFocus so the focus listener's path does not
            // schedule it again.
            refocusOnResume = false;
            // The overlay was made focusable in onPause to hold focus; turning that off lets the
            // target take focus back.
            applyingFocus = true;
            applyEnglishImeOptions(targetInput);
            if (overlayView != null) overlayView.setFocusableInTouchMode(false);
            targetInput.requestFocus();
            restoreSelection();
            applyingFocus = false;

            // restartInput makes the input method reload the options applied above before the
            // keyboard is asked to show.
            InputMethodManager imm = (InputMethodManager) targetInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(targetInput);
                imm.showSoftInput(targetInput, InputMethodManager.SHOW_IMPLICIT);
            }
            // Runs refresh passes over the following second while the keyboard comes up.
            scheduleLayoutRetry();
        }
    };

    /**
     * Instances come only from attach, which also calls initListeners.
     */
    private AutoFillHelper(Window window, EditText targetInput, EmailSuffixQuickFillView quickFill) {
        this.window = window;
        this.targetInput = targetInput;
        this.quickFill = quickFill;
    }

    /**
     * Moves focus into the bar after a presentation that had no keyboard top, but only while
     * presented, the target focused and the bar not yet focused.
     */
    private void transferFallbackFocus() {
        if (released
                || quickFill == null
                || targetInput == null
                || presentation != PRESENTATION_PRESENTED
                || quickFill.hasQuickFocus()
                || !targetInput.hasFocus()) {
            return;
        }
        // Only done on API 30+ with adjust-nothing applied; otherwise only a log line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && adjustNothingApplied) {
            // transferring makes isEditorActive stay true and the target's focus listener skip
            // hiding while focus moves; the finally block clears it even if the request throws.
            transferring = true;
            try {
                boolean focused = quickFill.requestQuickFocus();
                logDebugState("FALLBACK_TRANSFER_RESULT", "focused=" + focused);
                if (focused) {
                    handoffState = HANDOFF_QUICK_ACTIVE;
                }
            } finally {
                transferring = false;
            }
        } else {
            logDebugState("FALLBACK_TRANSFER_SKIPPED", "reason=no_adjustNothing");
        }
    }

    /**
     * Clears both references whether or not removal succeeds; an observer that is no longer alive
     * is skipped, and removal errors are ignored.
     */
    private void removeGlobalLayoutListener() {
        if (globalLayoutListener == null) {
            treeObserver = null;
            return;
        }
        try {
            // Only the observer the listener was added to is used, because decor views can hand
            // out a new observer after reattaching.
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        } catch (Throwable ignored) {
        }
        globalLayoutListener = null;
        treeObserver = null;
    }

    /**
     * Cancels the pending handoff frame and returns the handoff to IDLE with no keyboard top.
     */
    private void resetHandoff() {
        logDebugState("HANDOFF_RESET", "");
        cancelHandoff();
        handoffState = HANDOFF_IDLE;
        handoffAttempt = 0;
        pendingImeTop = -1;
        // A bar that already holds focus keeps it; otherwise it is made unfocusable so a stray tap
        // cannot take focus before the next handoff.
        if (quickFill != null && !quickFill.hasQuickFocus()) {
            quickFill.setQuickFocusEnabled(false);
        }
    }

    /**
     * Ends the editing session, so the next setSoftInputOverride starts fresh warm-up timing and
     * evidence.
     */
    private void clearTransferState() {
        sessionStartMs = 0L;
        sawImeEvidence = false;
        thirdPartyFallbackReady = false;
    }

    /**
     * Clears all host-pan fields without logging, unlike logHostPanEnd.
     */
    private void resetHostPanState() {
        hostPanSettling = false;
        hostPanSettleStartMs = 0L;
        hostPanStableFrames = 0;
        hostPanAnchorImeTopScreen = -1;
    }

    /**
     * Clamps the saved selection to the current text length. Example: saved 5..9 with 7 characters
     * now gives 5..7. The saved values are not cleared, so a later restore reuses them.
     */
    private void restoreSelection() {
        if (targetInput == null || savedSelectionStart < 0 || savedSelectionEnd < 0) {
            return;
        }
        int length = targetInput.length();
        int start = Math.min(savedSelectionStart, length);
        int end = Math.min(savedSelectionEnd, length);
        targetInput.setSelection(start, end);
    }

    /**
     * Restarts the retry chain from zero, replacing any chain already queued.
     */
    private void scheduleLayoutRetry() {
        if (released || window == null) return;
        View decorView = window.getDecorView();
        if (decorView == null) return;
        decorView.removeCallbacks(retryLayoutRunnable);
        layoutRetries = 0;
        decorView.post(retryLayoutRunnable);
    }

    /**
     * Decides whether the bar may be shown against the target field when no keyboard geometry is
     * available. It returns false before 220 ms of session time, true from 220 ms only if the
     * input method reports the active editor as active, and true from 700 ms in any case.
     */
    private boolean shouldUseTargetFallback() {
        boolean editorActive = isEditorActive();
        if (!editorActive || sessionStartMs <= 0L) return false;
        long elapsed = SystemClock.uptimeMillis() - sessionStartMs;
        // Example: 150 ms elapsed returns false here; 400 ms with the editor not active returns
        // false below; 750 ms returns true.
        if (elapsed < THIRD_PARTY_TARGET_FALLBACK_WARMUP_MS) return false;
        boolean imeInputActive = false;
        try {
            View activeEditor = getActiveEditor();
            if (activeEditor != null) {
                InputMethodManager imm = (InputMethodManager) activeEditor.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imeInputActive = imm != null && imm.isActive(activeEditor);
            }
        } catch (Throwable ignored) {
        }
        // The readiness log is written once per session; clearTransferState clears the flag.
        boolean ready = imeInputActive || elapsed >= THIRD_PARTY_WARMUP_MS;
        // The flag only limits logging and does not change the result.
        if (ready && !thirdPartyFallbackReady) {
            thirdPartyFallbackReady = true;
            logDebugState("THIRD_PARTY_TARGET_FALLBACK_READY",
                    "elapsed=" + elapsed + " imeInputActive=" + imeInputActive);
        }
        return ready;
    }

    /**
     * Moves focus from the target field into the bar's editor after handoffRunnable has confirmed
     * the layout.
     */
    private void transferFocusToQuick() {
        logDebugState("TRANSFER_ENTER", debugImeState(pendingImeTop));
        if (released || imeAnimating || targetInput == null || quickFill == null
                || !targetInput.hasFocus() || quickFill.hasQuickFocus() || quickFill.getVisibility() != View.VISIBLE) {
            logDebugState("TRANSFER_SKIP_PRECONDITION", "");
            return;
        }
        // An editor with zero size has not been laid out; focus is not moved into it.
        EditText quickEditText = quickFill.getQuickInput();
        if (quickEditText == null || quickEditText.getWidth() <= 0 || quickEditText.getHeight() <= 0) {
            logDebugState("TRANSFER_SKIP_QUICK_LAYOUT", "");
            return;
        }

        // transferring covers the whole request so the target's focus loss during it does not hide
        // the bar or reset the handoff.
        transferring = true;
        logDebugState("TRANSFER_FLAG_TRUE", "");
        try {
            applyEnglishImeOptions(quickEditText);
            // Focus on the bar is enabled only for this request; if the request fails it is
            // disabled again and the handoff returns to WAIT_IME.
            quickFill.setQuickFocusEnabled(true);
            logDebugState("TRANSFER_BEFORE_REQUEST_QUICK_FOCUS", debugImeState(pendingImeTop));
            boolean focused = quickFill.requestQuickFocus();
            logDebugState("TRANSFER_AFTER_REQUEST_QUICK_FOCUS", "result=" + focused);
            if (focused) {
                handoffState = HANDOFF_QUICK_ACTIVE;
                handoffAttempt = 0;
            } else {
                // Left in WAIT_IME with no retry posted from here.
                quickFill.setQuickFocusEnabled(false);
                handoffState = HANDOFF_WAIT_IME;
            }
        } finally {
            transferring = false;
            logDebugState("TRANSFER_FLAG_FALSE_EXIT", "");
        }
    }

    /**
     * Order matters: the overlay must exist and hold the bar before the insets listener and
     * animation callback are set on it, and geometry is computed last. A decor view that is not a
     * ViewGroup leaves everything untouched.
     */
    public synchronized void refreshLayout() {
        if (released || window == null || quickFill == null) return;
        View decorView = window.getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            return;
        }
        // Also repairs parenting if the overlay or bar was removed or moved elsewhere.
        attachOverlay((ViewGroup) decorView);
        registerGlobalLayout(decorView);
        ensureOverlayInstalled();
        ensureAnimationCallback();
        // Runs the full geometry and presentation pass with the current insets.
        onImeGeometry(decorView);
    }

    /**
     * The bar's editor when it holds focus, otherwise the target field, which may be null.
     */
    private EditText getActiveEditor() {
        if (quickFill != null && quickFill.hasQuickFocus()) {
            EditText quickInput = quickFill.getQuickInput();
            if (quickInput != null) return quickInput;
        }
        return targetInput;
    }

    /**
     * Returns 0 for a null view or a failed lookup, so callers cannot tell that apart from a real
     * top edge at 0.
     */
    private int getScreenY(View view) {
        if (view == null) return 0;
        int[] location = new int[2];
        try {
            view.getLocationOnScreen(location);
            return location[1];
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Falls back to 0 below API 30, where getWindowBounds returns null.
     */
    private int getWindowTop() {
        Rect bounds = getWindowBounds();
        return bounds == null ? 0 : bounds.top;
    }

    /**
     * The IME values read here only feed the log; the real work is the onImeGeometry pass, and the
     * insets are returned unchanged so child views still receive them.
     */
    private void installInsetsListener(View view) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                boolean callbackVisible = false;
                int callbackImeBottom = 0;
                // WindowInsets.Type is API 30+, so older devices log false and 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
                    try {
                        callbackImeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                        callbackVisible = insets.isVisible(WindowInsets.Type.ime());
                    } catch (Throwable ignored) {
                    }
                }
                logDebugState("APPLY_WINDOW_INSETS", "callbackImeVisible=" + callbackVisible
                        + " callbackImeBottom=" + callbackImeBottom);
                // Skipped after release so a late insets dispatch does not reposition the bar.
                if (!released && window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) onImeGeometry(decorView);
                }
                // Returned as-is: the overlay consumes nothing.
                return insets;
            }
        });
    }

    /**
     * Wires the target field and the bar together, then does a first layout and insets request.
     * Calling it again after release sets released back to false.
     */
    private void initListeners() {
        if (window == null || quickFill == null) return;
        // Cleared here so listeners added below are live from the start.
        released = false;

        // Without a target field only the overlay and geometry are set up.
        if (targetInput != null) {
            applyEnglishImeOptions(targetInput);
            quickFill.attachTarget(targetInput);
            EditText quickInput = quickFill.getQuickInput();
            if (quickInput != null) applyEnglishImeOptions(quickInput);

            // On focus gain the handoff is finished and layout refreshed. On focus loss, outside a
            // transfer, the handoff resets, and unless a hide is running a later check decides
            // whether to hide the bar.
            quickFill.setFocusListener(new EmailSuffixQuickFillView.OnQuickFocusListener() {
                @Override
                public void onFocusChanged(boolean hasFocus) {
                    logDebugState("QUICK_FOCUS_CALLBACK", "hasFocus=" + hasFocus);
                    if (released) return;
                    // The bar got focus, by handoff or by a tap, so any queued handoff frame is
                    // cancelled.
                    if (hasFocus) {
                        cancelHandoff();
                        handoffState = HANDOFF_QUICK_ACTIVE;
                        EditText quickInput = quickFill.getQuickInput();
                        if (quickInput != null) applyEnglishImeOptions(quickInput);
                        refreshLayout();
                        requestInsets();
                        scheduleLayoutRetry();
                        return;
                    }
                    // A transfer briefly removes focus from the bar's editor in some flows;
                    // resetting then would cancel the handoff in progress.
                    if (!transferring) {
                        resetHandoff();
                    }
                    // Focus loss caused by hideQuickFill or dismissPresentation itself is ignored.
                    if (hiding || presentation == PRESENTATION_DISMISSING) {
                        logDebugState("QUICK_FOCUS_LOST_SUPPRESSED", "presentation=" + presentationName(presentation));
                        return;
                    }
                    // Checked on a later loop pass, so a focus move from the bar to another editor
                    // has finished before deciding; the bar is hidden only if neither editor is
                    // focused by then.
                    View decorView = window == null ? null : window.getDecorView();
                    if (decorView != null) {
                        // The posted check repeats the released, ignoring and transferring guards
                        // because they may have changed by the time it runs.
                        decorView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (released || ignoringFocusChanges || transferring) return;
                                if (!isEditorActive()) {
                                    clearSoftInputOverride("quick_focus_lost");
                                    cancelHandoffCallbacks();
                                    hideQuickFill();
                                }
                            }
                        });
                    }
                }
            });

            // Hides the bar before restoring the soft-input mode, so the bar is gone before the
            // window can resize.
            quickFill.setConfirmListener(new EmailSuffixQuickFillView.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    logDebugState("BEFORE_NEXT_DISMISS_AND_RESTORE", "");
                    hideQuickFill();
                    clearSoftInputOverride("before_next");
                }
            });

            // The existing listener is chained, not replaced: it is called after this helper's
            // handling and restored by release.
            originalFocusListener = targetInput.getOnFocusChangeListener();
            // Focus gain starts a new editing session with adjust-nothing, resets the handoff to
            // WAIT_IME and prepares the bar invisibly at the target's position.
            targetFocusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    logDebugState("TARGET_FOCUS_CALLBACK", "hasFocus=" + hasFocus);
                    // setSoftInputOverride starts the session timer, so shouldUseTargetFallback
                    // counts from this moment.
                    if (hasFocus) {
                        setSoftInputOverride("target_focus_gain");
                        // Skipped while focusTargetRunnable is restoring focus, because it already
                        // applied the options and restarted input.
                        if (!applyingFocus && v instanceof EditText) applyEnglishImeOptions((EditText) v);
                        cancelHandoff();
                        handoffState = HANDOFF_WAIT_IME;
                        handoffAttempt = 0;
                        pendingImeTop = -1;
                        if (quickFill != null) quickFill.setQuickFocusEnabled(false);
                        // beginPresentation does nothing if the bar is already presented.
                        beginPresentation(window == null ? null : window.getDecorView(), "target_focus_gain");
                        refreshLayout();
                        requestInsets();
                        scheduleLayoutRetry();
                    } else {
                        // A focus loss the user caused cancels any pending refocus; losses during
                        // onPause parking or a transfer keep it.
                        if (!ignoringFocusChanges && !transferring) {
                            refocusOnResume = false;
                            targetInput.removeCallbacks(focusTargetRunnable);
                        }
                        // Hides only when focus did not go to the bar, so the handoff itself never
                        // closes the bar.
                        if (!ignoringFocusChanges && !transferring && !quickFill.hasQuickFocus()) {
                            clearSoftInputOverride("target_focus_lost");
                            cancelHandoffCallbacks();
                            hideQuickFill();
                        }
                    }
                    // The original listener runs after this helper's handling, and its exceptions
                    // are swallowed so they cannot break this listener.
                    if (originalFocusListener != null) {
                        try {
                            originalFocusListener.onFocusChange(v, hasFocus);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            };
            // release compares against this instance before restoring the original listener.
            targetInput.setOnFocusChangeListener(targetFocusListener);

            // On attach the layout and insets are refreshed; on detach the soft-input mode is
            // restored and the bar hidden.
            targetAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    refreshLayout();
                    requestInsets();
                    scheduleLayoutRetry();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    clearSoftInputOverride("target_detached");
                    cancelHandoffCallbacks();
                    hideQuickFill();
                }
            };
            targetInput.addOnAttachStateChangeListener(targetAttachListener);

            // Any change in the target's bounds can move the keyboard or the bar's fallback
            // position, so geometry is recomputed.
            targetLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    logDebugState("TARGET_LAYOUT", "old=(" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom
                            + ") new=(" + left + "," + top + "," + right + "," + bottom + ")");
                    refreshLayout();
                    // Only acts after a resume that asked for refocus; a layout pass often follows
                    // the window regaining focus.
                    scheduleTargetFocus(350L);
                    if (isEditorActive()) {
                        requestInsets();
                        scheduleLayoutRetry();
                    }
                }
            };
            targetInput.addOnLayoutChangeListener(targetLayoutListener);
        }
        // The focus listener only fires on changes, so a field that is already focused gets its
        // soft-input override here.
        if (targetInput != null && targetInput.hasFocus()) {
            setSoftInputOverride("init_target_already_focused");
        }
        refreshLayout();
        requestInsets();
    }

    /**
     * True while a transfer is running, or while the target field or the bar's editor is shown and
     * focused.
     */
    private boolean isEditorActive() {
        // Focus is between views during a transfer, so it counts as active to keep the bar from
        // hiding.
        if (transferring) return true;
        boolean targetActive = targetInput != null && targetInput.isShown() && targetInput.hasFocus();
        boolean quickActive = quickFill != null && quickFill.isShown() && quickFill.hasQuickFocus();
        return targetActive || quickActive;
    }

    /**
     * Returns true outside settling. Example: panning resets the counter to 0 and returns false;
     * then a still frame gives 1 (false) and the next 2 (true), so two still checks in a row are
     * needed.
     */
    private boolean isHostPanStable(View decorView) {
        if (!hostPanSettling) return true;
        if (isHostPanning(decorView)) {
            hostPanStableFrames = 0;
            return false;
        }
        // Each call counts as a frame, so the counter also rises when several callbacks check in
        // the same frame.
        hostPanStableFrames++;
        return hostPanStableFrames >= 2;
    }

    /**
     * Posted on the overlay; without an overlay the handoff stays in its current state with
     * nothing queued.
     */
    private void postHandoffNextFrame() {
        logDebugState("HANDOFF_POST_NEXT_FRAME", "attempt=" + handoffAttempt);
        if (overlayView == null) return;
        overlayView.postOnAnimation(handoffRunnable);
    }

    /**
     * Stops timers and handoff, restores the soft-input mode, saves the selection, and when
     * refocus is wanted hides the keyboard and parks focus away from both editors; the bar is
     * hidden last.
     */
    public void onPause() {
        active = false;
        // Refocus is wanted only when an editor was focused and the bar was showing.
        refocusOnResume = isEditorActive() && keyboardShowing;
        targetFocusRetries = 0;
        cancelHandoffCallbacks();
        resetHandoff();
        clearSoftInputOverride("host_pause");
        // Copies the bar editor's selection onto the target field before the target's selection is
        // saved below.
        if (quickFill != null && quickFill.hasQuickFocus()) {
            quickFill.copySelectionToTarget();
        }
        // The focus runnable is cancelled so a resume-refocus still pending cannot fire while
        // paused.
        if (targetInput != null) {
            savedSelectionStart = targetInput.getSelectionStart();
            savedSelectionEnd = targetInput.getSelectionEnd();
            targetInput.removeCallbacks(focusTargetRunnable);
            // The keyboard is hidden from the editor that currently owns it, which may be the bar
            // rather than the target.
            if (refocusOnResume) {
                View activeEditor = getActiveEditor();
                InputMethodManager imm = (InputMethodManager) targetInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && activeEditor != null) {
                    imm.hideSoftInputFromWindow(activeEditor.getWindowToken(), 0);
                }
                // Focus goes to the overlay when it exists; with the flag set, the focus listeners
                // neither cancel refocus nor hide on this loss.
                ignoringFocusChanges = true;
                if (overlayView != null) {
                    overlayView.setFocusableInTouchMode(true);
                    overlayView.requestFocus();
                } else if (quickFill != null) {
                    quickFill.clearQuickFocus(true);
                    targetInput.clearFocus();
                } else {
                    targetInput.clearFocus();
                }
                ignoringFocusChanges = false;
            }
        }
        // The pending resume refresh is dropped.
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.removeCallbacks(refreshRunnable);
            }
        }
        // Done last so any focus loss above is already handled.
        hideQuickFill();
    }

    /**
     * Re-arms the soft-input override, refreshes now and after the current frame, and schedules
     * refocus after 700 ms if onPause asked for it.
     */
    public void onResume() {
        if (released || window == null) return;
        active = true;
        // After parking in onPause no editor is focused, so the override is set again by the focus
        // listener instead.
        if (isEditorActive()) {
            setSoftInputOverride("host_resume_active_editor");
        }
        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.removeCallbacks(refreshRunnable);
            refreshLayout();
            requestInsets();
            // A second pass after the frame catches insets that were not ready during the
            // synchronous refresh.
            decorView.post(refreshRunnable);
            // Only acts when onPause set refocusOnResume.
            scheduleTargetFocus(700L);
            scheduleLayoutRetry();
        }
    }

    /**
     * Hides the bar at once and resets presentation to HIDDEN, unlike dismissPresentation, which
     * waits in DISMISSING for the keyboard to finish hiding.
     */
    public void hideQuickFill() {
        logDebugState("HIDE_QUICK_FILL", "hard=true");
        cancelPresentRunnable();
        resetHandoff();
        presentation = PRESENTATION_HIDDEN;
        presentedSource = "none";
        presentedImeTopOverlay = -1;
        presentedImeTopScreen = -1;
        scheduleSource = "none";
        imeTopScreen = -1;
        imeTopOverlay = -1;
        presentRetries = 0;
        resetHostPanState();
        // hiding brackets only the focus and visibility changes below, so the bar's focus callback
        // returns early for them.
        hiding = true;
        if (quickFill != null) {
            // Focus is cleared only on a real hide; during a transfer or onPause parking the bar
            // is only made unfocusable so the focus move in progress is not disturbed.
            if (quickFill.hasQuickFocus() && !transferring && !ignoringFocusChanges) {
                quickFill.clearQuickFocus(true);
            } else {
                quickFill.setQuickFocusEnabled(false);
            }
            // GONE, not INVISIBLE, so the bar takes no space and presentRunnable must make it
            // visible again.
            if (quickFill.getVisibility() != View.GONE) {
                quickFill.setVisibility(View.GONE);
            }
        }
        hiding = false;
        keyboardShowing = false;
    }

    /**
     * Writes back the captured mode only if this helper applied adjust-nothing; every path ends
     * the editing session.
     */
    private void clearSoftInputOverride(String reason) {
        if (window == null || !softInputCaptured) {
            clearTransferState();
            return;
        }
        // Captured but never overridden, so there is nothing to write back.
        if (!adjustNothingApplied) {
            softInputCaptured = false;
            clearTransferState();
            return;
        }
        // A failed restore is logged, and the flags are still cleared so later overrides capture
        // again.
        try {
            int before = window.getAttributes().softInputMode;
            window.setSoftInputMode(originalSoftInputMode);
            logDebugState("SOFT_INPUT_RESTORE", "reason=" + reason
                    + " before=0x" + Integer.toHexString(before)
                    + " restored=0x" + Integer.toHexString(originalSoftInputMode));
        } catch (Throwable error) {
            logDebugState("SOFT_INPUT_RESTORE_FAILED", "reason=" + reason + " err=" + error);
        } finally {
            // Cleared in finally so the next setSoftInputOverride captures the mode again.
            adjustNothingApplied = false;
            softInputCaptured = false;
            clearTransferState();
        }
    }

    /**
     * The listener goes on the overlay, and requestApplyInsets delivers the current insets to it
     * right away.
     */
    private void ensureOverlayInstalled() {
        if (overlayView == null || insetsListenerInstalled) return;
        installInsetsListener(overlayView);
        insetsListenerInstalled = true;
        // Without this request the first onImeGeometry from insets would wait for the next system
        // dispatch.
        overlayView.requestApplyInsets();
    }

    /**
     * DISPATCH_MODE_CONTINUE_ON_SUBTREE lets child views keep receiving the animation. Only
     * keyboard animations change state; the others pass through.
     */
    private void installAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(new android.view.WindowInsetsAnimation.Callback(
                android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

            @Override
            public void onPrepare(android.view.WindowInsetsAnimation animation) {
                // Per-animation heights reset here so the values from a previous animation are not
                // used.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                    animStartedVisible = presentation == PRESENTATION_PRESENTED;
                    imeAnimating = true;
                    imeCurrentHeight = 0;
                    imeUpperHeight = 0;
                    lastAnimProgress = Integer.MIN_VALUE;
                    // While the target is focused and the bar is not, any queued handoff is
                    // cancelled and the bar made unfocusable so focus does not move mid-animation.
                    if (targetInput != null && targetInput.hasFocus() && (quickFill == null || !quickFill.hasQuickFocus())) {
                        cancelHandoff();
                        handoffState = HANDOFF_WAIT_IME;
                        handoffAttempt = 0;
                        pendingImeTop = -1;
                        if (quickFill != null) quickFill.setQuickFocusEnabled(false);
                    }
                    logDebugState("ANIM_PREPARE", "startedFromVisible=" + animStartedVisible);
                    logAnim("ANIM_PREPARE", 0, 0);
                }
            }

            @Override
            public android.view.WindowInsetsAnimation.Bounds onStart(android.view.WindowInsetsAnimation animation,
                                                                     android.view.WindowInsetsAnimation.Bounds bounds) {
                // Bounds give the start and end bottom insets; the larger is the shown keyboard
                // height whichever way it animates. Example: lower 0 and upper 900 give 900.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                    int lower = bounds.getLowerBound() == null ? 0 : bounds.getLowerBound().bottom;
                    int upper = bounds.getUpperBound() == null ? 0 : bounds.getUpperBound().bottom;
                    // Heights of 0 are skipped so a zero bound does not overwrite the stored upper
                    // height.
                    int h = Math.max(lower, upper);
                    if (h > 0) {
                        imeUpperHeight = h;
                        updateImeHeight(h);
                    }
                    logDebugState("ANIM_START", "lower=" + lower + " upper=" + upper);
                    logAnim("ANIM_START", lower, upper);
                }
                return bounds;
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets,
                                           List<android.view.WindowInsetsAnimation> runningAnimations) {
                // Each frame recomputes geometry, and onImeGeometry freezes a presented bar while
                // imeAnimating is set.
                if (insets != null) {
                    try {
                        int h = Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom);
                        imeCurrentHeight = h;
                        updateImeHeight(h);
                        // The bucket only decides whether to log: 0 when no height, 100 at or
                        // above the upper height, otherwise the height divided by 80.
                        int progress = h <= 0 ? 0 : (h >= imeUpperHeight && imeUpperHeight > 0 ? 100 : h / 80);
                        if (progress != lastAnimProgress) {
                            lastAnimProgress = progress;
                            logDebugState("ANIM_PROGRESS", "current=" + h + " runningCount="
                                    + (runningAnimations == null ? -1 : runningAnimations.size()));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Geometry is recomputed each frame; presentation and handoff wait until onEnd.
                if (!released && window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) onImeGeometry(decorView);
                }
                return insets;
            }

            @Override
            public void onEnd(android.view.WindowInsetsAnimation animation) {
                // The final visibility comes from the root insets, since the animation object does
                // not say whether the keyboard ended shown.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                    imeAnimating = false;
                    boolean visible = false;
                    if (window != null) {
                        View decorView = window.getDecorView();
                        // Root insets can be null when the decor view is detached; visible then
                        // stays false.
                        if (decorView != null && decorView.getRootWindowInsets() != null) {
                            try {
                                visible = decorView.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Zeroing the heights here stops the animation-upper source in onImeGeometry
                    // from reusing a shown height after the keyboard closed.
                    if (!visible) {
                        imeCurrentHeight = 0;
                        imeUpperHeight = 0;
                    }
                    logDebugState(visible ? "ANIM_END_VISIBLE" : "ANIM_END_HIDDEN",
                            "current=" + imeCurrentHeight + " upper=" + imeUpperHeight);
                    logAnim(visible ? "ANIM_END_VISIBLE" : "ANIM_END_HIDDEN", imeCurrentHeight, imeUpperHeight);
                    // A dismissal already in progress is finished. A presented bar whose keyboard
                    // ended hidden is dismissed and finished at once, but only after this session
                    // saw keyboard geometry.
                    if (!visible && presentation == PRESENTATION_DISMISSING) {
                        onImeHidden("animation_end_hidden");
                    } else if (!visible && presentation == PRESENTATION_PRESENTED && sawImeEvidence) {
                        dismissPresentation("animation_end_hidden_without_early_signal");
                        onImeHidden("animation_end_hidden_without_early_signal");
                    }
                    // Cleared before the geometry pass so the next animation starts from a clean
                    // flag.
                    animStartedVisible = false;
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) onImeGeometry(decorView);
                    }
                    // Keeps refreshing for about a second because layout may still move after the
                    // animation ends.
                    scheduleLayoutRetry();
                }
            }
        });
    }

    /**
     * Completes a dismissal: clears every presentation and host-pan value, resets the handoff and
     * restores the soft-input mode.
     */
    private void onImeHidden(String reason) {
        // Only acts in DISMISSING, so a stray call cannot undo a presented or preparing bar.
        if (presentation != PRESENTATION_DISMISSING) return;
        logDebugState("PRESENT_HIDDEN", "reason=" + reason);
        presentation = PRESENTATION_HIDDEN;
        presentedSource = "none";
        presentedImeTopOverlay = -1;
        presentedImeTopScreen = -1;
        scheduleSource = "none";
        imeTopScreen = -1;
        imeTopOverlay = -1;
        presentRetries = 0;
        resetHostPanState();
        hiding = false;
        resetHandoff();
        clearSoftInputOverride("ime_hidden");
    }

    /**
     * Prefers the overlay so its listener fires; falls back to the decor view, and does nothing
     * while neither is attached.
     */
    private void requestInsets() {
        if (overlayView != null && overlayView.isAttachedToWindow()) {
            overlayView.requestApplyInsets();
        } else if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null && decorView.isAttachedToWindow()) {
                decorView.requestApplyInsets();
            }
        }
    }

    /**
     * Stops only the retryLayoutRunnable chain and resets its counter; handoffRunnable is
     * cancelled separately by cancelHandoff.
     */
    private void cancelHandoffCallbacks() {
        if (window == null) return;
        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.removeCallbacks(retryLayoutRunnable);
        }
        layoutRetries = 0;
    }

    /**
     * The runnable was posted on the bar, so it is removed from the bar's queue.
     */
    private void cancelPresentRunnable() {
        if (quickFill != null) {
            quickFill.removeCallbacks(presentRunnable);
        }
        presentScheduled = false;
    }

    /**
     * Returns a copy of the current window bounds on API 30+, null below or on any failure.
     */
    private Rect getWindowBounds() {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            WindowManager windowManager = window.getWindowManager();
            if (windowManager == null) return null;
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            if (metrics == null || metrics.getBounds() == null) return null;
            // Copied so callers can change the Rect without touching the metrics object.
            return new Rect(metrics.getBounds());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Converts a screen Y into an offset from the overlay's top on screen. Example: overlay at
     * screen Y 80 and screen Y 1280 give 1200; without an overlay the value passes through.
     */
    private int toOverlayY(int windowOrScreenY) {
        return overlayView == null ? windowOrScreenY : windowOrScreenY - getScreenY(overlayView);
    }

    /**
     * Ends host-pan settling and clears its fields as well as logging; it does nothing when not
     * settling.
     */
    private void logHostPanEnd(String reason) {
        if (!hostPanSettling) return;
        logDebugState("HOST_PAN_SETTLING_END", "reason=" + reason
                + " elapsed=" + (hostPanSettleStartMs <= 0L ? -1L : SystemClock.uptimeMillis() - hostPanSettleStartMs)
                + " stableFrames=" + hostPanStableFrames
                + " overlayScreenY=" + getScreenY(overlayView));
        hostPanSettling = false;
        hostPanSettleStartMs = 0L;
        hostPanStableFrames = 0;
        hostPanAnchorImeTopScreen = -1;
    }

    /** Keeps the system's autofill off this field, so only the quick-fill row offers e-mails. */
    public static void disableAutoFill(EditText editText) {
        // Below API 26 the call is skipped and the field is left as it is.
        if (editText != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Returns null when the dialog or its window is missing; otherwise the helper is live at once,
     * because initListeners wires listeners and runs a first layout.
     */
    public static AutoFillHelper attach(Dialog dialog, EditText target, EmailSuffixQuickFillView quickFill) {
        if (dialog == null || dialog.getWindow() == null) return null;
        AutoFillHelper helper = new AutoFillHelper(dialog.getWindow(), target, quickFill);
        helper.initListeners();
        return helper;
    }

    /**
     * Heights below 64dp are ignored so a partial or tiny inset does not replace the cached
     * height; orientation is judged by decor width against height.
     */
    private void updateImeHeight(int height) {
        if (height <= 0 || window == null) return;
        View decorView = window.getDecorView();
        // Example: at density 3 the floor is 192 px, so a 150 px inset is not cached.
        if (decorView == null || height < dpToPx(decorView.getContext(), 64)) return;
        if (isLandscape(decorView)) {
            landscapeImeHeight = height;
        } else {
            portraitImeHeight = height;
        }
    }

    /**
     * The overlay's height, or the decor height before the overlay has been laid out, or 0.
     */
    private int getOverlayHeight(View decorView) {
        int overlayHeight = overlayView == null ? 0 : overlayView.getHeight();
        return overlayHeight > 0 ? overlayHeight : (decorView != null ? decorView.getHeight() : 0);
    }

    /**
     * A square view counts as portrait.
     */
    private boolean isLandscape(View decorView) {
        return decorView != null && decorView.getWidth() > decorView.getHeight();
    }

    private void resetTopMargin() {
        applyTopMargin(0);
    }

    /**
     * Records the candidate keyboard top and posts presentRunnable for the next frame. A hidden
     * bar begins preparing first; a dismissing or presented bar is left alone.
     */
    private void schedulePresent(int imeTopOverlayValue, String source, View decorView) {
        if (quickFill == null || decorView == null) return;
        // Waits for the hide animation to finish; onImeHidden then returns the state to HIDDEN.
        if (presentation == PRESENTATION_DISMISSING) return;
        if (presentation == PRESENTATION_HIDDEN) {
            beginPresentation(decorView, "schedule_present");
        }
        if (presentation == PRESENTATION_PRESENTED) return;
        // Stored in both coordinate systems, so host-pan code can re-project the screen value when
        // the overlay moves.
        imeTopOverlay = imeTopOverlayValue;
        imeTopScreen = imeTopOverlayValue >= 0 && overlayView != null
                ? getScreenY(overlayView) + imeTopOverlayValue
                : -1;
        scheduleSource = source == null ? "unknown" : source;
        presentRetries = 0;
        // The first keyboard top seen during a pan becomes the fixed screen anchor for the rest of
        // settling.
        if (hostPanSettling && hostPanAnchorImeTopScreen < 0 && imeTopScreen >= 0) {
            hostPanAnchorImeTopScreen = imeTopScreen;
            logDebugState("HOST_PAN_IME_ANCHOR", "source=" + scheduleSource
                    + " imeTopScreen=" + hostPanAnchorImeTopScreen);
        }
        // Only one post per frame; later calls in the same frame just update the values the
        // runnable reads.
        if (presentScheduled) return;
        presentScheduled = true;
        logDebugState("PRESENT_SCHEDULED", "source=" + scheduleSource
                + " imeTop=" + imeTopOverlay);
        quickFill.postOnAnimation(presentRunnable);
    }

    /**
     * Lines up when the bar's bottom is within 6dp of the keyboard top and its editor's bottom is
     * no more than 6dp below it. Unlaid-out views give false.
     */
    private boolean isImeTopSafe(int imeTop) {
        if (overlayView == null || quickFill == null) return false;
        View quickInput = quickFill.getQuickInput();
        if (quickInput == null || quickFill.getHeight() <= 0 || quickInput.getHeight() <= 0) return false;
        // Example at density 2 (tolerance 12 px): overlay at 80, imeTop 1200 gives 1280 on screen.
        int imeTopScreen = getScreenY(overlayView) + imeTop;
        int quickBottom = getScreenY(quickFill) + quickFill.getHeight();
        int quickInputBottom = getScreenY(quickInput) + quickInput.getHeight();
        int tolerance = dpToPx(quickFill.getContext(), 6);
        // Continuing the example: a bar bottom of 1290 differs by 10 and an editor bottom of 1270
        // is below 1292, so the result is true.
        return Math.abs(quickBottom - imeTopScreen) <= tolerance
                && quickInputBottom <= imeTopScreen + tolerance;
    }

    /**
     * Re-projects the fixed screen anchor into the overlay's current coordinates and moves the bar
     * there, so the bar stays still on screen while the overlay pans.
     */
    private void syncHostPanAnchor(View decorView) {
        if (!hostPanSettling || hostPanAnchorImeTopScreen < 0 || overlayView == null || quickFill == null) return;
        int corrected = toOverlayY(hostPanAnchorImeTopScreen);
        // If the overlay has moved so far that the anchor falls outside it, the current values are
        // kept.
        if (!isImeTopValid(corrected, decorView)) return;
        if (corrected != imeTopOverlay) {
            logDebugState("HOST_PAN_COORD_SYNC", "oldImeTopOverlay=" + imeTopOverlay
                    + " newImeTopOverlay=" + corrected
                    + " anchorImeTopScreen=" + hostPanAnchorImeTopScreen
                    + " overlayScreenY=" + getScreenY(overlayView));
        }
        imeTopOverlay = corrected;
        imeTopScreen = hostPanAnchorImeTopScreen;
        applyOverlayImeTop(imeTopOverlay, decorView);
    }

    /**
     * Starts or parks the focus handoff for a newly presented bar, depending on who holds focus,
     * whether the keyboard is animating and whether imeTop is inside the overlay.
     */
    private void updateHandoff(int imeTop, View decorView) {
        // Already handed over and the bar still focused: nothing to do.
        if (handoffState == HANDOFF_QUICK_ACTIVE && quickFill != null && quickFill.hasQuickFocus()) {
            return;
        }
        logDebugState("HANDOFF_UPDATE_ENTER", "imeTop=" + imeTop);
        if (released || quickFill == null || targetInput == null) return;
        if (quickFill.hasQuickFocus()) {
            logDebugState("HANDOFF_UPDATE_QUICK_ACTIVE", "");
            cancelHandoff();
            handoffState = HANDOFF_QUICK_ACTIVE;
            return;
        }
        if (!targetInput.hasFocus()) {
            logDebugState("HANDOFF_UPDATE_RESET", "reason=target_not_focused");
            resetHandoff();
            return;
        }
        if (imeAnimating) {
            logDebugState("HANDOFF_UPDATE_WAIT", "reason=ime_animation_running imeTop=" + imeTop);
            cancelHandoff();
            handoffState = HANDOFF_WAIT_IME;
            handoffAttempt = 0;
            if (quickFill != null) quickFill.setQuickFocusEnabled(false);
            return;
        }
        // A top outside the overlay cannot be checked against the bar, so the handoff parks in
        // WAIT_IME.
        if (!isImeTopValid(imeTop, decorView)) {
            logDebugState("HANDOFF_UPDATE_WAIT", "reason=ime_top_not_useful imeTop=" + imeTop);
            cancelHandoff();
            handoffState = HANDOFF_WAIT_IME;
            return;
        }

        // WAIT_LAYOUT: the bar stays unfocusable until handoffRunnable confirms on a later frame
        // that it lines up with this keyboard top.
        pendingImeTop = imeTop;
        handoffState = HANDOFF_WAIT_LAYOUT;
        logDebugState("HANDOFF_UPDATE_SCHEDULE", debugImeState(pendingImeTop));
        handoffAttempt = 0;
        if (quickFill != null) quickFill.setQuickFocusEnabled(false);
        cancelHandoff();
        postHandoffNextFrame();
    }

    /**
     * Starts an editing session and, on API 30+, captures the window's soft-input mode once and
     * switches it to adjust-nothing; repeated calls in one session change nothing further.
     */
    private void setSoftInputOverride(String reason) {
        if (released || window == null) return;
        // Below API 30 only the session timer starts, so the target fallback can still warm up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (sessionStartMs <= 0L) {
                sessionStartMs = SystemClock.uptimeMillis();
                sawImeEvidence = false;
            }
            logDebugState("SOFT_INPUT_OVERRIDE_SKIPPED_LEGACY", "reason=" + reason + " sdk=" + Build.VERSION.SDK_INT);
            return;
        }
        // Capture happens once per override cycle; clearSoftInputOverride clears the flag after
        // restoring.
        if (!softInputCaptured) {
            try {
                originalSoftInputMode = window.getAttributes().softInputMode;
                softInputCaptured = true;
                logDebugState("SOFT_INPUT_CAPTURE", "reason=" + reason
                        + " original=0x" + Integer.toHexString(originalSoftInputMode));
            } catch (Throwable error) {
                logDebugState("SOFT_INPUT_CAPTURE_FAILED", "reason=" + reason + " err=" + error);
                return;
            }
        }
        // The session timer starts only when none is running, so repeated focus events do not
        // restart the warm-up.
        if (sessionStartMs <= 0L) {
            sessionStartMs = SystemClock.uptimeMillis();
            sawImeEvidence = false;
        }
        // Returns before writing the mode again within the same cycle.
        if (adjustNothingApplied) return;
        try {
            int before = window.getAttributes().softInputMode;
            // Keeps every bit outside 0xF0 and ORs in SOFT_INPUT_ADJUST_NOTHING. Example: a mode
            // of 0x25 keeps 0x05 before the OR. The window is written only when the result
            // differs.
            int desiredSta = before & ~0xF0;
            int desiredAdj = desiredSta | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            if (before != desiredAdj) {
                window.setSoftInputMode(desiredAdj);
            }
            adjustNothingApplied = true;
            logDebugState("SOFT_INPUT_OVERRIDE_NOTHING", "reason=" + reason
                    + " before=0x" + Integer.toHexString(before)
                    + " desired=0x" + Integer.toHexString(desiredAdj));
        } catch (Throwable error) {
            logDebugState("SOFT_INPUT_OVERRIDE_FAILED", "reason=" + reason + " err=" + error);
        }
    }

    /**
     * Uses the laid-out height, then the measured height, and otherwise measures the bar at the
     * overlay or decor width with unbounded height; 0 when no width is known or measuring fails.
     */
    private int measureQuickHeight(View decorView) {
        if (quickFill == null) return 0;
        int quickHeight = quickFill.getHeight();
        if (quickHeight > 0) return quickHeight;

        int quickMeasuredHeight = quickFill.getMeasuredHeight();
        if (quickMeasuredHeight > 0) return quickMeasuredHeight;

        // A GONE bar has no size yet, so a measure pass gives its height before the first layout.
        int width = overlayView == null ? 0 : overlayView.getWidth();
        if (width <= 0 && decorView != null) width = decorView.getWidth();
        if (width <= 0) return 0;
        try {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            quickFill.measure(widthSpec, heightSpec);
            return quickFill.getMeasuredHeight();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Below API 30 the flag stays false, so the check repeats on every refresh without installing
     * anything.
     */
    private void ensureAnimationCallback() {
        if (overlayView == null || animationCallbackInstalled) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installAnimationCallback(overlayView);
            animationCallbackInstalled = true;
        }
    }

    /**
     * Keeps exactly one global-layout listener on the decor view's current observer, moving it
     * when the observer changes.
     */
    private void registerGlobalLayout(View decorView) {
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        if (observer == null || !observer.isAlive()) return;
        // Same observer and a listener already set: nothing to add.
        if (globalLayoutListener != null && treeObserver == observer) return;

        removeGlobalLayoutListener();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                logGeometryChanged("GLOBAL_LAYOUT_CALLBACK", decorView);
                onImeGeometry(decorView);
            }
        };
        observer.addOnGlobalLayoutListener(globalLayoutListener);
        treeObserver = observer;
    }

    /**
     * Starts a dismissal: the bar goes GONE and loses focus, but the state stays DISMISSING until
     * onImeHidden sees the keyboard finish hiding; meanwhile onImeGeometry and schedulePresent
     * leave it alone.
     */
    private void dismissPresentation(String reason) {
        if (presentation == PRESENTATION_HIDDEN || presentation == PRESENTATION_DISMISSING) return;
        logDebugState("PRESENT_DISMISSING", "reason=" + reason);
        presentation = PRESENTATION_DISMISSING;
        keyboardShowing = false;
        cancelPresentRunnable();
        cancelHandoff();
        // hiding stays true after this method, so focus-loss callbacks keep returning early until
        // onImeHidden or beginPresentation clears it.
        hiding = true;
        if (quickFill != null) {
            if (quickFill.hasQuickFocus()) {
                quickFill.clearQuickFocus(true);
            } else {
                quickFill.setQuickFocusEnabled(false);
            }
            if (quickFill.getVisibility() != View.GONE) {
                quickFill.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored keyboard height for the decor view's current orientation, 0 if none was stored.
     */
    private int cachedImeHeight(View decorView) {
        if (decorView == null) return 0;
        return isLandscape(decorView) ? landscapeImeHeight : portraitImeHeight;
    }

    /**
     * Positions the bar from the target field when no keyboard top is known: above the field if it
     * fits there, also above (pinned at 0) when neither side has room, otherwise directly below
     * it.
     */
    private void presentFromTargetGeometry(View decorView) {
        if (quickFill == null || overlayView == null) {
            return;
        }
        if (targetInput == null || !targetInput.isShown()) {
            resetTopMargin();
            return;
        }
        int[] targetLocation = new int[2];
        int[] overlayLocation = new int[2];
        try {
            targetInput.getLocationInWindow(targetLocation);
            overlayView.getLocationInWindow(overlayLocation);
        } catch (Throwable ignored) {
            resetTopMargin();
            return;
        }
        int overlayHeight = overlayView.getHeight() > 0 ? overlayView.getHeight() : (decorView != null ? decorView.getHeight() : 0);
        int quickHeight = measureQuickHeight(decorView);
        // Both locations are in window coordinates, so their difference is the field's offset
        // inside the overlay.
        int targetTopInOverlay = targetLocation[1] - overlayLocation[1];
        int targetBottomInOverlay = targetTopInOverlay + targetInput.getHeight();
        // Example: overlay 2000, bar 120, field top 100 and height 80; 100 < 120 and 1820 below is
        // enough, so the margin is 180 (below). With the field top at 600 it is 480 (above).
        int topMargin = targetBottomInOverlay;
        if (quickHeight > 0 && targetTopInOverlay >= quickHeight) {
            topMargin = targetTopInOverlay - quickHeight;
        } else if (quickHeight > 0 && (overlayHeight <= 0 || overlayHeight - targetBottomInOverlay < quickHeight)) {
            topMargin = targetTopInOverlay - quickHeight;
        }
        // Clamped to [0, overlayHeight - barHeight] so the bar stays fully inside the overlay.
        if (overlayHeight > 0 && quickHeight > 0) {
            int maxTop = Math.max(0, overlayHeight - quickHeight);
            topMargin = Math.max(0, Math.min(topMargin, maxTop));
        } else {
            topMargin = Math.max(0, topMargin);
        }
        applyTopMargin(topMargin);
    }

    /**
     * Log text for presentation states; unknown values print as HIDDEN.
     */
    private String presentationName(int state) {
        if (state == PRESENTATION_PREPARING) return "PREPARING";
        if (state == PRESENTATION_PRESENTED) return "PRESENTED";
        if (state == PRESENTATION_DISMISSING) return "DISMISSING";
        return "HIDDEN";
    }

    /**
     * Colon-joined screen Ys and heights of the decor, overlay, target, bar and bar editor, used
     * as a signature to log only geometry changes.
     */
    private String debugGeometry(View decorView) {
        View quickInput = quickFill == null ? null : quickFill.getQuickInput();
        return getScreenY(decorView) + ":" + getScreenY(overlayView) + ":" + getScreenY(targetInput)
                + ":" + getScreenY(quickFill) + ":" + getScreenY(quickInput) + ":"
                + (quickFill == null ? 0 : quickFill.getHeight()) + ":" + (quickInput == null ? 0 : quickInput.getHeight());
    }

    /**
     * Tears down everything attach set up. onPause runs first to save selection and hide the bar;
     * a second call returns at once.
     */
    public void release() {
        if (released) return;
        // Runs while released is still false so onPause's guarded steps still execute.
        onPause();
        clearSoftInputOverride("detach");
        // Set before listeners are removed so any callback still queued returns early.
        released = true;
        active = false;
        refocusOnResume = false;
        cancelHandoffCallbacks();
        cancelPresentRunnable();
        resetHandoff();
        presentation = PRESENTATION_HIDDEN;
        if (targetInput != null) {
            targetInput.removeCallbacks(focusTargetRunnable);
            if (targetAttachListener != null) {
                targetInput.removeOnAttachStateChangeListener(targetAttachListener);
            }
            if (targetLayoutListener != null) {
                targetInput.removeOnLayoutChangeListener(targetLayoutListener);
            }
            try {
                // The original listener is put back only if this helper's listener is still
                // installed, so a listener set later by other code is kept.
                if (targetInput.getOnFocusChangeListener() == targetFocusListener) {
                    targetInput.setOnFocusChangeListener(originalFocusListener);
                }
            } catch (Throwable ignored) {
            }
        }
        targetFocusListener = null;
        originalFocusListener = null;
        if (quickFill != null) {
            quickFill.setFocusListener(null);
            quickFill.setConfirmListener(null);
            quickFill.clearQuickFocus(true);
            quickFill.detachTarget();
        }
        // The overlay itself is removed below, after its listeners and callbacks are cleared.
        removeGlobalLayoutListener();
        if (overlayView != null) {
            try {
                overlayView.setOnApplyWindowInsetsListener(null);
            } catch (Throwable ignored) {
            }
        }
        insetsListenerInstalled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && overlayView != null) {
            try {
                overlayView.setWindowInsetsAnimationCallback(null);
            } catch (Throwable ignored) {
            }
        }
        animationCallbackInstalled = false;
        imeAnimating = false;
        animStartedVisible = false;
        imeCurrentHeight = 0;
        imeUpperHeight = 0;
        // The bar stays inside the removed overlay.
        if (overlayView != null && overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        lastLayoutMode = 0;
        lastTopMargin = Integer.MIN_VALUE;
    }

    /**
     * Repeats isImeTopSafe's arithmetic to build a log string, with -1 for a missing bar editor.
     */
    private String debugImeState(int imeTop) {
        if (overlayView == null || quickFill == null) {
            return "imeTop=" + imeTop + " safety=missing_overlay_or_quick";
        }
        View quickInput = quickFill.getQuickInput();
        int imeTopScreen = getScreenY(overlayView) + imeTop;
        int quickBottom = getScreenY(quickFill) + quickFill.getHeight();
        int quickInputBottom = quickInput == null ? -1 : getScreenY(quickInput) + quickInput.getHeight();
        int tolerance = dpToPx(quickFill.getContext(), 6);
        return "imeTop=" + imeTop
                + " imeTopScreen=" + imeTopScreen
                + " quickFillBottom=" + quickBottom
                + " quickEditorBottom=" + quickInputBottom
                + " tolerance=" + tolerance
                + " safe=" + isImeTopSafe(imeTop);
    }

    private String handoffStateName(int state) {
        if (state == HANDOFF_WAIT_IME) return "WAIT_IME";
        if (state == HANDOFF_WAIT_LAYOUT) return "WAIT_LAYOUT";
        if (state == HANDOFF_QUICK_ACTIVE) return "QUICK_ACTIVE";
        return "IDLE";
    }

    /**
     * Puts the bar's bottom on the keyboard top: margin = keyboard top − bar height, clamped into
     * the overlay. Example: top 1200, bar 120, overlay 2000 give 1080; a top of 100 gives −20,
     * clamped to 0.
     */
    private void applyOverlayImeTop(int overlayImeTop, View decorView) {
        if (quickFill == null || overlayView == null) return;
        int quickHeight = measureQuickHeight(decorView);
        if (quickHeight <= 0) return;
        int overlayHeight = getOverlayHeight(decorView);
        // An unknown bar height returns earlier, leaving the previous margin in place.
        int topMargin = overlayImeTop - quickHeight;
        if (overlayHeight > 0) {
            topMargin = Math.min(topMargin, Math.max(0, overlayHeight - quickHeight));
            topMargin = Math.max(0, topMargin);
        } else {
            topMargin = Math.max(0, topMargin);
        }
        applyTopMargin(topMargin);
    }

    /**
     * One-line view description for the debug log; each lookup failure falls back instead of
     * throwing.
     */
    private String describeView(View view) {
        if (view == null) return "null";
        try {
            int[] screen = new int[2];
            int[] window = new int[2];
            try {
                view.getLocationOnScreen(screen);
            } catch (Throwable ignored) {
            }
            try {
                view.getLocationInWindow(window);
            } catch (Throwable ignored) {
            }
            String idText = "no-id";
            if (view.getId() != View.NO_ID) {
                try {
                    idText = view.getResources().getResourceEntryName(view.getId());
                } catch (Throwable ignored) {
                    idText = String.valueOf(view.getId());
                }
            }
            return view.getClass().getSimpleName() + "#" + idText
                    + "[vis=" + view.getVisibility()
                    + ",shown=" + view.isShown()
                    + ",focus=" + view.hasFocus()
                    + ",windowFocus=" + view.hasWindowFocus()
                    + ",xyS=" + screen[0] + "," + screen[1]
                    + ",xyW=" + window[0] + "," + window[1]
                    + ",wh=" + view.getWidth() + "x" + view.getHeight()
                    + ",trans=" + view.getTranslationX() + "," + view.getTranslationY()
                    + "]";
        } catch (Throwable ignored) {
            return view.getClass().getSimpleName() + "[debugErr]";
        }
    }

    /**
     * Only acts after onResume when onPause asked for refocus; restarts the retry count and
     * replaces any queued refocus.
     */
    private void scheduleTargetFocus(long delayMs) {
        if (!active || !refocusOnResume || targetInput == null) return;
        targetFocusRetries = 0;
        targetInput.removeCallbacks(focusTargetRunnable);
        targetInput.postDelayed(focusTargetRunnable, delayMs);
    }

    /**
     * Enters PREPARING: clears candidate positions, starts host-pan settling if the overlay is
     * displaced, keeps the bar INVISIBLE and unfocusable, and places it from the target field.
     */
    private void beginPresentation(View decorView, String reason) {
        if (quickFill == null || presentation == PRESENTATION_PRESENTED) {
            return;
        }
        if (presentation == PRESENTATION_DISMISSING) {
            hiding = false;
        }
        presentation = PRESENTATION_PREPARING;
        presentedSource = "none";
        presentedImeTopOverlay = -1;
        presentedImeTopScreen = -1;
        scheduleSource = "none";
        imeTopOverlay = -1;
        imeTopScreen = -1;
        presentRetries = 0;
        resetHostPanState();
        // Settling starts only when the overlay is already off the window top at this moment.
        if (isHostPanning(decorView)) {
            hostPanSettling = true;
            hostPanSettleStartMs = SystemClock.uptimeMillis();
            hostPanStableFrames = 0;
            logDebugState("HOST_PAN_SETTLING_START",
                    "overlayScreenY=" + getScreenY(overlayView)
                            + " windowTop=" + getWindowTop());
        }
        cancelPresentRunnable();
        quickFill.setQuickFocusEnabled(false);
        // INVISIBLE, not GONE, so the bar keeps being laid out and can be measured and
        // position-checked before it is shown.
        if (quickFill.getVisibility() != View.INVISIBLE) {
            quickFill.setVisibility(View.INVISIBLE);
        }
        if (decorView != null) {
            presentFromTargetGeometry(decorView);
        }
        logDebugState("PRESENT_PREPARING", "reason=" + reason);
    }

    /**
     * Keeps a presented bar on the keyboard as geometry updates: pinned to the anchor while the
     * host pans, frozen during keyboard animation, and otherwise moved only when the keyboard top
     * changes by more than 2dp on screen.
     */
    private void onPresentedPosition(int imeTopOverlay, String source, View decorView) {
        if (presentation != PRESENTATION_PRESENTED || quickFill == null || overlayView == null
                || !isImeTopValid(imeTopOverlay, decorView)) {
            return;
        }
        int imeTopScreen = getScreenY(overlayView) + imeTopOverlay;
        // During a pan the anchored screen Y is re-projected each time; the fresh geometry is
        // adopted only after the pan is stable.
        if (hostPanSettling) {
            if (hostPanAnchorImeTopScreen < 0) {
                hostPanAnchorImeTopScreen = presentedImeTopScreen < 0 ? imeTopScreen : presentedImeTopScreen;
            }
            int corrected = toOverlayY(hostPanAnchorImeTopScreen);
            if (isImeTopValid(corrected, decorView)) {
                presentedImeTopOverlay = corrected;
                presentedImeTopScreen = hostPanAnchorImeTopScreen;
                applyOverlayImeTop(presentedImeTopOverlay, decorView);
                if (pendingImeTop >= 0) pendingImeTop = presentedImeTopOverlay;
            }
            // Still moving: the bar stays at the corrected anchor and the new geometry is ignored.
            if (!isHostPanStable(decorView)) {
                logDebugState("PRESENTED_HOST_PAN_COMPENSATE",
                        "anchorImeTopScreen=" + hostPanAnchorImeTopScreen
                                + " correctedImeTopOverlay=" + corrected
                                + " overlayScreenY=" + getScreenY(overlayView));
                return;
            }
            logHostPanEnd("presented_overlay_stable");
            presentedImeTopOverlay = imeTopOverlay;
            presentedImeTopScreen = imeTopScreen;
            presentedSource = source == null ? presentedSource : source;
            applyOverlayImeTop(presentedImeTopOverlay, decorView);
            if (pendingImeTop >= 0) pendingImeTop = presentedImeTopOverlay;
            logDebugState("PRESENTED_HOST_PAN_STABLE", "source=" + presentedSource
                    + " imeTopScreen=" + presentedImeTopScreen);
            return;
        }
        // Position is frozen while the keyboard animates; onEnd triggers another pass with final
        // values.
        if (imeAnimating) {
            logCheckPositioned("presentedFreezeDuringImeAnimation", presentedImeTopOverlay, decorView);
            return;
        }
        // Example at density 2 (4 px): a new top of 1282 against 1280 counts as unchanged, though
        // the overlay value is still refreshed in case the overlay moved.
        int tolerance = dpToPx(quickFill.getContext(), 2);
        if (presentedImeTopScreen >= 0 && Math.abs(imeTopScreen - presentedImeTopScreen) <= tolerance) {
            if (imeTopOverlay != presentedImeTopOverlay) {
                presentedImeTopOverlay = imeTopOverlay;
                applyOverlayImeTop(presentedImeTopOverlay, decorView);
                if (pendingImeTop >= 0) pendingImeTop = presentedImeTopOverlay;
            }
            logCheckPositioned("presentedStable:" + presentedSource, presentedImeTopOverlay, decorView);
            return;
        }
        // A real keyboard move: the new position and source are adopted and the handoff's pending
        // top follows.
        int oldTopScreen = presentedImeTopScreen;
        presentedImeTopOverlay = imeTopOverlay;
        presentedImeTopScreen = imeTopScreen;
        if (source != null) {
            presentedSource = source;
        }
        applyOverlayImeTop(presentedImeTopOverlay, decorView);
        if (pendingImeTop >= 0) pendingImeTop = presentedImeTopOverlay;
        logDebugState("PRESENTED_IME_GEOMETRY_UPDATE", "source=" + presentedSource
                + " oldImeTopScreen=" + oldTopScreen
                + " newImeTopScreen=" + presentedImeTopScreen);
    }

    // The host window is being panned when the overlay no longer sits at the window top.
    private boolean isHostPanning(View decorView) {
        // Only checked on API 30+ with adjust-nothing applied; otherwise false. Example at density
        // 2: window top 0 and overlay at screen Y 48 differ by more than 4 px, so it is panning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && adjustNothingApplied && overlayView != null) {
            int windowTop = getWindowTop();
            int overlayScreenY = getScreenY(overlayView);
            int tolerance = dpToPx(overlayView.getContext(), 2);
            if (Math.abs(overlayScreenY - windowTop) > tolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a queued handoffRunnable without changing handoff state.
     */
    private void cancelHandoff() {
        if (overlayView != null) {
            overlayView.removeCallbacks(handoffRunnable);
        }
    }

    /**
     * Height of the frame the keyboard inset is measured against: on API 35+ read through
     * reflection from WindowInsets.getFrame, else the window bounds height, else the decor height.
     */
    private int getImeFrameHeight(WindowInsets insets, View decorView) {
        if (insets != null && Build.VERSION.SDK_INT >= 35) {
            try {
                Object frame = WindowInsets.class.getMethod("getFrame").invoke(insets);
                if (frame != null) {
                    Object height = frame.getClass().getMethod("getHeight").invoke(frame);
                    if (height instanceof Integer && ((Integer) height) > 0) {
                        return (Integer) height;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached below API 35, when reflection fails, or when the frame height is not positive.
        Rect bounds = getWindowBounds();
        if (bounds != null && bounds.height() > 0) return bounds.height();
        return decorView == null ? 0 : decorView.getHeight();
    }

    /**
     * Adds the window's screen top to a window-relative Y, then converts the result to overlay
     * coordinates.
     */
    private int overlayTopFromWindowTop(int imeTopWindowY, WindowInsets insets, View decorView) {
        Rect bounds = getWindowBounds();
        int windowTop = bounds == null ? 0 : bounds.top;
        return toOverlayY(windowTop + imeTopWindowY);
    }

    /**
     * Keyboard top = frame height − keyboard height. Example: frame 2400 and keyboard 900 give
     * window Y 1500, and with window and overlay at screen Y 0, overlay Y 1500; -1 when the frame
     * height is unknown.
     */
    private int imeTopFromHeight(WindowInsets insets, int imeHeight, View decorView) {
        int frameHeight = getImeFrameHeight(insets, decorView);
        if (frameHeight <= 0) return -1;
        int imeTopWindowY = Math.max(0, frameHeight - Math.max(0, imeHeight));
        return overlayTopFromWindowTop(imeTopWindowY, insets, decorView);
    }

    /**
     * Valid when inside [0, overlay height]; -1 and any value with an unknown overlay height are
     * invalid.
     */
    private boolean isImeTopValid(int imeTop, View decorView) {
        int overlayHeight = getOverlayHeight(decorView);
        return imeTop >= 0 && overlayHeight > 0 && imeTop <= overlayHeight;
    }

    /**
     * On API 35+ reads the keyboard's bounding rectangles through reflection and keeps a copy of
     * the largest non-empty one; null below API 35 or on any failure.
     */
    private Rect getImeBoundingRect(WindowInsets insets) {
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return null;
        }
        try {
            Object boundingRects = WindowInsets.class.getMethod("getBoundingRects", int.class)
                    .invoke(insets, WindowInsets.Type.ime());
            if (!(boundingRects instanceof List<?>)) return null;
            Rect best = null;
            long bestArea = -1L;
            for (Object item : (List<?>) boundingRects) {
                if (!(item instanceof Rect)) continue;
                Rect rect = (Rect) item;
                if (rect.isEmpty()) continue;
                // Computed as long so a large width times height cannot overflow int.
                long area = (long) rect.width() * rect.height();
                if (area > bestArea) {
                    best = new Rect(rect);
                    bestArea = area;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Top-anchors the bar with the given margin. attachOverlay adds it with bottom gravity, so the
     * first call also switches gravity to TOP and clears the bottom margin.
     */
    private void applyTopMargin(int topMargin) {
        logTopMargin("APPLY_POSITION", topMargin);
        if (quickFill == null) return;
        ViewGroup.LayoutParams rawParams = quickFill.getLayoutParams();
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        boolean changed = false;
        // Only FrameLayout params are changed; any other parent type leaves the bar where it is.
        if (params.gravity != Gravity.TOP) {
            params.gravity = Gravity.TOP;
            changed = true;
        }
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            changed = true;
        }
        if (params.bottomMargin != 0) {
            params.bottomMargin = 0;
            changed = true;
        }
        // setLayoutParams also runs on the first call after re-parenting, when lastLayoutMode is
        // 0, even if the values already match.
        if (changed || lastLayoutMode != 2 || lastTopMargin != topMargin) {
            quickFill.setLayoutParams(params);
        }
        // Any translation is cleared so the margin alone decides the on-screen position.
        if (quickFill.getTranslationY() != 0f) {
            quickFill.setTranslationY(0f);
        }
        lastLayoutMode = 2;
        lastTopMargin = topMargin;
    }

    /**
     * Writes a keyboard-animation trace line through Logger; failures are ignored.
     */
    private void logAnim(String event, int a, int b) {
        try {
            Logger.w("EmailSuffixKeyboardHelper", "IME_ANIM event=" + event
                    + " value1=" + a
                    + " value2=" + b
                    + " current=" + imeCurrentHeight
                    + " upper=" + imeUpperHeight
                    + " running=" + imeAnimating);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Central geometry pass. It hides or starts preparing based on focus, finds the keyboard top
     * from the first source that gives a value inside the overlay, and either moves a presented
     * bar or places a preparing one and schedules presentation.
     */
    private void onImeGeometry(View decorView) {
        if (decorView == null || quickFill == null) return;
        // No focused editor: the bar hides, unless a dismissal is already waiting for the keyboard
        // to finish.
        if (targetInput != null && !isEditorActive()) {
            if (presentation != PRESENTATION_DISMISSING) hideQuickFill();
            return;
        }
        // A focused editor with a hidden bar starts a new preparation here.
        if (presentation == PRESENTATION_HIDDEN) {
            beginPresentation(decorView, "active_editor");
        }
        if (presentation == PRESENTATION_DISMISSING) return;
        // The API 30+ path reads keyboard insets directly; the pre-30 path below only has the
        // visible display frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = decorView.getRootWindowInsets();
            boolean imeVisible = false;
            int imeBottom = 0;
            if (insets != null) {
                try {
                    imeVisible = insets.isVisible(WindowInsets.Type.ime());
                    imeBottom = Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom);
                } catch (Throwable ignored) {
                }
            }
            // Dismisses only after this session saw the keyboard and there is a sign it was up
            // (animating, animation started presented, or a known upper height). Without a running
            // animation onEnd will not come, so the dismissal is finished here.
            if (presentation == PRESENTATION_PRESENTED && sawImeEvidence && !imeVisible
                    && (imeAnimating || animStartedVisible || imeUpperHeight > 0)) {
                dismissPresentation("ime_reported_hidden");
                if (!imeAnimating) {
                    onImeHidden("ime_reported_hidden_no_animation");
                }
                return;
            }
            int fallbackImeTop = -1;
            int imeHeight = 0;
            boolean imeTopReliable = false;
            String imeTopSource = "none";
            // Sources tried in order: bounding rect, bottom inset, animation upper height, cached
            // height, visible display frame; each later one runs only if the earlier result is
            // outside the overlay.
            if (imeVisible) {
                sawImeEvidence = true;
                // The bounding rect's top is in window coordinates; the keyboard height is the
                // frame height minus that top.
                Rect boundingRect = getImeBoundingRect(insets);
                if (boundingRect != null && !boundingRect.isEmpty()) {
                    fallbackImeTop = overlayTopFromWindowTop(boundingRect.top, insets, decorView);
                    imeHeight = getImeFrameHeight(insets, decorView) - boundingRect.top;
                    if (imeHeight > 0) updateImeHeight(imeHeight);
                    imeTopSource = "boundingRect";
                }
                // Bottom inset converted to a top through imeTopFromHeight.
                if (!isImeTopValid(fallbackImeTop, decorView) && imeBottom > 0) {
                    fallbackImeTop = imeTopFromHeight(insets, imeBottom, decorView);
                    imeHeight = imeBottom;
                    updateImeHeight(imeHeight);
                    imeTopSource = "imeInsetsStable";
                }
                imeTopReliable = true;
            }
            // Used mid-animation, when live insets still show only part of the keyboard.
            if (!isImeTopValid(fallbackImeTop, decorView) && imeUpperHeight > 0 && (imeVisible || imeAnimating)) {
                imeHeight = imeUpperHeight;
                fallbackImeTop = imeTopFromHeight(insets, imeHeight, decorView);
                imeTopSource = "animationUpperStable";
                imeTopReliable = true;
            }
            // Last stored height for this orientation; heights under 64dp are not trusted.
            if (!isImeTopValid(fallbackImeTop, decorView) && imeVisible) {
                int cached = cachedImeHeight(decorView);
                if (cached >= dpToPx(decorView.getContext(), 64)) {
                    imeHeight = cached;
                    fallbackImeTop = imeTopFromHeight(insets, imeHeight, decorView);
                    imeTopSource = "cachedImeHeight";
                    imeTopReliable = true;
                }
            }
            // Any source that gives a top here also counts as keyboard evidence for the session.
            if (!isImeTopValid(fallbackImeTop, decorView)) {
                try {
                    Rect visible = new Rect();
                    decorView.getWindowVisibleDisplayFrame(visible);
                    int overlayHeight = getOverlayHeight(decorView);
                    int overlayScreenY = getScreenY(overlayView);
                    int visibleBottomInOverlay = visible.bottom - overlayScreenY;
                    Rect bounds = getWindowBounds();
                    int visibleImeHeight = 0;
                    if (bounds != null) {
                        visibleImeHeight = Math.max(0, bounds.bottom - visible.bottom);
                    } else if (overlayHeight > 0) {
                        visibleImeHeight = Math.max(0, overlayHeight - visibleBottomInOverlay);
                    }
                    // A hidden area is taken as a keyboard only if it exceeds both 100 px and 15%
                    // of the decor height. Example: decor 2400 gives 360; a 900 px gap qualifies
                    // and 200 px does not.
                    if (visibleImeHeight > Math.max(100, (int) (decorView.getHeight() * 0.15f))) {
                        fallbackImeTop = toOverlayY(visible.bottom);
                        imeHeight = visibleImeHeight;
                        sawImeEvidence = true;
                        imeTopSource = "visibleFrame";
                        imeTopReliable = true;
                        updateImeHeight(imeHeight);
                    }
                } catch (Throwable ignored) {
                }
            }
            // No usable top: a presented bar stays where it is (tracking the pan anchor if
            // settling), a preparing bar may fall back to the target field, and otherwise it
            // waits.
            if (!imeTopReliable || !isImeTopValid(fallbackImeTop, decorView)) {
                if (presentation == PRESENTATION_PRESENTED) {
                    // The anchor keeps the bar fixed on screen while the overlay pans, even
                    // without fresh geometry.
                    if (hostPanSettling && hostPanAnchorImeTopScreen >= 0) {
                        int overlayTop = toOverlayY(hostPanAnchorImeTopScreen);
                        if (isImeTopValid(overlayTop, decorView)) {
                            presentedImeTopOverlay = overlayTop;
                            presentedImeTopScreen = hostPanAnchorImeTopScreen;
                            applyOverlayImeTop(presentedImeTopOverlay, decorView);
                            if (pendingImeTop >= 0) pendingImeTop = presentedImeTopOverlay;
                        }
                        if (isHostPanStable(decorView)) {
                            logHostPanEnd("presented_geometry_missing_overlay_stable");
                        }
                    }
                    logCheckPositioned("presentedFrozen:" + presentedSource, presentedImeTopOverlay, decorView);
                } else if ((imeVisible || !sawImeEvidence) && shouldUseTargetFallback()) {
                    presentFromTargetGeometry(decorView);
                    logCheckPositioned("prepare:targetFallbackNoImeGeometry", -1, decorView);
                    if (!imeAnimating) {
                        schedulePresent(-1, "targetFallbackNoImeGeometry", decorView);
                    }
                } else {
                    logCheckPositioned("preparingWaitImeEvidence", -1, decorView);
                }
                return;
            }
            // Presented: the new top goes through onPresentedPosition's tolerance and freeze
            // rules.
            if (presentation == PRESENTATION_PRESENTED) {
                onPresentedPosition(fallbackImeTop, imeTopSource, decorView);
                return;
            }
            // Keeps the overlay above other decor children only when it is their direct child.
            if (overlayView != null && overlayView.getParent() == decorView) {
                overlayView.bringToFront();
            }
            applyOverlayImeTop(fallbackImeTop, decorView);
            logCheckPositioned("prepare:" + imeTopSource, fallbackImeTop, decorView);
            // Presentation is scheduled only outside animations; onEnd runs this pass again when
            // the animation finishes.
            if (!imeAnimating && presentation == PRESENTATION_PREPARING) {
                schedulePresent(fallbackImeTop, imeTopSource, decorView);
            }
            return;
        }

        // Below API 30 only the visible display frame is available.
        Rect visible = new Rect();
        int imeTopOverlayValue = -1;
        boolean imeTopReliable = false;
        String imeTopSource = "none";
        try {
            decorView.getWindowVisibleDisplayFrame(visible);
            int overlayHeight = getOverlayHeight(decorView);
            int overlayScreenY = getScreenY(overlayView);
            int visibleBottomInOverlay = visible.bottom - overlayScreenY;
            int visibleImeHeight = overlayHeight > 0 ? Math.max(0, overlayHeight - visibleBottomInOverlay) : 0;
            // Same qualifying test as the API 30+ visible-frame source: more than 100 px and more
            // than 15% of the decor height.
            if (visibleImeHeight > Math.max(100, (int) (decorView.getHeight() * 0.15f))) {
                imeTopOverlayValue = toOverlayY(visible.bottom);
                sawImeEvidence = true;
                imeTopSource = "legacyVisibleFrame";
                imeTopReliable = true;
            }
        } catch (Throwable ignored) {
        }
        // Without usable geometry a preparing bar may use the target fallback, but only before any
        // keyboard evidence this session.
        if (!imeTopReliable || !isImeTopValid(imeTopOverlayValue, decorView)) {
            if (presentation == PRESENTATION_PRESENTED) {
                // On this path, losing keyboard geometry that was seen this session hides a shown
                // bar at once.
                if (sawImeEvidence) hideQuickFill();
            } else if (!sawImeEvidence && shouldUseTargetFallback()) {
                presentFromTargetGeometry(decorView);
                schedulePresent(-1, "legacyTargetFallback", decorView);
            }
            return;
        }
        // On this path the margin is applied before scheduling, and a presented bar is simply
        // repositioned each pass.
        applyOverlayImeTop(imeTopOverlayValue, decorView);
        if (presentation == PRESENTATION_PREPARING) {
            schedulePresent(imeTopOverlayValue, imeTopSource, decorView);
        }
        logCheckPositioned("prepare:" + imeTopSource, imeTopOverlayValue, decorView);
    }

    /**
     * Writes one debug line with the full helper and view state; any failure is reduced to a short
     * error line.
     */
    private void logDebugState(String event, String detail) {
        try {
            View decorView = window == null ? null : window.getDecorView();
            View currentFocus = window == null ? null : window.getCurrentFocus();
            View quickInputView = quickFill == null ? null : quickFill.getQuickInput();
            WindowInsets insets = null;
            boolean imeVisible = false;
            int imeBottom = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decorView != null) {
                insets = decorView.getRootWindowInsets();
            }
            if (insets != null) {
                try {
                    imeVisible = insets.isVisible(WindowInsets.Type.ime());
                    imeBottom = Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom);
                } catch (Throwable ignored) {
                }
            }
            int softInputMode = -1;
            try {
                if (window != null) softInputMode = window.getAttributes().softInputMode;
            } catch (Throwable ignored) {
            }
            // The sequence number orders lines across instances; an empty detail adds nothing.
            Log.w(DEBUG_TAG, "H seq=" + (++debugSeq)
                    + " t=" + SystemClock.uptimeMillis()
                    + " event=" + event
                    + (detail == null || detail.length() == 0 ? "" : " " + detail)
                    + " softInputMode=0x" + Integer.toHexString(softInputMode)
                    + " originalSoftInputMode=" + (softInputCaptured
                    ? "0x" + Integer.toHexString(originalSoftInputMode)
                    : "n/a")
                    + " adjustNothingApplied=" + adjustNothingApplied
                    + " sawImeEvidence=" + sawImeEvidence
                    + " sessionAgeMs=" + (sessionStartMs <= 0L
                    ? -1L
                    : SystemClock.uptimeMillis() - sessionStartMs)
                    + " presentation=" + presentationName(presentation)
                    + " presentedSource=" + presentedSource
                    + " presentedImeTopScreen=" + presentedImeTopScreen
                    + " hostPanSettling=" + hostPanSettling
                    + " hostPanStableFrames=" + hostPanStableFrames
                    + " hostPanAnchorImeTopScreen=" + hostPanAnchorImeTopScreen
                    + " handoff=" + handoffStateName(handoffState)
                    + " handoffAttempt=" + handoffAttempt
                    + " pendingImeTop=" + pendingImeTop
                    + " targetFocus=" + (targetInput != null && targetInput.hasFocus())
                    + " quickFocus=" + (quickInputView != null && quickInputView.hasFocus())
                    + " quickFocusable=" + (quickInputView != null && quickInputView.isFocusable())
                    + " currentFocus=" + describeView(currentFocus)
                    + " transferring=" + transferring
                    + " keyboardShowing=" + keyboardShowing
                    + " animRunning=" + imeAnimating
                    + " animStartedVisible=" + animStartedVisible
                    + " animCurrent=" + imeCurrentHeight
                    + " animUpper=" + imeUpperHeight
                    + " imeVisible=" + imeVisible
                    + " imeBottom=" + imeBottom
                    + " decor=" + describeView(decorView)
                    + " overlay=" + describeView(overlayView)
                    + " target=" + describeView(targetInput)
                    + " quickFill=" + describeView(quickFill)
                    + " quickEditor=" + describeView(quickInputView));
        } catch (Throwable error) {
            Log.w(DEBUG_TAG, "H debugState failed event=" + event + " err=" + error);
        }
    }

    /**
     * Logs only when the reason, keyboard top, geometry, presentation or handoff state differs
     * from the last logged check.
     */
    private void logCheckPositioned(String reason, int imeTopOverlay, View decorView) {
        String signature = reason + ":" + imeTopOverlay + ":" + debugGeometry(decorView)
                + ":" + presentation + ":" + handoffState;
        if (signature.equals(lastCheckDebug)) return;
        lastCheckDebug = signature;
        logDebugState("CHECK_POSITIONED", "source=" + reason + " imeTopOverlay=" + imeTopOverlay);
    }

    /**
     * Logs only when the geometry signature changed since the last global-layout log.
     */
    private void logGeometryChanged(String reason, View decorView) {
        String signature = debugGeometry(decorView);
        if (signature.equals(lastTargetDebug)) return;
        lastTargetDebug = signature;
        logDebugState(reason, "geometryChanged=true");
    }

    /**
     * Logs only when the margin or any tracked screen Y or state changed since the last margin
     * log.
     */
    private void logTopMargin(String reason, int topMargin) {
        View decorView = window == null ? null : window.getDecorView();
        String signature = topMargin + ":" + getScreenY(decorView)
                + ":" + getScreenY(overlayView)
                + ":" + getScreenY(quickFill)
                + ":" + presentation
                + ":" + handoffState;
        if (signature.equals(lastWindowDebug)) return;
        lastWindowDebug = signature;
        logDebugState(reason, "topMargin=" + topMargin);
    }

    /**
     * Rounds to the nearest pixel. Example: 6dp at density 2.75 is 16.5 + 0.5, giving 17; a null
     * context returns the dp value truncated.
     */
    private static int dpToPx(Context context, float dp) {
        if (context == null) return (int) dp;
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Creates the overlay once, keeps it as a child of the decor view and keeps the bar as the
     * overlay's child, then raises both above their siblings.
     */
    private void attachOverlay(ViewGroup decorView) {
        if (overlayView == null) {
            overlayView = new FrameLayout(window.getContext());
            FrameLayout.LayoutParams p =
                    new FrameLayout.LayoutParams(-1, -1);
            overlayView.setLayoutParams(p);
            overlayView.setClipChildren(false);
            overlayView.setClipToPadding(false);
        }

        // Re-adding resets the install flags so the next ensure calls set the listener and
        // callback again, and drops cached animation heights and any queued handoff.
        if (overlayView.getParent() != decorView) {
            if (overlayView.getParent() != null) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            decorView.addView(overlayView);
            insetsListenerInstalled = false;
            animationCallbackInstalled = false;
            imeCurrentHeight = 0;
            imeUpperHeight = 0;
            resetHandoff();
        }

        // The bar is moved out of any other parent; a bar already in the overlay keeps its params.
        if (quickFill.getParent() != overlayView) {
            if (quickFill.getParent() != null) {
                ((ViewGroup) quickFill.getParent()).removeView(quickFill);
            }
            // Full width and wrap-content height with bottom gravity; applyTopMargin switches this
            // to top gravity with a margin.
            FrameLayout.LayoutParams p =
                    new FrameLayout.LayoutParams(-1, -2);
            p.gravity = Gravity.BOTTOM;
            overlayView.addView(quickFill, p);
            // Only a hidden presentation forces GONE; a preparing or presented bar keeps its
            // visibility.
            if (presentation == PRESENTATION_HIDDEN) {
                quickFill.setVisibility(View.GONE);
            }
            lastLayoutMode = 0;
            lastTopMargin = Integer.MIN_VALUE;
        }

        // Both views are raised in their parents and given a high Z so other decor children do not
        // draw over the bar.
        overlayView.bringToFront();
        quickFill.bringToFront();
        overlayView.setTranslationZ(9999f);
        quickFill.setTranslationZ(9999f);

    }

    /**
     * Sets the field's IME options to ASCII-only, no extract UI, no fullscreen and a Next action,
     * makes it an e-mail text field without suggestions, and on API 24+ hints English. The
     * previous options and input type are replaced, and errors are only logged.
     */
    public static void applyEnglishImeOptions(EditText editText) {
        if (editText == null) return;
        try {
            editText.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setPrivateImeOptions("com.android.inputmethod.latin.noMicrophoneKey");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                editText.setImeHintLocales(new LocaleList(Locale.ENGLISH));
            }
        } catch (Throwable t) {
            Logger.w("EmailSuffixKeyboardHelper", "applyEnglishImeOptions error: " + t.getMessage());
        }
    }
}
