/*
 * Keeps one process-wide, synchronized list of roles; saving a role drops any cached entry with
 * the same role and server ids, and readers only ever get a copy.
 */
package com.ralsatec.utils;

import com.ralsatec.bean.RoleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The roles the game has submitted in this session, oldest first, one per role and server.
 */
public class RoleManager {
    private static final RoleManager instance = new RoleManager();

    private final List<RoleInfo> roles = new ArrayList<>();

    public static RoleManager getInstance() {
        return instance;
    }

    public synchronized void saveRole(RoleInfo role) {
        if (role == null) {
            return;
        }
        for (int i = 0; i < roles.size(); i++) {
            RoleInfo cached = roles.get(i);
            if (String.valueOf(cached.getRoleId()).equals(role.getRoleId())
                    && String.valueOf(cached.getServerId()).equals(role.getServerId())) {
                // Removing and then appending moves a re-saved role to the end, so saving A, B and
                // then A again leaves B, A.
                roles.remove(i);
                break;
            }
        }
        roles.add(role);
    }

    public synchronized List<RoleInfo> getCachedRoles() {
        // A copy, so callers can iterate it while other threads save roles.
        return new ArrayList<>(roles);
    }
}
