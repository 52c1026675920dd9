/*
 * Backs one grid cell for device or local media. The two-argument constructor derives the type and
 * the thumbnail path from the file path. The no-argument one leaves every field to the setters.
 * section and selected are plain mutable state set through their setters.
 */
package com.hikvision.automobile.model;

import com.hikvision.automobile.utils.FileUtil;

import java.util.Locale;

/**
 * One media file: on the device (remoteType set) or downloaded (remoteType null).
 * fileType is 3 for a video and 2 for an image; time is in ms.
 */
public class GridItemModel {
    private String path;
    private String thumbPath;
    private String remoteType;
    private int fileType;
    private long time;
    private int section;
    private boolean selected;

    public GridItemModel() {
    }

    /**
     * A local file (.mp4 or .jpg) whose thumbnail lies beside it.
     */
    public GridItemModel(String path, long time) {
        this.path = path;
        this.time = time;
        // Matching on the lower-cased path lets .MP4 or .JPG names count too; Locale.US keeps the
        // case mapping the same whatever the device locale.
        String lowerPath = path.toLowerCase(Locale.US);
        // Any other extension leaves fileType at 0, which is neither video nor image.
        if (lowerPath.endsWith(".mp4")) {
            fileType = 3;
        } else if (lowerPath.endsWith(".jpg")) {
            fileType = 2;
        }
        // Replaces the extension with .thm, so /a/clip.mp4 gives /a/clip.thm.
        thumbPath = FileUtil.getThumbPath(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getRemoteType() {
        return remoteType;
    }

    public void setRemoteType(String remoteType) {
        this.remoteType = remoteType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
