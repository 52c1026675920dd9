/*
 * Plain bean that fastjson fills from the data object of the server's reply, keyed by the
 * camelCase field names.
 */
package com.hikvision.automobile.model;

/**
 * Firmware info from the platform server (the "data" of its reply).
 */
public class FirmwareJson {
    private String deviceModel;
    /**
     * version is kept as a String, so this class does no numeric comparison or ordering of
     * versions.
     */
    private String version;
    private String resourceUrl;
    private String md5Code;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public void setMd5Code(String md5Code) {
        this.md5Code = md5Code;
    }
}
