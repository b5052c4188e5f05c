package com.cn.sylaren.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the appliance's Wi-Fi module that SmartLinkBind reaches on TCP port 8200 (the port the code fixes), on
 * loopback: it takes one connection, reads the one encrypted config message (it does not decrypt it), answers its 5 PCB
 * bytes (answer[0] then platform id, model high, model low, model version) and closes. It stops after that one exchange,
 * or when no one connects within the wait given.
 */
public class ModuleStandIn implements AutoCloseable {
    public static final int PORT = 8200;

    private final ServerSocket server;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile byte[] received;
    private volatile Socket peer;

    public ModuleStandIn(byte[] pcb, int waitMs) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        server.setSoTimeout(waitMs);
        Thread t = new Thread(() -> {
            try (ServerSocket s = server; Socket peer = s.accept()) {
                this.peer = peer;
                peer.setSoTimeout(waitMs);
                InputStream in = peer.getInputStream();
                byte[] buffer = new byte[4096];
                int n = in.read(buffer);
                received = n < 0 ? new byte[0] : Arrays.copyOf(buffer, n);
                peer.getOutputStream().write(pcb);
                peer.getOutputStream().flush();
            } catch (IOException e) {
                // nobody connected in time, or the peer went away: stop
            } finally {
                done.countDown();
            }
        }, "module-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The config message as received, after the exchange (null if none came within timeoutMs). */
    public byte[] received(long timeoutMs) throws InterruptedException {
        done.await(timeoutMs, TimeUnit.MILLISECONDS);
        return received;
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (peer != null) {
            peer.close();
        }
        try {
            done.await(2, TimeUnit.SECONDS);   // the port is free once the accepting thread is out
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
