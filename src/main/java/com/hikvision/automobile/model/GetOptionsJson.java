package com.hikvision.automobile.model;

import com.alibaba.fastjson.JSONArray;

/**
 * Reply to msg 9 (options of a setting): param echoes the setting key.
 */
public class GetOptionsJson {
    private int rval;
    private int msg_id;
    private String param;
    private JSONArray options;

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

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }
}
