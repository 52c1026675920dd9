/*
 * Stand-in for the callback interfaces of the device maker's PlayM4 player library
 * (org.MediaPlayer.PlayM4, a native decoder and renderer). Only the interfaces the app implements.
 * See Player for when the stand-in calls them (always on its own "PlayM4" thread).
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    /** The end of the file, or of a stream after inputData(port, null, -1), was played. */
    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }

    /** The index of an opened file is built. */
    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }

    /** One frame was shown. */
    public interface PlayerDisplayCB {
        void onDisplay(int port, byte[] data, int dataLen, int width, int height, int frameTime, int dataType, int reserved);
    }

    /** Side data (such as GPS) found in the stream; the stand-in decodes none. */
    public interface PlayerAdditionalCB {
        void onAdditional(int port, int type, int strVersion, int timeStamp, int length, byte[] data);
    }
}
