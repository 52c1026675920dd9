/*
 * Fastjson bean for a notification; both fields are strings, so a numeric param arrives as its
 * text and absent keys leave null.
 */
package com.hikvision.automobile.model;

/**
 * Device notification (msg_id 7): {"msg_id":7,"type":"<event>","param":"<value>"}.
 */
public class NotificationJson {
    private String type;
    private String param;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
