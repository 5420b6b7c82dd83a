/*
 * parseJson calls Result's parsing and then turns each object in the "gameGoogleGoodsList" array
 * into a GoodsIdBean pairing the game's id with the Google id. getGameGoogleGoodsList returns the
 * list itself, not a copy.
 */
package com.ralsatec.global.domain;

import com.ralsatec.global.bean.GoodsIdBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Answer of the Google product id query: gameGoogleGoodsList[]{gameGoodsId, googleGoodsId}. */
public class GpGoodsPropResult extends Result {
    private final List<GoodsIdBean> gameGoogleGoodsList = new ArrayList<>();

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        JSONArray list = json.optJSONArray("gameGoogleGoodsList");
        // A missing array leaves the list untouched.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped. Missing ids inside an object become
            // "".
            if (item != null) {
                gameGoogleGoodsList.add(new GoodsIdBean(item.optString("gameGoodsId"), item.optString("googleGoodsId")));
            }
        }
    }

    public List<GoodsIdBean> getGameGoogleGoodsList() {
        return gameGoogleGoodsList;
    }
}
