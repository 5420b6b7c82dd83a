/*
 * Keeps one stack of dialogs for each Activity in a static map, so that dialogs made by
 * createAndShowDialog are pushed onto their host's stack and later calls reach the topmost dialog
 * that is not finishing. Lifecycle forwards (pauseDialogs, resumeDialogs) and the dispatch methods
 * walk down from the top, dropping finishing entries until they reach a live dialog, and serve
 * only that one. dismissDialog ends a dialog with finish, onPause and onDestroy but leaves its
 * stack entry alone; later walks or prunes drop it. When no live dialog is left, showTopDialog and
 * removeAllDialogs may close the Activity through onBackPressed if it implements ActivityCallback.
 * The resumed flag is shared by every Activity and decides whether a new dialog gets onResume at
 * creation.
 */
package com.ralsatec.global.ui.dialog.manger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.ralsatec.global.callback.ActivityCallback;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public final class DialogStack {

    /**
     * Keyed by Activity instance. pushDialog creates an entry lazily, and removeAllDialogs is the
     * only method that removes one, so an Activity that is never cleared keeps its entry.
     */
    private static final Map<Activity, Stack<BaseDialog2>> dialogStacks = new HashMap<Activity, Stack<BaseDialog2>>();
    /**
     * One value for all Activities. pauseDialogs sets it false and resumeDialogs sets it true.
     * createAndShowDialog reads it to decide whether a fresh dialog starts resumed.
     */
    private static boolean resumed = false;

    /**
     * Creates the stack on first use. A null dialog, or one the stack already contains by equals,
     * is ignored, so a dialog can never sit in the stack twice.
     */
    public static synchronized void pushDialog(Activity activity, BaseDialog2 baseDialog) {
        try {
            Stack<BaseDialog2> stack = getOrCreateStack(activity, true);
            if (stack == null || baseDialog == null || stack.contains(baseDialog)) {
                return;
            }
            stack.push(baseDialog);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the dialog from any position, not only the top, without dismissing it. Nothing
     * happens when the Activity has no stack or the dialog is absent.
     */
    public static synchronized void removeDialog(Activity activity, BaseDialog2 baseDialog) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null || baseDialog == null || !stack.contains(baseDialog)) {
                return;
            }
            stack.remove(baseDialog);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With create false, an unknown Activity yields null. Every reader treats null as "no dialogs"
     * and returns early, so reads never add map entries.
     */
    private static Stack<BaseDialog2> getOrCreateStack(Activity activity, boolean create) {
        try {
            Stack<BaseDialog2> stack = dialogStacks.get(activity);
            if (stack == null && create) {
                stack = new Stack<BaseDialog2>();
                dialogStacks.put(activity, stack);
            }
            return stack;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Peeks without skipping, so the result can be a dialog that is already finishing.
     */
    public static BaseDialog2 getTopDialog(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return null;
            } else if (stack.empty()) {
                return null;
            } else {
                return stack.peek();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Stack<BaseDialog2> getStack(Activity activity) {
        return getOrCreateStack(activity, false);
    }

    /**
     * Counts every entry, including finishing and null ones.
     */
    public static int getDialogCount(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return 0;
            }
            return stack.size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * dismissTop drops entries down to and including the first live dialog. showTopDialog then
     * shows the next live one, or closes the Activity when none is left and no page is showing.
     */
    public static void dismissTopAndShowNext(Activity activity) {
        try {
            dismissTop(activity);
            showTopDialog(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns without touching the Activity when it has no stack. removeAllDialogs would otherwise
     * call dismissActivity even without a stack, so here the Activity stays open.
     */
    public static void clearDialogs(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            removeAllAndFinish(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the topmost live dialog is paused. Dialogs lower in the stack are left as they are.
     */
    public static void pauseDialogs(Activity activity) {
        resumed = false;
        pauseTopDialog(activity);
    }

    public static void resumeDialogs(Activity activity) {
        try {
            resumed = true;
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            // Each pass peeks. A live dialog is resumed and ends the walk; a finishing one is
            // removed and the next is checked. Example: stack [A live, B finishing] with B on top,
            // so B is removed and A.onResume is called. A null entry breaks out with nothing
            // resumed.
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    break;
                }
                if (!top.isFinishing()) {
                    top.onResume();
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same top-down walk as resumeDialogs, but calls onPause on the first live dialog.
     */
    private static void pauseTopDialog(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    break;
                }
                if (!top.isFinishing()) {
                    top.onPause();
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Brings back the topmost live dialog. If none is left (or the Activity never had a stack),
     * or a null entry stops the search, the host Activity is closed by the existing fallback below
     * when no page (ActivityPageStack) is left in it.
     */
    private static void showTopDialog(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            while (stack != null && !stack.empty()) {
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    break;
                }
                // onResume comes before show, so the dialog is resumed by the time it reappears.
                if (!top.isFinishing()) {
                    top.onResume();
                    top.show();
                    return;
                }
                stack.remove(top);
            }
            // No live dialog left: close the host activity, unless it still shows a page
            if (activity instanceof ActivityCallback && ActivityPageStack.peekPage(activity) == null) {
                activity.onBackPressed();
                activity.overridePendingTransition(0, 0);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acts only when isFinishing is true, the Activity is not already finishing and it implements
     * ActivityCallback. onBackPressed closes it, and overridePendingTransition(0, 0) turns off the
     * exit animation.
     */
    public static synchronized void dismissActivity(Activity activity, boolean isFinishing) {
        try {
            if (isFinishing) {
                if (!activity.isFinishing() && activity instanceof ActivityCallback) {
                    activity.onBackPressed();
                    activity.overridePendingTransition(0, 0);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as removeAllDialogs with isFinishing true, so the Activity is closed afterwards when
     * the dismissActivity conditions hold.
     */
    public static synchronized void removeAllAndFinish(Activity activity) {
        removeAllDialogs(activity, true);
    }

    /**
     * Uses pop rather than peek, so finishing entries above the first live dialog are discarded as
     * well. Example: [A live, B finishing] pops B, then pops and dismisses A, leaving the stack
     * empty. Popping a null entry ends the call.
     */
    public static void dismissTop(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 pop = stack.pop();
                if (pop == null) {
                    return;
                }
                if (!pop.isFinishing()) {
                    dismissDialog(pop);
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The iterator runs from bottom to top. Every live dialog is dismissed, and every entry, null
     * or not, is removed through the iterator so the loop can change the stack while walking it.
     * Dropping the map entry makes the next push start a fresh stack.
     */
    public static synchronized void removeAllDialogs(Activity activity, boolean isFinishing) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                dismissActivity(activity, isFinishing);
                return;
            }
            for (Iterator<BaseDialog2> iterator = stack.iterator(); iterator.hasNext(); ) {
                BaseDialog2 dialog = iterator.next();
                if (dialog != null && !dialog.isFinishing()) {
                    dismissDialog(dialog);
                }
                iterator.remove();
            }
            dialogStacks.remove(activity);
            dismissActivity(activity, isFinishing);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called once per entry by removeDialogsOfClass. Null and finishing entries are removed
     * whatever their class. A live dialog is dismissed and removed only when its class name equals
     * clazz exactly, so subclasses do not match and other live dialogs stay.
     */
    private static synchronized void removeMatchingDialog(Iterator<BaseDialog2> iterator, BaseDialog2 dialog, Class<? extends BaseDialog2> clazz) {
        try {
            if (dialog != null) {
                if (!dialog.isFinishing()) {
                    String className = dialog.getClass().getName();
                    String targetClassName = clazz.getName();
                    if (className.equals(targetClassName)) {
                        dismissDialog(dialog);
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses no parameters and next false, so the current top is paused rather than dismissed.
     */
    public static void showDialog(Activity activity, Class<? extends BaseDialog> clazz) {
        showDialogWithFlag(activity, clazz, false);
    }

    public static void createAndShowDialog(Activity activity,
                                           Class<? extends BaseDialog> clazz,
                                           Map<String, Object> param,
                                           boolean next) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Logger.d("DialogStack show() cancelled, activity is null or finishing/destroyed.");
                return;
            }
            // Pruning finishing entries first means getTopDialog below returns a live dialog, a
            // null entry, or null.
            removeDismissedDialogs(activity);
            // Needs a public constructor taking one Activity. Otherwise the reflection failure is
            // wrapped in the RuntimeException thrown at the end.
            Constructor<? extends BaseDialog> constructor = clazz.getConstructor(Activity.class);
            final BaseDialog dialog = constructor.newInstance(activity);
            // initData runs before initialize, and both receive param, which is null when
            // showDialogWithFlag or showDialog is the caller.
            dialog.initData(param);
            dialog.initialize(param);
            if (resumed) {
                dialog.onResume();
            }
            // The previous top is read before the new dialog is pushed, so it is the dialog being
            // replaced or covered.
            final BaseDialog2 userDialog = getTopDialog(activity);

            if (userDialog != null) {
                // With next, the old top is dismissed 500 ms later through the new dialog's
                // postDelayed. dismissDialog leaves its entry in the stack, so later walks drop it
                // once isFinishing reports true. Without next, the old top is only paused and
                // comes back when the new one goes away.
                if (next) {
                    dialog.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(userDialog);
                        }
                    }, 500);
                } else {
                    userDialog.onPause();
                }
            }

            // Checked again because construction and init ran after the first check and may have
            // taken long enough for the Activity to start finishing.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.d("DialogStack show() cancelled, activity became invalid during init.");
                return;
            }

            // show runs first, then the push, so showAfter runs once the dialog is already the
            // stack's top. Any Throwable from these steps is rethrown as a RuntimeException.
            dialog.show();
            pushDialog(activity, dialog);
            dialog.showAfter();

        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * After the matching dialogs are gone, showTopDialog resumes and shows whatever live dialog is
     * now on top, or may close the Activity if none remains.
     */
    public static synchronized void removeDialogsOfClass(Activity activity, Class<? extends BaseDialog2> clazz) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            for (Iterator<BaseDialog2> iterator = stack.iterator(); iterator.hasNext(); ) {
                BaseDialog2 dialog = iterator.next();
                removeMatchingDialog(iterator, dialog, clazz);
            }
            showTopDialog(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The order is finish, onPause, onDestroy. No stack is changed here; callers either remove the
     * entry themselves or leave it to pruning.
     */
    public static void dismissDialog(BaseDialog2 dialog) {
        try {
            dialog.finish();
            dialog.onPause();
            dialog.onDestroy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the topmost live dialog gets the result. Finishing entries above it are removed, and a
     * null entry ends the walk with no delivery.
     */
    public static void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    return;
                }
                if (!top.isFinishing()) {
                    top.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same walk as dispatchActivityResult, delivering the permission result to the first live
     * dialog only.
     */
    public static void dispatchPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    return;
                }
                if (!top.isFinishing()) {
                    top.onRequestPermissionsResult(requestCode, permissions, results);
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other dispatchers, a failure here is printed rather than rethrown, so callers
     * never see an exception from a configuration change.
     */
    public static void dispatchConfigurationChanged(Activity activity, Configuration config) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    return;
                }
                if (!top.isFinishing()) {
                    top.onConfigurationChanged(config);
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same top-down walk, handing the new Intent to the first live dialog only.
     */
    public static void dispatchNewIntent(Activity activity, Intent intent) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null) {
                return;
            }
            while (true) {
                if (stack.empty()) {
                    return;
                }
                BaseDialog2 top = stack.peek();
                if (top == null) {
                    return;
                }
                if (!top.isFinishing()) {
                    top.onNewIntent(intent);
                    return;
                }
                stack.remove(top);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void showDialogWithData(Activity activity, Class<? extends BaseDialog> clazz, Map<String, Object> param) {
        createAndShowDialog(activity, clazz, param, false);
    }

    public static void showDialogWithFlag(Activity activity, Class<? extends BaseDialog> clazz, boolean next) {
        createAndShowDialog(activity, clazz, null, next);
    }

    /**
     * Only non-null finishing entries are removed; null entries stay in place.
     */
    public static void removeDismissedDialogs(Activity activity) {
        try {
            Stack<BaseDialog2> stack = getStack(activity);
            if (stack == null || stack.empty()) {
                return;
            }
            for (Iterator<BaseDialog2> iterator = stack.iterator(); iterator.hasNext(); ) {
                BaseDialog2 dialog = iterator.next();
                if (dialog != null && dialog.isFinishing()) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * createParams and newParams return the same kind of empty builder.
     */
    public static ParamBuilder<String, Object> newParamBuilder() {
        return new ParamBuilder<String, Object>();
    }

    public static ParamBuilder<String, Object> createParams() {
        return newParamBuilder();
    }

    public static ParamBuilder<String, Object> newParams() {
        return newParamBuilder();
    }

    /**
     * A HashMap with a chaining add. Example: newParams().add("a", 1).add("b", 2) gives a
     * two-entry map for showDialogWithData, and a repeated key keeps the last value.
     */
    public static class ParamBuilder<K, V> extends HashMap<K, V> {
        public ParamBuilder<K, V> add(K key, V value) {
            super.put(key, value);
            return this;
        }
    }

    /**
     * Unwinds to an existing dialog rather than creating one. It returns at once when the stack is
     * empty or clazz is already on top. Otherwise it dismisses dialogs from the top until a dialog
     * of clazz is reached, then shows it. Example: [A, B, C] with C on top and clazz B dismisses
     * C, then showTopDialog resumes and shows B.
     */
    public static void showDialogSingleTask(Activity activity, Class<? extends BaseDialog> clazz, Map<String, Object> param, boolean next) {
        if (getDialogCount(activity) <= 0) {
            return;
        }
        Stack<BaseDialog2> stack = getStack(activity);
        BaseDialog2 top = stack.peek();
        // Compares exact class names, so a subclass of clazz does not count as a match.
        if (top.getClass().getName().equals(clazz.getName())) {
            return;
        }
        // Only unwind when a dialog of the requested class is already in the stack
        boolean found = false;
        for (BaseDialog2 dialog : stack) {
            if (clazz.getName().equals(dialog.getClass().getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        // The search above guarantees a match exists. Each dismissTop pops at least one entry, so
        // the loop ends either when a clazz dialog reaches the top or when the stack is empty.
        while (stack.size() != 0) {
            if (stack.peek().getClass().getName().equals(clazz.getName())) {
                Log.d("startDialogBySingleTask", "remove over");
                Log.d("startDialogBySingleTask", "stack size:" + stack.size());
                showTopDialog(activity);
                return;
            }
            Log.d("startDialogBySingleTask", "remove dialog:" + stack.peek().getClass().getName());
            dismissTop(activity);
            Log.d("startDialogBySingleTask", "stack size:" + stack.size());
        }

    }
}
