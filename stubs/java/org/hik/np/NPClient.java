/*
 * Stand-in for the device maker's NPClient stream library (org.hik.np, a native network client).
 * http:// URLs do real work: npcOpen/npcOpenEx run an HTTP GET (from a byte offset with a Range
 * header) on a thread of their own and hand every chunk to the data callback as type 3 (MULTI),
 * each in an array of exactly dataLen bytes; when the body ends (or fails) the message callback
 * gets type 1 (stream closed). After npcClose a stream makes no more callbacks.
 * rtsp:// URLs: the device's video server and decoder are not rebuilt, so open succeeds and no
 * media arrives. Unknown ids (such as -1) fail quietly with -1.
 */
package org.hik.np;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NPClient {
    private static final String TAG = "NPClient";
    private static final int DATA_MULTI = 3;
    private static final int MSG_STREAM_CLOSE = 1;
    private static final int CHUNK_SIZE = 64 * 1024;

    /** Signalling protocols; the stand-in follows the URL's scheme whatever is passed. */
    public static class NPCSignalProtocol {
        public static final int NPC_PRO_AUTO = 0;
    }

    private static NPClient sInstance;

    private final Map<Integer, Client> mClients = new HashMap<>();
    private int mNextId = 0;

    public static synchronized NPClient getInstance() {
        if (sInstance == null) {
            sInstance = new NPClient();
        }
        return sInstance;
    }

    /** Returns a client id (>= 0), or -1 when the URL is neither http:// nor rtsp://. */
    public synchronized int npcCreate(String url, int protocol) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("rtsp://"))) {
            Log.e(TAG, "npcCreate: unsupported url " + url);
            return -1;
        }
        int id = mNextId++;
        mClients.put(id, new Client(id, url));
        return id;
    }

    public synchronized int npcSetMsgCallBack(int id, NPClientCB.NPCMsgCB cb, byte[] userData) {
        Client client = mClients.get(id);
        if (client == null) {
            return -1;
        }
        client.msgCB = cb;
        client.msgUserData = userData;
        return 0;
    }

    public int npcOpen(int id, NPClientCB.NPCDataCB cb, byte[] userData) {
        return npcOpenEx(id, cb, userData, 0);
    }

    /** Opens the stream from byte offset (http only; rtsp opens and stays silent). */
    public synchronized int npcOpenEx(int id, NPClientCB.NPCDataCB cb, byte[] userData, int offset) {
        Client client = mClients.get(id);
        if (client == null || cb == null || offset < 0) {
            return -1;
        }
        client.close();
        if (client.url.startsWith("http://")) {
            client.session = new Session(client, cb, userData, offset);
            Thread thread = new Thread(client.session, "NPClient-" + id);
            thread.setDaemon(true);
            thread.start();
        } else {
            Log.i(TAG, "npcOpen " + client.url + ": no media server in this build, no data will arrive");
        }
        return 0;
    }

    public synchronized int npcClose(int id) {
        Client client = mClients.get(id);
        if (client == null) {
            return -1;
        }
        client.close();
        return 0;
    }

    public synchronized int npcDestroy(int id) {
        Client client = mClients.remove(id);
        if (client == null) {
            return -1;
        }
        client.close();
        return 0;
    }

    private static class Client {
        final int id;
        final String url;
        NPClientCB.NPCMsgCB msgCB;
        byte[] msgUserData;
        Session session;

        Client(int id, String url) {
            this.id = id;
            this.url = url;
        }

        void close() {
            if (session != null) {
                session.close();
                session = null;
            }
        }
    }

    /** One HTTP GET; its callbacks stop as soon as it is closed. */
    private static class Session implements Runnable {
        private final Client mClient;
        private final NPClientCB.NPCDataCB mDataCB;
        private final byte[] mUserData;
        private final long mOffset;
        private volatile HttpURLConnection mConn;
        private boolean mClosed;

        Session(Client client, NPClientCB.NPCDataCB cb, byte[] userData, long offset) {
            mClient = client;
            mDataCB = cb;
            mUserData = userData;
            mOffset = offset;
        }

        void close() {
            synchronized (this) {
                mClosed = true;
            }
            HttpURLConnection conn = mConn;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mClient.url).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);
                if (mOffset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + mOffset + "-");
                }
                mConn = conn;
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    InputStream in = conn.getInputStream();
                    // a server that ignores Range sends the whole file: skip to the offset here
                    long skip = code == HttpURLConnection.HTTP_OK ? mOffset : 0;
                    while (skip > 0) {
                        long skipped = in.skip(skip);
                        if (skipped <= 0) {
                            break;
                        }
                        skip -= skipped;
                    }
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        synchronized (this) {
                            if (mClosed) {
                                return;
                            }
                            mDataCB.onNPCData(mClient.id, DATA_MULTI, Arrays.copyOf(buffer, n), n, mUserData);
                        }
                    }
                } else {
                    Log.e(TAG, "GET " + mClient.url + " from " + mOffset + ": HTTP " + code);
                }
            } catch (IOException e) {
                Log.e(TAG, "GET " + mClient.url + ": " + e);
            } finally {
                HttpURLConnection conn = mConn;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            synchronized (this) {
                if (!mClosed && mClient.msgCB != null) {
                    mClient.msgCB.onNPCMsg(mClient.id, MSG_STREAM_CLOSE, new byte[0], 0, mClient.msgUserData);
                }
            }
        }
    }
}
