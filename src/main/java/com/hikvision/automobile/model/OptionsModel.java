/*
 * Holds one selectable option: its display name and whether it is selected, which starts as false.
 */
package com.hikvision.automobile.model;

/**
 * 以一个选项的参数为单位的实体类．
 */
public class OptionsModel {
    String optionName;
    boolean status = false;

    public OptionsModel(CharSequence mEntries) {
        // The cast needs the entry to be a String; any other CharSequence throws
        // ClassCastException.
        optionName = (String) mEntries;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
