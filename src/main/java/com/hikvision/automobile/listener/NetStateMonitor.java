/*
 * Keeps one process-wide list of network-status listeners and passes connect and disconnect
 * notifications to each of them in registration order.
 */
package com.hikvision.automobile.listener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听网络变化obnvers模式
 */
public class NetStateMonitor {
    /**
     * Copy-on-write list: the notify loops walk a snapshot, so a listener may register or
     * unregister during a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<NetStatusListener> listeners = new CopyOnWriteArrayList<NetStatusListener>();
    private static NetStateMonitor instance = new NetStateMonitor();

    public static NetStateMonitor getInstance() {
        return instance;
    }

    private NetStateMonitor() {

    }

    public boolean register(NetStatusListener lsl) {
        // Returns false for null or for a listener that is already registered, so each listener is
        // notified once per event.
        return (lsl != null && !listeners.contains(lsl)) ? this.listeners.add(lsl) : false;
    }

    public boolean unregister(NetStatusListener lsl) {
        return lsl == null ? false : this.listeners.remove(lsl);
    }

    public void unregisterAll() {
        if (listeners.size() != 0) {
            listeners.clear();
        }
    }

    public void notifyConnected() {
        if (!this.listeners.isEmpty()) {
            for (NetStatusListener lsl : this.listeners) {
                lsl.onConnected();
            }
        }
    }

    public void notifyDisConnected() {
        if (!this.listeners.isEmpty()) {
            for (NetStatusListener lsl : this.listeners) {
                lsl.onDisConnected();
            }
        }
    }

    public interface NetStatusListener {
        void onConnected();

        void onDisConnected();
    }
}
