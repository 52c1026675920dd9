package com.hikvision.automobile.model;

import com.alibaba.fastjson.JSONArray;

/**
 * Reply to msg 3 (all settings): param is an array of one-key objects.
 */
public class GetAllParamsJson {
    private int rval;
    private int msg_id;
    private JSONArray param;

    public int getRval() {
        return rval;
    }

    public void setRval(int rval) {
        this.rval = rval;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public JSONArray getParam() {
        return param;
    }

    public void setParam(JSONArray param) {
        this.param = param;
    }
}
