package com.hikvision.automobile.listener;

/**
 * Progress and result of a file upload; called on a worker thread. result may be null.
 */
public interface UploadFileCallBack {
    void onUploading(long current, long total);

    void onSuccess(String result);

    void onFailure(String result);
}
