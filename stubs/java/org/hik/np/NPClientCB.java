/*
 * Stand-in for the callback interfaces of the device maker's NPClient stream library (org.hik.np, a
 * native network client). Only the two interfaces the app implements. See NPClient.
 */
package org.hik.np;

public class NPClientCB {

    /** Stream data: dataType 0 SDP, 1 video, 2 audio, 3 multiplexed (whole file bytes), 4 head. */
    public interface NPCDataCB {
        void onNPCData(int clientId, int dataType, byte[] data, int dataLen, byte[] userData);
    }

    /** Stream messages: msgType 1 means the stream was closed by the far end (all data sent). */
    public interface NPCMsgCB {
        void onNPCMsg(int clientId, int msgType, byte[] msgData, int msgLen, byte[] userData);
    }
}
