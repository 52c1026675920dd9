package com.hikvision.automobile.listener;

/**
 * Receives the device messages a listener subscribed to in AmbaUtil. Runs on the socket thread.
 * msg is the device JSON, or "amba_connect_failed" (id -9) / "amba_send_failed".
 */
public interface AmbaListener {
    void receiverMessage(int msgId, String msg);
}
