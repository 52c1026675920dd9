/*
 * Stand-in for the device maker's PlayM4 player library (org.MediaPlayer.PlayM4, a native decoder and
 * renderer). It decodes and draws nothing; it keeps per-port state:
 * - ports 0..15 (getPort/freePort); calls on a port that is not taken (such as -1) return false/0.
 * - the length comes from the MP4 'mvhd' box (version 0 or 1): of the opened file (0 when it has
 *   none), or of the bytes fed to a stream (getFileTime gives 0xFFFFFFFFL until they hold one).
 * - the played time runs with the clock while playing and not paused (for a stream, once data has
 *   arrived) and stops at the length; setPlayedTimeEx seeks a file; for a stream,
 *   getPlayTimeOffset maps a time to a byte offset (in proportion to the bytes seen) and the next
 *   resetBuffer moves the played time there.
 * - while the time runs, the display callback fires every 40 ms; the end callback fires once when
 *   a file reaches its length, or a stream does after inputData(port, null, -1) (end of stream).
 * - the source buffer counts bytes fed since the last resetBuffer, less those played (in
 *   proportion to the length); inputData refuses data while that would exceed the buffer size.
 * Callbacks run on the stand-in's own "PlayM4" thread. No sound, no GPS side data, no pictures.
 */
package org.MediaPlayer.PlayM4;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player {
    private static final String TAG = "PlayM4";
    private static final int MAX_PORT = 16;
    private static final long FRAME_MS = 40;
    private static final long UNKNOWN_TIME = 0xFFFFFFFFL;
    private static final int TAIL_SIZE = 64;

    /** Describes the session data (SDP) passed to openStreamAdvanced. */
    public static class SESSION_INFO {
        public int nInfoLen;
        public int nInfoType;
    }

    private static Player sInstance;

    private final Port[] mPorts = new Port[MAX_PORT];
    private final Timer mTimer = new Timer("PlayM4", true);
    private int mLastError = 0;

    private static class Port {
        boolean opened;
        boolean fileMode;
        boolean playing;
        boolean paused;
        boolean ended;
        boolean endOfStream;
        boolean hasData;
        long lengthMs = -1;          // -1 while unknown
        long posMs;
        long lastTick;
        int bufSize;
        long streamPos;              // file offset of the next streamed byte
        long streamSize;             // largest file offset seen
        long bufferedBytes;          // bytes fed since the last resetBuffer
        long resetPosMs;             // played time at the last resetBuffer
        long seekMs = -1;            // set by getPlayTimeOffset, applied by resetBuffer
        long seekOffset;
        byte[] tail = new byte[0];   // last streamed bytes, for an 'mvhd' box split over two inputs
        PlayerCallBack.PlayerPlayEndCB endCB;
        PlayerCallBack.PlayerFileRefCB fileRefCB;
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerAdditionalCB additionalCB;

        boolean running() {
            return opened && playing && !paused && !ended && (fileMode || hasData);
        }
    }

    public static synchronized Player getInstance() {
        if (sInstance == null) {
            sInstance = new Player();
        }
        return sInstance;
    }

    private Player() {
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, FRAME_MS, FRAME_MS);
    }

    /** The stand-in wraps no native library, so it has no version of its own. */
    public int getSdkVersion() {
        return 0;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORT; i++) {
            if (mPorts[i] == null) {
                mPorts[i] = new Port();
                return i;
            }
        }
        mLastError = 1;
        return -1;
    }

    public synchronized boolean freePort(int port) {
        if (port(port) == null) {
            return false;
        }
        mPorts[port] = null;
        return true;
    }

    /** 1: no such port, 2: call out of order, 7: file not readable, 11: source buffer full. */
    public synchronized int getLastError(int port) {
        return mLastError;
    }

    public synchronized boolean setHardDecode(int port, int on) {
        return port(port) != null;
    }

    public synchronized boolean setStreamOpenMode(int port, int mode) {
        Port p = port(port);
        return p != null && notOpened(p);
    }

    public synchronized boolean openStream(int port, byte[] head, int headLen, int bufSize) {
        Port p = port(port);
        if (p == null || !notOpened(p)) {
            return false;
        }
        p.opened = true;
        p.fileMode = false;
        p.bufSize = bufSize;
        return true;
    }

    public synchronized boolean openStreamAdvanced(int port, int protocol, SESSION_INFO info, byte[] data, int bufSize) {
        return openStream(port, data, info != null ? info.nInfoLen : 0, bufSize);
    }

    public synchronized boolean openFile(int port, String path) {
        Port p = port(port);
        if (p == null || !notOpened(p)) {
            return false;
        }
        if (path == null || !new File(path).isFile()) {
            mLastError = 7;
            return false;
        }
        try {
            p.lengthMs = Math.max(0, fileLengthMs(path));
        } catch (IOException e) {
            mLastError = 7;
            return false;
        }
        p.opened = true;
        p.fileMode = true;
        final PlayerCallBack.PlayerFileRefCB cb = p.fileRefCB;
        final int n = port;
        if (cb != null) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        cb.onFileRefDone(n);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "file ref callback failed", e);
                    }
                }
            }, 0);
        }
        return true;
    }

    public synchronized boolean closeFile(int port) {
        return close(port(port), true);
    }

    public synchronized boolean closeStream(int port) {
        return close(port(port), false);
    }

    public synchronized boolean play(int port, SurfaceHolder holder) {
        Port p = port(port);
        if (p == null || !p.opened) {
            mLastError = 2;
            return false;
        }
        p.playing = true;
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null || !p.opened) {
            return false;
        }
        p.playing = false;
        p.paused = false;
        return true;
    }

    /** pause 1 pauses, 0 resumes. */
    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null || !p.playing) {
            mLastError = 2;
            return false;
        }
        p.paused = pause != 0;
        return true;
    }

    public synchronized boolean playSound(int port) {
        return port(port) != null;
    }

    public synchronized boolean adjustWaveAudio(int port, int volume) {
        return port(port) != null;
    }

    public synchronized boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB cb) {
        Port p = port(port);
        if (p != null) {
            p.endCB = cb;
        }
        return p != null;
    }

    public synchronized boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB cb) {
        Port p = port(port);
        if (p != null) {
            p.fileRefCB = cb;
        }
        return p != null;
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB cb) {
        Port p = port(port);
        if (p != null) {
            p.displayCB = cb;
        }
        return p != null;
    }

    /** Kept, never called: the stand-in finds no side data. */
    public synchronized boolean setAdditionalCallback(int port, int type, PlayerCallBack.PlayerAdditionalCB cb) {
        Port p = port(port);
        if (p != null) {
            p.additionalCB = cb;
        }
        return p != null;
    }

    /** Feeds stream bytes; (null, -1) marks the end of the stream. False: not a stream, or full. */
    public synchronized boolean inputData(int port, byte[] data, int len) {
        Port p = port(port);
        if (p == null || !p.opened || p.fileMode) {
            mLastError = 2;
            return false;
        }
        if (data == null || len < 0) {
            p.endOfStream = true;
            return true;
        }
        len = Math.min(len, data.length);
        if (p.bufSize > 0 && sourceBufferRemain(p) + len > p.bufSize) {
            mLastError = 11;
            return false;
        }
        if (p.lengthMs < 0) {
            findStreamLength(p, data, len);
        }
        p.streamPos += len;
        p.streamSize = Math.max(p.streamSize, p.streamPos);
        p.bufferedBytes += len;
        p.hasData = p.hasData || len > 0;
        return true;
    }

    public synchronized int getSourceBufferRemain(int port) {
        Port p = port(port);
        return p == null ? 0 : (int) sourceBufferRemain(p);
    }

    /** Flushes the stream buffers; after getPlayTimeOffset the played time moves to that time. */
    public synchronized boolean resetBuffer(int port, int type) {
        Port p = port(port);
        if (p == null || !p.opened || p.fileMode) {
            return false;
        }
        if (p.seekMs >= 0) {
            p.posMs = p.seekMs;
            p.streamPos = p.seekOffset;
            p.ended = false;
            p.seekMs = -1;
        }
        p.bufferedBytes = 0;
        p.resetPosMs = p.posMs;
        p.tail = new byte[0];
        return true;
    }

    /** Seconds; for a stream 0xFFFFFFFFL while its length is not known yet. */
    public synchronized long getFileTime(int port) {
        Port p = port(port);
        if (p == null || !p.opened) {
            return 0;
        }
        if (p.lengthMs < 0) {
            return UNKNOWN_TIME;
        }
        return p.lengthMs / 1000;
    }

    /** Seconds played. */
    public synchronized int getPlayedTime(int port) {
        Port p = port(port);
        return p == null ? 0 : (int) (p.posMs / 1000);
    }

    /** Seeks an opened file to ms. */
    public synchronized boolean setPlayedTimeEx(int port, int ms) {
        Port p = port(port);
        if (p == null || !p.opened || !p.fileMode) {
            mLastError = 2;
            return false;
        }
        p.posMs = Math.max(0, Math.min(ms, p.lengthMs));
        p.ended = false;
        return true;
    }

    /**
     * Byte offset of time ms in a streamed file, in proportion to the bytes seen so far (0 while
     * the length is unknown). The next resetBuffer moves the played time to ms.
     */
    public synchronized int getPlayTimeOffset(int port, int ms) {
        Port p = port(port);
        if (p == null || !p.opened || p.fileMode) {
            mLastError = 2;
            return -1;
        }
        if (p.lengthMs <= 0) {
            p.seekMs = 0;
            p.seekOffset = 0;
        } else {
            p.seekMs = Math.max(0, Math.min(ms, p.lengthMs));
            p.seekOffset = p.streamSize * p.seekMs / p.lengthMs;
        }
        return (int) p.seekOffset;
    }

    /** The taken port n with its played time brought up to now, or null. */
    private Port port(int n) {
        if (n < 0 || n >= MAX_PORT || mPorts[n] == null) {
            mLastError = 1;
            return null;
        }
        Port p = mPorts[n];
        long now = System.nanoTime() / 1000000;
        if (p.running()) {
            p.posMs += now - p.lastTick;
            if (p.lengthMs >= 0 && p.posMs > p.lengthMs) {
                p.posMs = p.lengthMs;
            }
        }
        p.lastTick = now;
        return p;
    }

    private boolean notOpened(Port p) {
        if (p.opened) {
            mLastError = 2;
        }
        return !p.opened;
    }

    private boolean close(Port p, boolean fileMode) {
        if (p == null || !p.opened || p.fileMode != fileMode) {
            return false;
        }
        p.opened = false;
        p.playing = false;
        return true;
    }

    private long sourceBufferRemain(Port p) {
        long played = 0;
        if (p.lengthMs > 0) {
            played = p.streamSize * Math.max(0, p.posMs - p.resetPosMs) / p.lengthMs;
        }
        return Math.max(0, p.bufferedBytes - played);
    }

    private void tick() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < MAX_PORT; i++) {
                if (mPorts[i] == null) {
                    continue;
                }
                final Port p = port(i);
                final int n = i;
                if (p.running() && p.displayCB != null) {
                    final PlayerCallBack.PlayerDisplayCB cb = p.displayCB;
                    final int frameTime = (int) p.posMs;
                    calls.add(new Runnable() {
                        @Override
                        public void run() {
                            cb.onDisplay(n, new byte[0], 0, 0, 0, frameTime, 0, 0);
                        }
                    });
                }
                boolean atEnd = p.lengthMs >= 0 && p.posMs >= p.lengthMs;
                if (p.running() && (p.fileMode ? atEnd : p.endOfStream && (atEnd || p.lengthMs < 0))) {
                    p.ended = true;
                    final PlayerCallBack.PlayerPlayEndCB cb = p.endCB;
                    if (cb != null) {
                        calls.add(new Runnable() {
                            @Override
                            public void run() {
                                cb.onPlayEnd(n);
                            }
                        });
                    }
                }
            }
        }
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "callback failed", e);
            }
        }
    }

    /** Looks for an 'mvhd' box in the streamed bytes, also across the end of the last input. */
    private static void findStreamLength(Port p, byte[] data, int len) {
        byte[] window = new byte[p.tail.length + len];
        System.arraycopy(p.tail, 0, window, 0, p.tail.length);
        System.arraycopy(data, 0, window, p.tail.length, len);
        for (int i = 4; i + 8 <= window.length && p.lengthMs < 0; i++) {
            if (window[i] == 'm' && window[i + 1] == 'v' && window[i + 2] == 'h' && window[i + 3] == 'd') {
                p.lengthMs = mvhdLengthMs(window, i + 4, window.length);
            }
        }
        int keep = Math.min(TAIL_SIZE, window.length);
        p.tail = new byte[keep];
        System.arraycopy(window, window.length - keep, p.tail, 0, keep);
    }

    /** Walks the file's boxes to moov/mvhd; -1 when there is none. */
    private static long fileLengthMs(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long end = file.length();
            long pos = 0;
            while (pos + 8 <= end) {
                file.seek(pos);
                long size = file.readInt() & 0xFFFFFFFFL;
                int type = file.readInt();
                int header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < header) {
                    break;
                }
                if (type == 0x6D6F6F76) { // 'moov': look inside
                    end = Math.min(end, pos + size);
                    pos += header;
                } else if (type == 0x6D766864) { // 'mvhd'
                    byte[] body = new byte[(int) Math.min(32, size - header)];
                    file.readFully(body);
                    return mvhdLengthMs(body, 0, body.length);
                } else {
                    pos += size;
                }
            }
        }
        return -1;
    }

    /** Duration in ms from an mvhd body starting at off (version 0 or 1); -1 if not valid. */
    private static long mvhdLengthMs(byte[] b, int off, int end) {
        int version = off < end ? b[off] : -1;
        long timescale;
        long duration;
        if (version == 0 && off + 20 <= end) {
            timescale = readUInt(b, off + 12, 4);
            duration = readUInt(b, off + 16, 4);
        } else if (version == 1 && off + 32 <= end) {
            timescale = readUInt(b, off + 20, 4);
            duration = readUInt(b, off + 24, 8);
        } else {
            return -1;
        }
        if (timescale <= 0 || duration < 0) {
            return -1;
        }
        return duration * 1000 / timescale;
    }

    private static long readUInt(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }
}
