/*
 * Stand-in for the device maker's NPClient stream library (org.hik.np, a native network client).
 * http:// URLs do real work: npcOpen/npcOpenEx run an HTTP GET (from a byte offset with a Range
 * header) on a thread of their own and hand every chunk to the data callback as type 3 (MULTI),
 * each in an array of exactly dataLen bytes; when the body ends (or fails) the message callback
 * gets type 1 (stream closed). After npcClose a stream makes no more callbacks.
 * rtsp:// URLs open a TCP connection (port 554 unless the URL names one) in the stand-in
 * dashcam's small RTSP-like exchange: the request "PLAY <url> RTSP/1.0"; the answer's body, the
 * session header, arrives as type 0 (SDP), then each media packet ('$', channel, 16-bit length,
 * bytes) as type 1 (VIDEO), until npcClose/npcDestroy close the connection; after an answer
 * other than 200, or when the server ends the stream, the message callback gets type 1 as for http.
 * Unknown ids (such as -1) fail quietly with -1.
 */
package org.hik.np;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NPClient {
    private static final String TAG = "NPClient";
    private static final int DATA_SDP = 0;
    private static final int DATA_VIDEO = 1;
    private static final int DATA_MULTI = 3;
    private static final int MSG_STREAM_CLOSE = 1;
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final int RTSP_PORT = 554;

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

    /** Opens the stream from byte offset (http only: an rtsp stream is live and starts where it is). */
    public synchronized int npcOpenEx(int id, NPClientCB.NPCDataCB cb, byte[] userData, int offset) {
        Client client = mClients.get(id);
        if (client == null || cb == null || offset < 0) {
            return -1;
        }
        client.close();
        client.session = new Session(client, cb, userData, offset);
        Thread thread = new Thread(client.session, "NPClient-" + id);
        thread.setDaemon(true);
        thread.start();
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

    /** One HTTP GET or RTSP play; its callbacks stop as soon as it is closed. */
    private static class Session implements Runnable {
        private final Client mClient;
        private final NPClientCB.NPCDataCB mDataCB;
        private final byte[] mUserData;
        private final long mOffset;
        private volatile HttpURLConnection mConn;
        private volatile Socket mSocket;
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
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        @Override
        public void run() {
            if (mClient.url.startsWith("rtsp://")) {
                play();
                streamClosed();
                return;
            }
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
                        if (!deliver(DATA_MULTI, Arrays.copyOf(buffer, n))) {
                            return;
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
            streamClosed();
        }

        /** The RTSP-like exchange: the answer's body as SDP, then every '$' packet as VIDEO. */
        private void play() {
            URI uri = URI.create(mClient.url);
            try (Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? RTSP_PORT : uri.getPort())) {
                mSocket = socket;
                if (isClosed()) {
                    return;
                }
                socket.getOutputStream().write(("PLAY " + mClient.url + " RTSP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String status = readLine(in);
                int length = 0;
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] sdp = new byte[length];
                in.readFully(sdp);
                if (!status.startsWith("RTSP/1.0 200")) {
                    Log.e(TAG, "PLAY " + mClient.url + ": " + status);
                } else if (deliver(DATA_SDP, sdp)) {
                    while (in.readByte() == '$') {
                        in.readByte();
                        byte[] packet = new byte[in.readUnsignedShort()];
                        in.readFully(packet);
                        if (!deliver(DATA_VIDEO, packet)) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                if (!isClosed()) {
                    Log.e(TAG, "PLAY " + mClient.url + ": " + e);
                }
            }
        }

        private synchronized boolean isClosed() {
            return mClosed;
        }

        /** Hands data to the app unless the stream is closed; false once it is. */
        private synchronized boolean deliver(int type, byte[] data) {
            if (mClosed) {
                return false;
            }
            mDataCB.onNPCData(mClient.id, type, data, data.length, mUserData);
            return true;
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) {
                if (b != '\r') {
                    sb.append((char) b);
                }
            }
            return sb.toString();
        }

        private void streamClosed() {
            synchronized (this) {
                if (!mClosed && mClient.msgCB != null) {
                    mClient.msgCB.onNPCMsg(mClient.id, MSG_STREAM_CLOSE, new byte[0], 0, mClient.msgUserData);
                }
            }
        }
    }
}
