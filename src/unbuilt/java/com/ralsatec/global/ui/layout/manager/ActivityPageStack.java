package com.ralsatec.global.ui.layout.manager;

import android.app.Activity;
import android.content.Intent;

import com.ralsatec.global.activity.ActivityHost;
import com.ralsatec.global.callback.ActivityCallback;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Keeps one page stack per Activity instance, with the top being the shown page. Pages whose
 * isFinishing is true are dropped lazily when met at the top. Every failure, checked or not, is
 * rethrown as a RuntimeException wrapping the cause.
 */
public final class ActivityPageStack {

    /**
     * An entry is created only by pushPage and removed only by clearActivityStack, so it lasts
     * until the activity's stack is cleared.
     */
    private static Map<Activity, Stack<ActivityHost>> stacksByActivity = new HashMap<>();
    /**
     * One flag is shared by all activities. It is set by onActivityResume and cleared by
     * onActivityPause, and openPage reads it to decide whether a new page gets onResume at once.
     */
    private static boolean resumed = false;

    public static synchronized void pushPage(Activity activity, ActivityHost page) {
        try {
            Stack<ActivityHost> stack = getStack(activity, true);
            // Null pages and duplicates are ignored, so a page is on the stack at most once.
            if (stack != null && page != null && !stack.contains(page)) {
                stack.push(page);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void removePage(Activity activity, ActivityHost page) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack != null && page != null && stack.contains(page)) {
                stack.remove(page);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lấy stack của Activity, tạo mới nếu chưa có và createIfMissing = true
     * @param activity
     * @param createIfMissing
     * @return
     */
    private static Stack<ActivityHost> getStack(Activity activity, boolean createIfMissing) {
        try {
            Stack<ActivityHost> stack = stacksByActivity.get(activity);
            if (stack == null && createIfMissing) {
                stack = new Stack<>();
                stacksByActivity.put(activity, stack);
            }
            return stack;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static ActivityHost peekPage(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return null;
            if (stack.empty()) return null;
            return stack.peek();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Stack<ActivityHost> findStack(Activity activity) {
        return getStack(activity, false);
    }

    public static void closeTop(Activity activity) {
        try {
            // Order matters: the live top is destroyed first, then showTop shows the next live
            // page, or backs out if none is left.
            popTop(activity); // pop đỉnh và destroy
            showTop(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Đỉnh stack có đang active không
     * @param activity
     * @return
     */
    public static boolean topHandlesBack(Activity activity) {
        ActivityHost top = peekPage(activity);
        // A missing or empty stack gives false.
        if (top != null) return top.isActive();
        return false;
    }

    public static void closeAll(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            // With no stack this returns without backing out, unlike clearActivityStack, which
            // still calls goBack.
            if (stack == null) return;
            clearActivity(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void onActivityPause(Activity activity) {
        // The flag is cleared before the top page is paused.
        resumed = false;
        pauseTop(activity);
    }

    public static void onActivityResume(Activity activity) {
        try {
            resumed = true;
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            // Finishing pages at the top are discarded until a live one is found. Only that page
            // gets onResume, and an empty stack gets nothing.
            while (!stack.empty()) {
                ActivityHost top = stack.peek();
                if (top == null) return;// điều này hầu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onResume();
                    return;
                } else {
                    stack.remove(top);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void pauseTop(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            while (!stack.empty()) {
                ActivityHost top = stack.peek();
                if (top == null) return;// điều này hầu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onPause();
                    return;
                } else {
                    stack.remove(top);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nếu đỉnh chưa bị finish thì hiện thị nó lên <br/>
     * Nếu không thì xóa nó khỏi stack và tiếp tục vòng lặp <br/>
     * @param activity
     */
    private static void showTop(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            while (!stack.empty()) {
                ActivityHost top = stack.peek(); // lấy top của stack
                // A null top uses break rather than return, so it falls through to the no-page
                // branch below and may back out of the activity, unlike the other loops, which
                // return.
                if (top == null) break; // điều này hàu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onResume();
                    top.show();
                    // The top must be a BaseLayout, or the cast throws.
                    activity.setContentView((BaseLayout) top);
                    return;
                } else {
                    stack.remove(top); // top bị finish thì xóa khỏi stack
                }
            }
            // ở đây tức là không còn page nào để hiển thị
            if (activity instanceof ActivityCallback) {
                activity.onBackPressed();
                activity.overridePendingTransition(0, 0);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chỉ goBack khi nào activity còn live
     * @param activity
     * @param withAnim
     */
    public static synchronized void goBack(final Activity activity, boolean withAnim) {
        try {
            // If withAnim is false nothing happens, so clearActivityStack(activity, false)
            // destroys the pages but leaves the activity open.
            if (withAnim && !activity.isFinishing() && activity instanceof ActivityCallback) {
                activity.onBackPressed();
                activity.overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Destroy tất cả các page và đóng activity
     * @param activity
     */
    public synchronized static void clearActivity(Activity activity) {
        clearActivityStack(activity, true);
    }

    /**
     * Pop đỉnh stack ra và gọi destroyPage
     * @param activity
     */
    public static void popTop(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            // Finishing pages are popped without destroyPage. The loop stops after popping and
            // destroying one live page, or after popping a null.
            while (!stack.empty()) {
                ActivityHost top = stack.pop(); // pop top của stack
                if (top == null) return; // điều này hàu như không thể xảy ra
                if (!top.isFinishing()) {
                    destroyPage(top);
                    break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Destroy tất cả các page và đóng activity nếu backPress <br/>
     * @param activity
     * @param backPress quay trở lại
     */
    public synchronized static void clearActivityStack(Activity activity, boolean backPress) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) {
                goBack(activity, backPress);
                return;
            }

            // Invoke destroy
            Iterator<ActivityHost> iterator = stack.iterator();
            // The iterator runs from the bottom of the stack. Every entry is removed through the
            // iterator, but only non-null, non-finishing pages get destroyPage.
            while (iterator.hasNext()) {
                ActivityHost query = iterator.next();
                if (query != null && !query.isFinishing()) {
                    destroyPage(query);
                }
                iterator.remove();
            }

            // remove stack
            stacksByActivity.remove(activity);

            goBack(activity, backPress);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void destroyPage(ActivityHost activityHost) {
        try {
            // finish() runs before onPause and onDestroy. A null host throws, and the exception is
            // rethrown wrapped.
            activityHost.finish();
            activityHost.onPause();
            activityHost.onDestroy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            // invoke top đến khi mà top nào là top còn sống
            while (!stack.empty()) {
                ActivityHost top = stack.peek();
                if (top == null) return;// điều này hầu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onActivityResult(requestCode, resultCode, data);
                    return;
                } else {
                    stack.remove(top);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void dispatchPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            // invoke top đến khi mà top nào là top còn sống
            while (!stack.empty()) {
                ActivityHost top = stack.peek();
                if (top == null) return;// điều này hầu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                } else {
                    stack.remove(top);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void dispatchNewIntent(Activity activity, Intent intent) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null) return;
            // invoke top đến khi mà top nào là top còn sống
            while (!stack.empty()) {
                ActivityHost top = stack.peek();
                if (top == null) return;// điều này hầu như không thể xảy ra
                if (!top.isFinishing()) {
                    top.onNewIntent(intent);
                    return;
                } else {
                    stack.remove(top);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mở trang hiển thị mới
     * @param activity         trang chứa
     * @param pageClass        trang mới
     * @param extras           param cho trang mới
     */
    public static void openPage(Activity activity, Class<? extends BaseLayout> pageClass, Map<String, Object> extras) {
        openPage(activity, pageClass, extras, false);
    }

    /**
     * Mở trang hiển thị mới
     * @param activity        trang chứa
     * @param pageClass       trang mới
     * @param extras          param cho trang mới
     * @param removeExisting  xóa trang cũ hay không
     */
    public static void openPage(Activity activity, Class<? extends BaseLayout> pageClass, Map<String, Object> extras, boolean removeExisting) {
        try {
            // Finished pages are purged first, so the page paused or destroyed below is a live
            // one.
            removeFinishedPages(activity);

            // create page mới để set content
            Constructor<? extends BaseLayout> ctor = pageClass.getConstructor(Activity.class);
            BaseLayout pageView = ctor.newInstance(activity);
            pageView.setParams(extras);
            pageView.initLayout();
            // If the activity is not resumed, the page gets onResume later from onActivityResume,
            // as the top of the stack.
            if (resumed) pageView.onResume();

            // gọi destroyPage nếu removeExisting = true hoặc onPause cho page cũ
            ActivityHost topPage = ActivityPageStack.peekPage(activity);
            if (topPage != null) {
                // With removeExisting the old top is destroyed and taken off the stack. Otherwise
                // it is only paused and stays beneath the new page.
                if (removeExisting) {
                    destroyPage(topPage);
                    ActivityPageStack.removePage(activity, topPage);
                } else {
                    topPage.onPause();
                }
            }

            // show content mới
            pageView.show();
            activity.setContentView(pageView);
            ActivityPageStack.pushPage(activity, pageView);

            pageView.onDetach();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Xóa các page đã finish khỏi stack <br/>
     * @param activity
     */
    public static void removeFinishedPages(Activity activity) {
        try {
            Stack<ActivityHost> stack = findStack(activity);
            if (stack == null || stack.empty()) return;
            Iterator<ActivityHost> iterator = stack.iterator();
            while (iterator.hasNext()) {
                ActivityHost query = iterator.next();
                if (query != null && query.isFinishing()) {
                    iterator.remove(); // xóa nếu bị finish
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /* --------------------------------------- Dùng chung --------------------------------------- */
    public static class FluentMap<K, V> extends HashMap<K, V> {
        /**
         * Returns this so calls chain, e.g. newParams().with("a", 1).with("b", 2) holds two
         * entries.
         */
        public FluentMap<K, V> with(K key, V value) {
            super.put(key, value);
            return this;
        }

        public FluentMap<K, V> add(K key, V value) {
            return with(key, value);
        }
    }

    /**
     * Tạo nhanh 1 object map có thể add tiếp.
     */
    public static FluentMap<String, Object> newParams() {
        return new FluentMap<>();
    }
}
