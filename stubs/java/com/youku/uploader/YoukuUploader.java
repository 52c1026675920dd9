/*
 * Stand-in for the Youku uploader SDK (com.youku.uploader), the video-hosting service, which is
 * not reached from this build. upload() checks the access_token as the service does (missing or
 * empty: error code 1008), then reads the file named by uploadInfo "file_name" for real on a
 * thread, in 64 KB chunks paced at 10 ms, reporting the percentage read. The bytes read are stored
 * as a new file in the host's folder, host/youku/ under the build folder (system property
 * build.dir, else target/); success answers the title, tags, file_name, size and video_id, the
 * stored file's name. cancel() stops the running upload, which then stores and reports nothing.
 * The handler is called on the main thread: onStart, onProgressUpdate..., onSuccess or onFailure,
 * onFinished.
 */
package com.youku.uploader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

public class YoukuUploader {
    private static final String TAG = "YoukuUploader";
    private static final int ERROR_TOKEN_INVALID = 1008;
    private static final int ERROR_FILE = -1;
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final long CHUNK_PAUSE_MS = 10;
    private static final File HOST_DIR = new File(System.getProperty("build.dir", "target"), "host/youku");

    private static YoukuUploader sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Upload mUpload;

    private YoukuUploader() {
    }

    /**
     * The client id, secret and context are ignored in this stub and one shared instance is
     * returned; the SDK uses the client credentials to reach the service.
     */
    public static synchronized YoukuUploader getInstance(String clientId, String clientSecret, Context context) {
        if (sInstance == null) {
            sInstance = new YoukuUploader();
        }
        return sInstance;
    }

    public boolean upload(HashMap<String, String> params, HashMap<String, String> uploadInfo,
                          IUploadResponseHandler handler) {
        cancel();
        Upload upload = new Upload(params, uploadInfo, handler);
        mUpload = upload;
        Thread thread = new Thread(upload, TAG);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void cancel() {
        Upload upload = mUpload;
        if (upload != null) {
            upload.mCancelled = true;
            mUpload = null;
        }
    }

    private class Upload implements Runnable {
        private final HashMap<String, String> mParams;
        private final HashMap<String, String> mInfo;
        private final IUploadResponseHandler mHandlerCB;
        volatile boolean mCancelled;

        Upload(HashMap<String, String> params, HashMap<String, String> info, IUploadResponseHandler handler) {
            mParams = params != null ? params : new HashMap<String, String>();
            mInfo = info != null ? info : new HashMap<String, String>();
            mHandlerCB = handler;
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    mHandlerCB.onStart();
                }
            });
            String token = mParams.get("access_token");
            String fileName = mInfo.get("file_name");
            if (token == null || token.isEmpty()) {
                fail(ERROR_TOKEN_INVALID, "SystemException", "Invalid access_token");
            } else if (fileName == null) {
                fail(ERROR_FILE, "UploadException", "No file_name");
            } else {
                try (InputStream in = new FileInputStream(fileName)) {
                    long total = in.available();
                    long done = 0;
                    int lastPercent = -1;
                    byte[] buffer = new byte[CHUNK_SIZE];
                    ByteArrayOutputStream read = new ByteArrayOutputStream();
                    int n;
                    while (!mCancelled && (n = in.read(buffer)) > 0) {
                        done += n;
                        read.write(buffer, 0, n);
                        final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 100;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    mHandlerCB.onProgressUpdate(percent);
                                }
                            });
                        }
                        // The pause per chunk only spreads out the progress reports; no bytes are
                        // sent anywhere, they are only collected for the local copy.
                        Thread.sleep(CHUNK_PAUSE_MS);
                    }
                    if (done == 0) {
                        fail(ERROR_FILE, "UploadException", "Empty file " + fileName);
                    } else if (!mCancelled) {
                        HOST_DIR.mkdirs();
                        File stored = File.createTempFile("video", "", HOST_DIR);
                        Files.write(stored.toPath(), read.toByteArray());
                        Log.i(TAG, "stored " + fileName + " (" + done + " bytes) as " + stored + ", " + mInfo);
                        final JSONObject response = new JSONObject();
                        response.put("title", mInfo.get("title"));
                        response.put("tags", mInfo.get("tags"));
                        response.put("file_name", fileName);
                        response.put("size", done);
                        // The video_id is the name of the local copy, not an id issued by the
                        // service.
                        response.put("video_id", stored.getName());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mHandlerCB.onSuccess(response);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    fail(ERROR_FILE, "UploadException", e.toString());
                } catch (InterruptedException e) {
                    mCancelled = true;
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mHandlerCB.onFinished();
                }
            });
        }

        private void fail(int code, String type, String description) {
            final JSONObject response = new JSONObject();
            try {
                JSONObject error = new JSONObject();
                error.put("code", code);
                error.put("type", type);
                error.put("description", description);
                response.put("error", error);
            } catch (JSONException e) {
                Log.e(TAG, "fail", e);
            }
            Log.i(TAG, "upload failed: " + response);
            post(new Runnable() {
                @Override
                public void run() {
                    mHandlerCB.onFailure(response);
                }
            });
        }

        /** Calls the handler on the main thread unless the upload was cancelled. */
        private void post(final Runnable call) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled && mHandlerCB != null) {
                        call.run();
                    }
                }
            });
        }
    }
}
