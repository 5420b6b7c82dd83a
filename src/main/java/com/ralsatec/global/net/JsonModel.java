/*
 * Base for models filled from JSON. The string overload parses the text, throwing on invalid JSON,
 * and passes the object to the subclass's parseJson.
 */
package com.ralsatec.global.net;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class JsonModel implements Serializable, Cloneable {
    public abstract void parseJson(JSONObject body);
    public void parseJson(String body) throws Exception {
        JSONObject jsonObject = new JSONObject(body);
        parseJson(jsonObject);
    }
}
