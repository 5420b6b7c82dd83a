/*
 * Mirrors a secondary email field against an attached target EditText and offers five tappable
 * domain suffixes that complete the address. An edit in either field goes through a TextWatcher
 * that copies the text and the selection to the other field. The shared syncing flag stops the
 * echo that each setText would otherwise start. The target's input filters are copied onto the
 * quick field, and the quick watcher reads the target back after writing it, so anything those
 * filters drop is dropped from the quick field too. Submitting reads the relevant field, pushes it
 * to the target, calls the confirm and then the submit listener, and hides the keyboard on a later
 * message.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.UiTextUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailSuffixQuickFillView extends LinearLayout {
    /**
     * Counter shared by all instances and raised once per log line, so log entries can be ordered.
     */
    private static int debugSeq;

    /**
     * Index-aligned with suffixViews: the i-th view inserts the i-th suffix, and it is highlighted
     * when the text from '@' onward equals that suffix, ignoring case.
     */
    private static final String[] EMAIL_SUFFIXES = new String[]{
            "@icloud.com",
            "@hotmail.com",
            "@naver.com",
            "@outlook.com",
            "@gmail.com"
    };

    /**
     * Receives the trimmed email from submitInput, after the target has been updated and after the
     * confirm listener has run.
     */
    public interface OnEmailSubmitListener {
        void onEmailSubmit(String email);
    }

    /**
     * Called by submitInput before the submit listener; anything it throws is caught and ignored.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Gets every focus change of the quick field, after its text or caret has been synced for that
     * change.
     */
    public interface OnQuickFocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Null if findViewById finds no such view; most methods check for this and return early.
     */
    private EditTextWithDel quickInput;
    private TextView nextButton;
    private View divider;
    /**
     * Field held elsewhere and mirrored by this view; it is set only by attachTarget and cleared
     * by detachTarget together with targetWatcher.
     */
    private EditText targetInput;
    private TextWatcher targetWatcher;
    private TextWatcher quickWatcher;
    /**
     * Filled in the same order as EMAIL_SUFFIXES; both loops index the array by list position, so
     * the two must keep the same length.
     */
    private final List<TextView> suffixViews = new ArrayList<>();

    private OnEmailSubmitListener submitListener;
    private OnQuickFocusListener focusListener;
    private OnConfirmListener confirmListener;

    // Guards against feedback loops while the quick input and the target input mirror each other
    private boolean syncing = false;

    public EmailSuffixQuickFillView(Context context) {
        super(context);
        initView(context);
    }

    public EmailSuffixQuickFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmailSuffixQuickFillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this view and then wires the listeners. The quick field starts
     * non-focusable, so it can take focus only after requestQuickFocus enables it.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater.from(context)
                .inflate(R.layout.hg_sdk_view_email_suffix_quick_fill, this, true);

        quickInput = findViewById(R.id.tv_quick_email_input);
        if (quickInput != null) {
            setQuickFocusEnabled(false);
        }
        nextButton = findViewById(R.id.tv_quick_next);
        divider = findViewById(R.id.view_divider);

        suffixViews.add(findViewById(R.id.tv_suffix_icloud));
        suffixViews.add(findViewById(R.id.tv_suffix_hotmail));
        suffixViews.add(findViewById(R.id.tv_suffix_naver));
        suffixViews.add(findViewById(R.id.tv_suffix_outlook));
        suffixViews.add(findViewById(R.id.tv_suffix_gmail));

        // The final local captures each suffix for its click handler; a tap replaces any domain
        // already typed.
        for (int i = 0; i < suffixViews.size(); i++) {
            final String suffix = EMAIL_SUFFIXES[i];
            suffixViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendSuffix(suffix);
                }
            });
        }

        setupQuickInputListeners();
        addLayoutListeners();

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInput();
            }
        });
    }

    public void setConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    /**
     * Toggles the four focus and touch flags together; requestFocus fails on a field left
     * non-focusable here.
     */
    public void setQuickFocusEnabled(boolean enabled) {
        debugLog("SET_QUICK_FOCUS_ENABLED", "enabled=" + enabled);
        EditText quick = quickInput;
        if (quick == null) return;

        quick.setFocusable(enabled);
        quick.setFocusableInTouchMode(enabled);
        quick.setClickable(enabled);
        quick.setLongClickable(enabled);
    }

    /**
     * Both listeners only log, and they skip layout passes whose bounds did not change.
     */
    private void addLayoutListeners() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                    return;
                }
                debugLog("ROOT_LAYOUT", "old=(" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom
                        + ") new=(" + left + "," + top + "," + right + "," + bottom + ")");
            }
        });

        EditText quick = quickInput;
        if (quick != null) {
            quick.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                        return;
                    }
                    debugLog("QUICK_LAYOUT", "old=(" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom
                            + ") new=(" + left + "," + top + "," + right + "," + bottom + ")");
                }
            });
        }
    }

    private void setupQuickInputListeners() {
        if (quickInput == null) return;

        quickWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made by the sync methods are ignored here; otherwise writing one field
                // would re-enter the other field's watcher.
                if (syncing) return;

                String value = s == null ? "" : s.toString();
                // The selection is captured before any setText below so it can be restored
                // afterwards; with no selection it falls back to the end of the text.
                int quickStart = selectionStartOf(quickInput, value.length());
                int quickEnd = selectionEndOf(quickInput, value.length());

                syncing = true;
                try {
                    if (targetInput != null) {
                        String targetValue = targetInput.getText() == null
                                ? ""
                                : targetInput.getText().toString();

                        if (!TextUtils.equals(targetValue, value)) {
                            targetInput.setText(value);
                        }
                        // Reading the target back picks up whatever its filters changed. For
                        // example, if the target drops a character, the quick field is rewritten
                        // to match and its caret is clamped to the shorter length.
                        String filtered = targetInput.getText() == null ? "" : targetInput.getText().toString();
                        if (!TextUtils.equals(filtered, value)) {
                            quickInput.setText(filtered);
                            value = filtered;
                            quickStart = Math.min(quickStart, value.length());
                            quickEnd = Math.min(quickEnd, value.length());
                            setSelectionSafely(quickInput, quickStart, quickEnd);
                        }

                        // The target's selection mirrors the quick caret, clamped to the target's
                        // own length.
                        int targetStart = Math.min(quickStart, targetInput.length());
                        int targetEnd = Math.min(quickEnd, targetInput.length());
                        setSelectionSafely(targetInput, targetStart, targetEnd);
                    }
                } finally {
                    syncing = false;
                }

                // Runs outside the guard and uses the value after any filtering.
                updateSuffixHighlight(value);
            }
        };

        quickInput.addTextChangedListener(quickWatcher);

        // Gaining focus pulls the text and caret from the target so editing continues where the
        // target left off; losing focus pushes the caret back to the target.
        quickInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                debugLog("QUICK_FOCUS", "hasFocus=" + hasFocus);
                if (hasFocus) {
                    syncQuickFromTarget(true);
                } else {
                    copySelectionToTarget();
                }

                if (focusListener != null) {
                    focusListener.onFocusChanged(hasFocus);
                }
            }
        });

        quickInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // IME Next submits. An Enter key event is consumed on both down and up but submits
                // only on ACTION_UP, so one press submits once.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitInput();
                    return true;
                }

                if (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                        submitInput();
                    }
                    return true;
                }

                // Any other action falls through to default handling.
                return false;
            }
        });
    }

    public boolean hasQuickFocus() {
        EditText quick = quickInput;
        return quick != null && quick.hasFocus();
    }

    /**
     * Returns false with no side effects when the trimmed text is empty. Otherwise it syncs the
     * target first, so listeners that read the target see the submitted value.
     */
    public boolean submitInput() {
        String email = getEmailText();
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        syncToTarget();

        OnConfirmListener confirm = confirmListener;
        if (confirm != null) {
            // A failure in the confirm listener is ignored so the submit listener and the keyboard
            // step still run.
            try {
                confirm.onConfirm();
            } catch (Throwable ignored) {
            }
        }

        OnEmailSubmitListener submit = submitListener;
        if (submit != null) {
            submit.onEmailSubmit(email);
        }

        EditText quick = quickInput;
        if (quick != null) {
            // Posted so it runs after the listeners return, and it hides the keyboard only if the
            // quick field still has focus at that time.
            quick.post(new Runnable() {
                @Override
                public void run() {
                    if (quickInput != null && quickInput.hasFocus()) {
                        UiTextUtils.hideKeyboard(getContext(), quickInput);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Order matters: text and caret are copied from the target, then focus is enabled, because
     * requestFocus fails on a non-focusable view. Returns requestFocus's result.
     */
    public boolean requestQuickFocus() {
        debugLog("REQUEST_QUICK_FOCUS_ENTER", "");
        if (quickInput == null) {
            return false;
        }
        syncQuickFromTarget(true);
        setQuickFocusEnabled(true);
        debugLog("REQUEST_QUICK_FOCUS_BEFORE", "");
        boolean result = quickInput.requestFocus();
        debugLog("REQUEST_QUICK_FOCUS_AFTER", "result=" + result);
        return result;
    }

    public EditText getQuickInput() {
        return quickInput;
    }

    public void setFocusListener(OnQuickFocusListener listener) {
        this.focusListener = listener;
    }

    public void setSubmitListener(OnEmailSubmitListener listener) {
        this.submitListener = listener;
    }

    /**
     * Everything from the first '@' on is replaced. For example, 'ann@ex' becomes 'ann' plus the
     * tapped suffix, 'ann' becomes 'ann' plus the suffix, and in both cases the caret moves to the
     * end.
     */
    private void appendSuffix(String suffix) {
        if (quickInput == null) return;

        String current = quickInput.getText() == null ? "" : quickInput.getText().toString();
        String newValue;
        int cursor;

        if (TextUtils.isEmpty(current)) {
            // Empty input: show the suffix and leave the cursor in front of it
            newValue = suffix;
            cursor = 0;
        } else if (current.contains("@")) {
            int atIndex = current.indexOf('@');
            newValue = current.substring(0, atIndex) + suffix;
            cursor = newValue.length();
        } else {
            newValue = current + suffix;
            cursor = newValue.length();
        }

        setTextAndSelection(newValue, cursor);
    }

    /**
     * Writes both fields under the syncing guard so neither watcher reacts. The target caret is
     * clamped because the target's filters may leave it shorter than value.
     */
    private void setTextAndSelection(String value, int cursor) {
        if (quickInput == null) return;

        syncing = true;
        try {
            quickInput.setText(value);
            setSelectionSafely(quickInput, cursor, cursor);

            if (targetInput != null) {
                targetInput.setText(value);
                setSelectionSafely(targetInput, Math.min(cursor, targetInput.length()),
                        Math.min(cursor, targetInput.length()));
            }
        } finally {
            syncing = false;
        }

        updateSuffixHighlight(value);
    }

    /**
     * The fallback is the target's length, so a quick field with no selection puts the target
     * caret at its end; setSelectionSafely clamps any index past the target's text.
     */
    public void copySelectionToTarget() {
        if (targetInput == null) return;
        if (quickInput == null) return;

        int start = selectionStartOf(quickInput, targetInput.length());
        int end = selectionEndOf(quickInput, targetInput.length());

        setSelectionSafely(targetInput, start, end);
    }

    /**
     * Rewrites the quick field only when its text differs from the target. With syncSelection the
     * target's selection is copied as well, defaulting to the end of the text.
     */
    public void syncQuickFromTarget(boolean syncSelection) {
        if (targetInput == null || quickInput == null) {
            return;
        }

        String value = targetInput.getText() == null
                ? ""
                : targetInput.getText().toString();

        syncing = true;
        try {
            String currentQuick = quickInput.getText() == null
                    ? ""
                    : quickInput.getText().toString();

            if (!TextUtils.equals(currentQuick, value)) {
                quickInput.setText(value);
            }

            if (syncSelection) {
                int start = selectionStartOf(targetInput, value.length());
                int end = selectionEndOf(targetInput, value.length());
                setSelectionSafely(quickInput, start, end);
            }
        } finally {
            syncing = false;
        }

        updateSuffixHighlight(value);
    }

    /**
     * Copies in the opposite direction to syncQuickFromTarget and always copies the selection;
     * submitInput uses it so the target holds the submitted text.
     */
    private void syncToTarget() {
        if (quickInput == null) return;
        if (targetInput == null) return;

        String value = quickInput.getText() == null ? "" : quickInput.getText().toString();
        int start = selectionStartOf(quickInput, value.length());
        int end = selectionEndOf(quickInput, value.length());

        syncing = true;
        try {
            String targetValue = targetInput.getText() == null
                    ? ""
                    : targetInput.getText().toString();

            if (!TextUtils.equals(targetValue, value)) {
                targetInput.setText(value);
            }

            setSelectionSafely(targetInput, Math.min(start, targetInput.length()),
                    Math.min(end, targetInput.length()));
        } finally {
            syncing = false;
        }
    }

    /**
     * Re-attaching the same target while its watcher is live only refreshes text and style, so no
     * second watcher is added.
     */
    public void attachTarget(EditText target) {
        debugLog("ATTACH_TARGET", new StringBuilder("same=").append(targetInput == target).toString());
        if (targetInput == target && targetWatcher != null) {
            syncQuickFromTarget(false);
            copyTargetStyle();
            return;
        }

        // Any previous target loses its watcher before the new one is stored.
        detachTarget();
        targetInput = target;
        if (target == null) {
            return;
        }
        copyTargetStyle();

        // Carries outside edits of the target, typed or set in code, into the quick field.
        targetWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (syncing) return;

                syncing = true;
                try {
                    String value = s == null ? "" : s.toString();
                    String currentQuick = quickInput.getText() != null
                            ? quickInput.getText().toString()
                            : "";

                    if (!TextUtils.equals(currentQuick, value)) {
                        int quickStart = selectionStartOf(quickInput, value.length());
                        int quickEnd = selectionEndOf(quickInput, value.length());
                        quickInput.setText(value);
                        // While the quick field is focused it keeps its own caret (clamped);
                        // otherwise it takes the target's selection.
                        if (quickInput.hasFocus()) {
                            setSelectionSafely(quickInput, Math.min(quickStart, value.length()),
                                    Math.min(quickEnd, value.length()));
                        } else {
                            int targetStart = selectionStartOf(targetInput, value.length());
                            int targetEnd = selectionEndOf(targetInput, value.length());
                            setSelectionSafely(quickInput, targetStart, targetEnd);
                        }
                    }
                    updateSuffixHighlight(value);
                } finally {
                    syncing = false;
                }
            }
        };

        targetInput.addTextChangedListener(targetWatcher);
        // The first sync fills the quick field without moving its caret.
        syncQuickFromTarget(false);
    }

    /**
     * Gives the quick field the target's InputFilter array and typeface, so it accepts and shows
     * text the same way; any error is ignored.
     */
    private void copyTargetStyle() {
        EditText target = targetInput;
        if (target == null) return;
        EditText quick = quickInput;
        if (quick == null) return;

        try {
            quick.setFilters(target.getFilters());
            quickInput.setTypeface(targetInput.getTypeface());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Can hand the caret to the target first, then drops focus and makes the field non-focusable
     * again, the state initView starts in.
     */
    public void clearQuickFocus(boolean syncSelection) {
        debugLog("CLEAR_QUICK_FOCUS", "syncSelection=" + syncSelection);

        if (quickInput == null) {
            return;
        }

        if (syncSelection) {
            copySelectionToTarget();
        }

        quickInput.clearFocus();
        setQuickFocusEnabled(false);
    }

    /**
     * With no target it only clears the fields. Clearing targetWatcher makes the next attachTarget
     * call a fresh attach.
     */
    public void detachTarget() {
        if (targetInput != null && targetWatcher != null) {
            try {
                targetInput.removeTextChangedListener(targetWatcher);
            } catch (Throwable ignored) {
            }
        }

        targetWatcher = null;
        targetInput = null;
    }

    /**
     * Takes the text from the focused quick field first, then from the target, then from the
     * unfocused quick field; the result is trimmed and never null.
     */
    public String getEmailText() {
        if (quickInput != null && quickInput.hasFocus()) {
            return quickInput.getText() == null
                    ? ""
                    : quickInput.getText().toString().trim();
        }

        if (targetInput != null) {
            return targetInput.getText() == null
                    ? ""
                    : targetInput.getText().toString().trim();
        }

        return quickInput == null || quickInput.getText() == null
                ? ""
                : quickInput.getText().toString().trim();
    }

    private void updateSuffixHighlight(String email) {
        String suffixPart = "";

        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            int atIndex = email.indexOf('@');
            suffixPart = email.substring(atIndex).toLowerCase();
        }

        for (int i = 0; i < suffixViews.size(); i++) {
            TextView view = suffixViews.get(i);
            String suffix = EMAIL_SUFFIXES[i].toLowerCase();

            boolean selected = !TextUtils.isEmpty(suffixPart) && suffix.equals(suffixPart);

            view.setSelected(selected);

            if (selected) {
                view.setTextColor(Color.parseColor("#2D93FF"));
                view.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                // The color for unselected suffixes comes from a resource looked up by name on
                // each call.
                view.setTextColor(getContext().getColor(ResourceHelper.getColorId(getContext(), "hg_sdk_ac_auth_txt_color_v2")));
                view.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
        }
    }

    /**
     * Writes one warning line with a sequence number, uptime, event, guard state and a snapshot of
     * the target, quick and root views; any exception while building it is caught and a short line
     * is logged instead.
     */
    private void debugLog(String event, String detail) {
        try {
            Log.w("EmailEditorJitterV4",
                    new StringBuilder("QF seq=").append(++debugSeq).append(" t=").append(SystemClock.uptimeMillis())
                            .append(" event=").append(event)
                            .append(detail != null && detail.length() != 0 ? " " + detail : "")
                            .append(" syncing=").append(syncing)
                            .append(" attached=").append(describeView(targetInput))
                            .append(" quick=").append(describeView(quickInput))
                            .append(" root=").append(describeView(this)).toString());
        } catch (Throwable t) {
            Log.w("EmailEditorJitterV4", "QF debugState failed event=" + event + " err=" + t);
        }
    }

    /**
     * Each lookup has its own catch, so one failing call leaves defaults (zero coordinates,
     * numeric id) rather than losing the whole description.
     */
    private String describeView(View view) {
        if (view == null) {
            return "null";
        }
        try {
            int[] screenLocation = new int[2];
            int[] windowLocation = new int[2];
            try {
                view.getLocationOnScreen(screenLocation);
            } catch (Throwable ignored) {
            }
            try {
                view.getLocationInWindow(windowLocation);
            } catch (Throwable ignored) {
            }
            String idName = "no-id";
            if (view.getId() != View.NO_ID) {
                try {
                    idName = view.getResources().getResourceEntryName(view.getId());
                } catch (Throwable ignored) {
                    idName = String.valueOf(view.getId());
                }
            }
            return view.getClass().getSimpleName() + "#" + idName + "[vis=" + view.getVisibility() + ",shown="
                    + view.isShown() + ",focus=" + view.hasFocus() + ",focusable=" + view.isFocusable()
                    + ",windowFocus=" + view.hasWindowFocus() + ",xyS=" + screenLocation[0] + "," + screenLocation[1]
                    + ",xyW=" + windowLocation[0] + "," + windowLocation[1]
                    + ",wh=" + view.getWidth() + "x" + view.getHeight() + "]";
        } catch (Throwable ignored) {
            return view.getClass().getSimpleName() + "[debugErr]";
        }
    }

    /**
     * Clamps both ends to the range from 0 to the length before setting the selection; for example
     * (5, 9) on a 3-character field becomes (3, 3). Exceptions are swallowed.
     */
    private static void setSelectionSafely(EditText editText, int start, int end) {
        if (editText == null) return;
        try {
            int len = editText.length();
            int safeStart = Math.max(0, Math.min(start, len));
            int safeEnd = Math.max(0, Math.min(end, len));
            editText.setSelection(safeStart, safeEnd);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the selection start, or the fallback floored at 0 when the field is null, reports a
     * negative start or throws.
     */
    private static int selectionStartOf(EditText editText, int fallback) {
        if (editText == null) return Math.max(0, fallback);
        try {
            int start = editText.getSelectionStart();
            return start < 0 ? Math.max(0, fallback) : start;
        } catch (Throwable ignored) {
            return Math.max(0, fallback);
        }
    }

    /**
     * Same as selectionStartOf, but for the selection end.
     */
    private static int selectionEndOf(EditText editText, int fallback) {
        if (editText == null) return Math.max(0, fallback);
        try {
            int end = editText.getSelectionEnd();
            return end < 0 ? Math.max(0, fallback) : end;
        } catch (Throwable ignored) {
            return Math.max(0, fallback);
        }
    }
}
