package com.hikvision.automobile.model;

import com.alibaba.fastjson.JSONArray;

/**
 * Reply to msg 3 (all settings): param is an array of one-key objects.
 */
public class GetAllParamsJson {
    private JSONArray param;

    public JSONArray getParam() {
        return param;
    }

    public void setParam(JSONArray param) {
        this.param = param;
    }
}
