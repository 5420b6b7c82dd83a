/*
 * Debounces repeated actions. Each key maps to the time it was last allowed, and a call is refused
 * while less than its interval has passed since then. One lock guards the shared map, so checking
 * and recording happen as one step across threads.
 */
package com.ralsatec.global.cache;

import java.util.HashMap;

/**
 * 防多次调起
 */
public class RateLimiter {
    /**
     * Records only allowed calls, so a refused call leaves the time unchanged and repeated retries
     * do not extend the wait.
     */
    private static final HashMap<String, Long> lastCallTimes = new HashMap<>();
    private static final Object lock = new Object();

    // 接收 RateLimitRule 实现类的方法
    public static boolean isLimited(RateLimitRule rule) {
        return checkAndRecord(rule.getKey(), rule.getIntervalMillis());
    }

    // 重置某个规则的计时
    public static void resetLimit(RateLimitRule rule) {
        synchronized (lock) {
            // Storing 0 instead of removing the key makes the next check pass, since 0 plus the
            // interval lies in the past.
            lastCallTimes.put(rule.getKey(), 0L);
        }
    }

    public static boolean checkAndRecord(String key, long intervalMillis) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Long lastTime = lastCallTimes.get(key);
            // True means limited. With a 500 ms interval and a last allowed call at 1000, a call
            // at 1400 is limited because 1500 > 1400, while a call at 1500 is allowed and
            // recorded.
            if (lastTime != null && (lastTime + intervalMillis) > now) {
                return true;
            } else {
                lastCallTimes.put(key, now);
                return false;
            }
        }
    }

    // 接口定义
    public interface RateLimitRule {
        String getKey();

        long getIntervalMillis();
    }


    public static class RateAction implements RateLimitRule {

        // 常用实例
        public static final RateAction LOGIN = new RateAction("login", 500);
        public static final RateAction PAY = new RateAction("pay", 3500);
        public static final RateAction INIT = new RateAction("init", 500);
        public static final RateAction SWITCH = new RateAction("switch", 500);
        public static final RateAction DELETE_ACCOUNT = new RateAction("deleteAccount", 500);
        public static final RateAction ACCOUNT_CENTER = new RateAction("accountCenter", 500);
        public static final RateAction HISTORY_LOGIN = new RateAction("historyLogin", 500);
        public static final RateAction HISTORY_OTHER = new RateAction("historyOther", 500);
        public static final RateAction EMAIL_LOGIN = new RateAction("emailLogin", 500);
        public static final RateAction TOKEN_EXPIRED = new RateAction("tokenExpired", 2000);
        public static final RateAction GO_BIND = new RateAction("goBind", 500);
        public static final RateAction FIX_ORDER = new RateAction("FixOrder", 1500);

        private final String key;
        private final long intervalMillis;

        /**
         * Instances with the same key share one timer, whatever their intervals.
         */
        public RateAction(String key, long intervalMillis) {
            this.key = key;
            this.intervalMillis = intervalMillis;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public long getIntervalMillis() {
            return intervalMillis;
        }
    }
}
