package com.ralsatec.global.domain;

import com.ralsatec.global.net.JsonModel;

import org.json.JSONObject;

/**
 * The envelope of every backend answer: {"code":0,"msg":"…","bizCode":0, …fields…}. Result classes
 * read their own fields from the same object after calling super.parseJson.
 */
public class Result extends JsonModel {
    public int code = -1;
    public String msg;
    private int bizCode;
    private String jsonStr;

    public Result() {
    }

    @Override
    public void parseJson(JSONObject json) {
        code = json.optInt("code", -1);
        msg = json.optString("msg");
        bizCode = json.optInt("bizCode");
        jsonStr = json.toString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getBizCode() {
        return bizCode;
    }

    public String getJsonStr() {
        return jsonStr;
    }
}
