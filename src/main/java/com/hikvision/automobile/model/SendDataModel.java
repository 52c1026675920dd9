package com.hikvision.automobile.model;

/**
 * One request waiting in the send queue: its bytes and its msg_id (0 when it has none).
 */
public class SendDataModel {
    private byte[] data;
    private int msgId;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
}
