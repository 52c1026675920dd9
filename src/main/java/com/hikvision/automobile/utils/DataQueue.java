package com.hikvision.automobile.utils;

import com.hikvision.automobile.model.SendDataModel;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of requests waiting to be sent.
 */
public class DataQueue {

    private final LinkedList<SendDataModel> mQueue = new LinkedList<SendDataModel>();

    public synchronized void queue(SendDataModel data) {
        mQueue.addLast(data);
    }

    /**
     * @return the oldest request, or null when the queue is empty
     */
    public synchronized SendDataModel dequeue() {
        return mQueue.pollFirst();
    }

    public synchronized int size() {
        return mQueue.size();
    }

    public synchronized boolean hasRequest() {
        return !mQueue.isEmpty();
    }

    public synchronized void clear() {
        mQueue.clear();
    }
}
