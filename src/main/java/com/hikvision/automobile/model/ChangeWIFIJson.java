/*
 * Fastjson maps this bean through its getters and setters, so the JSON keys are the snake_case
 * field names such as msg_id. One object serves both the request and the replies.
 */
package com.hikvision.automobile.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Wi-Fi access point settings: the 1554 request and the 1554/1555 replies.
 */
public class ChangeWIFIJson {
    private int msg_id;
    /**
     * Serialized under the key token; an unset token goes out as 0 because an int cannot be null.
     */
    private int token;
    private String ssid;
    /**
     * passwd is a String, so a null one is left out of the request JSON rather than sent.
     */
    private String passwd;
    private int rval;

    public int getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    // a reply field only: kept out of the 1554 request
    @JSONField(serialize = false)
    public int getRval() {
        return rval;
    }

    public void setRval(int rval) {
        this.rval = rval;
    }
}
