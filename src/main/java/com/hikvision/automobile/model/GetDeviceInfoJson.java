/*
 * Receives the msg 11 reply as parsed by fastjson; each private field matches a snake_case key of
 * the device JSON and is reached through its getter and setter. Every field is a String, so a key
 * missing from the reply leaves its field null instead of failing the parse.
 */
package com.hikvision.automobile.model;

/**
 * Reply to msg 11 (device info).
 */
public class GetDeviceInfoJson {
    private String camera_type;
    /**
     * firm_ver and firm_date are stored exactly as the device sent them; this class neither parses
     * nor compares them.
     */
    private String firm_ver;
    private String firm_date;
    private String param_version;
    private String serial_num;
    private String verify_code;
    private String language;

    public String getCamera_type() {
        return camera_type;
    }

    public void setCamera_type(String camera_type) {
        this.camera_type = camera_type;
    }

    public String getFirm_ver() {
        return firm_ver;
    }

    public void setFirm_ver(String firm_ver) {
        this.firm_ver = firm_ver;
    }

    public String getFirm_date() {
        return firm_date;
    }

    public void setFirm_date(String firm_date) {
        this.firm_date = firm_date;
    }

    public String getParam_version() {
        return param_version;
    }

    public void setParam_version(String param_version) {
        this.param_version = param_version;
    }

    public String getSerial_num() {
        return serial_num;
    }

    public void setSerial_num(String serial_num) {
        this.serial_num = serial_num;
    }

    public String getVerify_code() {
        return verify_code;
    }

    public void setVerify_code(String verify_code) {
        this.verify_code = verify_code;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
