/*
 * Parses a Result reply whose "roleList" array becomes a list of RoleInfo2 objects, one per
 * readable array entry.
 */
package com.ralsatec.global.user;

import com.ralsatec.global.domain.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleList extends Result {
    private List<RoleInfo2> roles;

    /**
     * Returns null, not an empty list, when the array is null. An entry that is not a JSON object
     * throws in getJSONObject and is skipped, so the list can be shorter than the array. For
     * example, entries [obj, 5, obj] give two roles.
     */
    private List<RoleInfo2> parseRoles(JSONArray array) {
        if (array != null) {
            List<RoleInfo2> list = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                try {
                    RoleInfo2 userInfo = new RoleInfo2();
                    userInfo.fillFromJson(array.getJSONObject(i));
                    list.add(userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public void parseJson(JSONObject object) {
        super.parseJson(object);
        try {
            // A missing or non-array "roleList" leaves roles null. Any error here is swallowed
            // after the base fields have been parsed.
            roles = parseRoles(object.optJSONArray("roleList"));
        } catch (Throwable e) {
        }
    }

    public List<RoleInfo2> getRoles() {
        return roles;
    }
}
