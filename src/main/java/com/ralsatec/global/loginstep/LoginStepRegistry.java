/*
 * Process-wide list of pending login steps; add, contains and remove are synchronized on the
 * single instance.
 */
package com.ralsatec.global.loginstep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录登录流程中待处理的步骤。
 */
public class LoginStepRegistry {

    private static volatile LoginStepRegistry instance;
    /**
     * Static list created together with the instance inside getInstance, so it exists once any
     * caller holds the registry.
     */
    private static List<LoginStep> steps;

    public static LoginStepRegistry getInstance() {
        if (instance == null) {
            synchronized (LoginStepRegistry.class) {
                if (instance == null) {
                    steps = new ArrayList<>();
                    instance = new LoginStepRegistry();
                }
            }
        }
        return instance;
    }

    public synchronized boolean contains(LoginStep step) {
        if (steps == null) {
            return false;
        }
        for (LoginStep item : steps) {
            if (item.equals(step)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void remove(LoginStep step) {
        if (steps == null) {
            return;
        }
        // Removal goes through the iterator so entries can be deleted during the loop without a
        // ConcurrentModificationException.
        Iterator<LoginStep> loginStepIterator = steps.iterator();
        while (loginStepIterator.hasNext()) {
            LoginStep current = loginStepIterator.next();
            if (current.equals(step)) {
                loginStepIterator.remove();
            }
        }
    }

    /**
     * Duplicates are kept, so adding a step twice gives two entries; remove deletes every copy.
     */
    public synchronized void add(LoginStep step) {
        if (steps == null) {
            return;
        }
        steps.add(step);
    }
}
