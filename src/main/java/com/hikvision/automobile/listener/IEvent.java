/*
 * Four callbacks split socket handling by event: connect and read receive the ready SelectionKey,
 * write takes none.
 */
package com.hikvision.automobile.listener;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Socket events dispatched by RTSPClient's selector.
 */
public interface IEvent {
    void connect(SelectionKey key) throws IOException;

    void read(SelectionKey key) throws IOException;

    void write() throws IOException;

    void error(Exception e);
}
