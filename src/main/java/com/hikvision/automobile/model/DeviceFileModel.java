/*
 * Holds the list reply's total count and current index, plus the items of the page.
 */
package com.hikvision.automobile.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a device file list (msg 1288/1289/1290).
 */
public class DeviceFileModel {
    private int total;
    private int currIndex;
    /**
     * Starts as an empty list, so getFileList returns non-null unless setFileList is given null.
     */
    private List<GridItemModel> fileList = new ArrayList<GridItemModel>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setCurrIndex(int currIndex) {
        this.currIndex = currIndex;
    }

    public List<GridItemModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<GridItemModel> fileList) {
        this.fileList = fileList;
    }
}
