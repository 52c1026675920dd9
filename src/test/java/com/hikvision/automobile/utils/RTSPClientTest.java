/*
 * Tests the client's sending against a loopback ServerSocket that stands in for the device. The
 * client() helper aims a client at the server's port, with a callback that records each report as
 * "id result" in mGot. One test waits for the connection, queues a message of over 8 MiB and then
 * a small one, and reads from the accepted socket until both have arrived or a read times out. The
 * other test queues a message on a client that was never started and waits for a failure report.
 */
package com.hikvision.automobile.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The command socket's sending: whole messages of any size, and failures reported. */
@RunWith(RobolectricTestRunner.class)
public class RTSPClientTest {
    /**
     * The client's callback adds to this list while the test thread polls it, so a copy-on-write
     * list lets both use it without locking.
     */
    private final List<String> mGot = new CopyOnWriteArrayList<>();

    private RTSPClient client(ServerSocket server) {
        RTSPClient client = new RTSPClient(new InetSocketAddress("127.0.0.1", server.getLocalPort()),
                new InetSocketAddress("127.0.0.1", 0));
        // Each entry reads as id, space, result, e.g. "257 amba_send_failed".
        client.setCallBackListener((result, id) -> mGot.add(id + " " + result));
        return client;
    }

    /** A message bigger than the buffer and the socket's send room arrives whole, and the next one after it. */
    @Test
    public void largeMessageIsSentWhole() throws Exception {
        // 8 << 20 is 8,388,608 characters, so the UTF-8 message is over 8 MiB.
        char[] fill = new char[8 << 20];
        Arrays.fill(fill, 'a');
        byte[] big = ("{\"msg_id\":2,\"param\":\"" + new String(fill) + "\"}").getBytes("UTF-8");
        byte[] small = "{\"msg_id\":1}".getBytes("UTF-8");
        // Port 0 picks a free port, and binding to loopback keeps the server local; the backlog is
        // 1 because only one client connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept() gives up after 10 s, so a client that never connects fails the test instead
            // of hanging it.
            server.setSoTimeout(10000);
            RTSPClient client = client(server);
            client.start();
            try (Socket s = server.accept()) {
                // Waits up to 5 s for the connection before queuing, since a message queued before
                // it is reported as failed (see the second test).
                for (long end = System.currentTimeMillis() + 5000; !client.isConnected() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
                client.addSendData(big);
                client.addSendData(small);
                Thread.sleep(500);
                // A 3 s read timeout ends the loop if bytes stop arriving; the shortfall then
                // shows in the comparison.
                s.setSoTimeout(3000);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                try {
                    // Stops as soon as all bytes of both messages are in, so the read does not
                    // block for data that will never come, and also stops at end of stream.
                    for (int n; got.size() < big.length + small.length && (n = in.read(buf)) > 0; ) {
                        got.write(buf, 0, n);
                    }
                } catch (SocketTimeoutException e) {
                    // compared below
                }
                ByteArrayOutputStream want = new ByteArrayOutputStream();
                want.write(big);
                want.write(small);
                assertArrayEquals(want.toByteArray(), got.toByteArray());
            } finally {
                client.closeRtsp();
            }
        }
    }

    /** A message queued before the connection is made is reported as failed, not dropped unseen. */
    @Test
    public void sendBeforeConnectedIsReportedFailed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RTSPClient client = client(server);
            try {
                // start() is never called, so no connection exists when this is queued.
                client.addSendData("{\"msg_id\":257}".getBytes("UTF-8"));
                for (long end = System.currentTimeMillis() + 3000; mGot.isEmpty() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
                // Comparing the whole list also checks that exactly one report came.
                assertEquals(Arrays.asList("257 amba_send_failed"), mGot);
            } finally {
                client.closeRtsp();
            }
        }
    }
}
