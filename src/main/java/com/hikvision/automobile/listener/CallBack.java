package com.hikvision.automobile.listener;

/**
 * Text received from the device socket, or a failure sentinel with the msg id it concerns.
 */
public interface CallBack {
    void getMessage(String result, int msgId);
}
