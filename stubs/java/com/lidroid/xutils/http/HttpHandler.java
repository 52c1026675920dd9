// Replacement for xUtils 2.x (com.lidroid.xutils): one running request on HttpURLConnection, either a
// download to a file (with progress) or a form request whose reply body is read as a String.
// cancel() stops it; callbacks are posted to the main thread, none after a cancel.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler<T> implements Runnable {

    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final HttpRequest.HttpMethod mMethod;
    private final String mUrl;
    private final RequestParams mParams;
    private final File mTarget;
    private final RequestCallBack<T> mCallBack;
    private final int mTimeoutMs;
    private final SSLSocketFactory mSslFactory;
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;

    /** target null: a form request; otherwise a download to target. */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target,
                       RequestCallBack<T> callBack, int timeoutMs, SSLSocketFactory sslFactory) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        mTarget = target == null ? null : new File(target);
        mCallBack = callBack;
        mTimeoutMs = timeoutMs;
        mSslFactory = sslFactory;
    }

    /**
     * In this stub a cancel only closes the connection and silences every pending callback; xUtils
     * itself also tells the callback through its onCancelled, which nothing here calls.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        final HttpURLConnection connection = mConnection;
        if (connection != null) {
            new Thread(connection::disconnect).start(); // not on the main thread: it closes a socket
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // Each run makes one attempt and reports the first error; xUtils retries a failed
            // request a configurable number of times, this stub never retries.
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            connection.setConnectTimeout(mTimeoutMs);
            connection.setReadTimeout(mTimeoutMs);
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSslFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            connection.setRequestMethod(mMethod.name());
            if (mMethod == HttpRequest.HttpMethod.POST) {
                byte[] body = mParams.toFormString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int status = connection.getResponseCode();
            if (status >= 300) {
                String reason = connection.getResponseMessage();
                fail(new HttpException(status, reason), reason);
                return;
            }
            Object result;
            try (InputStream in = connection.getInputStream()) {
                if (mTarget != null) {
                    result = download(in, connection.getContentLengthLong());
                } else {
                    result = readString(in, connection.getContentType());
                }
            }
            if (result == null) {
                return; // cancelled
            }
            @SuppressWarnings("unchecked")
            final ResponseInfo<T> info = new ResponseInfo<>((T) result, status);
            post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled && mCallBack != null) {
                        mCallBack.onSuccess(info);
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            if (!mCancelled) {
                fail(new HttpException(e), e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the body to the target; null when cancelled on the way. */
    private File download(InputStream in, long total) throws IOException {
        File dir = mTarget.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        long current = 0;
        long lastReport = 0;
        // The target is always written from its first byte; xUtils can resume a download by asking
        // for the rest with a range and appending to the partial file, which this stub never does.
        try (OutputStream out = new FileOutputStream(mTarget)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (mCancelled) {
                    return null;
                }
                out.write(buf, 0, n);
                current += n;
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    progress(total, current);
                }
            }
        }
        if (mCancelled) {
            return null;
        }
        progress(total < 0 ? current : total, current);
        return mTarget;
    }

    private void progress(final long total, final long current) {
        if (total <= 0) {
            return; // the callers divide by total
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mCallBack != null) {
                    mCallBack.onLoading(total, current, false);
                }
            }
        });
    }

    private String readString(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (mCancelled) {
                return null;
            }
            out.write(buf, 0, n);
        }
        String charset = "UTF-8";
        if (contentType != null) {
            int i = contentType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                charset = contentType.substring(i + 8).replace("\"", "").split(";")[0].trim();
            }
        }
        return out.toString(charset);
    }

    private void fail(final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && mCallBack != null) {
                    mCallBack.onFailure(error, msg);
                }
            }
        });
    }

    private static void post(Runnable r) {
        MAIN.post(r);
    }
}
