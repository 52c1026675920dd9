package com.hikvision.automobile.model;

/**
 * The latest capture, from a photo_taken or file_new notification (msg_id 7). fileType, url and thumbnailUrl are filled in by the app.
 */
public class TakePhotoJson {
    private String param;
    private int fileType;
    private String url;
    private String thumbnailUrl;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
