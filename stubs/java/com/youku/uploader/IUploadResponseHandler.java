/*
 * Stand-in for the Youku uploader SDK (com.youku.uploader): the handler of one upload, called on
 * the main thread (see YoukuUploader).
 */
package com.youku.uploader;

import org.json.JSONObject;

public interface IUploadResponseHandler {
    void onStart();

    void onSuccess(JSONObject response);

    void onProgressUpdate(int percent);

    /** errorResponse is {"error":{"code":n,"type":..,"description":..}}; code 1008: token invalid. */
    void onFailure(JSONObject errorResponse);

    void onFinished();
}
