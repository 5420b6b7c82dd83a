/*
 * Records which initialization steps have finished in a static map, with every access synchronized
 * on the map itself. allReady becomes true only once each InitStep constant has been marked, and
 * markReady only ever stores true.
 */
package com.ralsatec.global.config;

import java.util.HashMap;

public class InitStateTracker {

    public static final HashMap<InitStep, Boolean> stateMap = new HashMap<>();

    public static boolean allReady() {
        synchronized (stateMap) {
            for (InitStep step : InitStep.values()) {
                Boolean value = stateMap.get(step);
                // A step with no entry in the map counts as not ready, so every constant added to
                // InitStep must also be marked before allReady passes.
                if (value == null || !value) return false;
            }
        }
        return true;
    }

    public static void markReady(InitStep step) {
        synchronized (stateMap) {
            stateMap.put(step, true);
        }
    }

    public static boolean isReady(InitStep step) {
        synchronized (stateMap) {
            Boolean v = stateMap.get(step);
            return v != null && v;
        }
    }

    public enum InitStep {
        Start,
        Init_Req_Succ,
        Config
    }
}
