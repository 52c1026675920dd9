package com.hikvision.automobile.model;

/**
 * Reply to msg 257 (start session): param is the session token.
 */
public class GetTokenNumberJson {
    private int param;
    private String version;

    public int getParam() {
        return param;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
