/*
 * Stand-in for Umeng sharing (com.umeng.socialize): an image to share, kept as its file (and the
 * file of its thumbnail); nothing is read or sent.
 */
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {
    private final File mFile;
    private UMImage mThumb;

    public UMImage(Context context, File file) {
        mFile = file;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }

    @Override
    public String toString() {
        return "image " + mFile + (mThumb != null ? " (thumb " + mThumb.mFile + ")" : "");
    }
}
