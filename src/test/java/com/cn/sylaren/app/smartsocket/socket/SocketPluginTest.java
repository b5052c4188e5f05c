package com.cn.sylaren.app.smartsocket.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cn.sylaren.iot.android.smartsocket.BroadCastConstants;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.stubs.ControlServerStub;
import com.cn.sylaren.stubs.CordovaHost;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The socket plug-in's actions through its Cordova host, against the control-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {

    /**
     * The device's MAC, key and iv. The stub's setDeviceKey and the plug-in's setTarget take the
     * same three values, so both ends use one device key.
     */
    static final String MAC = "a0b1c2d3e4f5";
    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";
    /** power and mode are the two bytes after the 15 bytes of "0;" + MAC + ";"; the empty last group is reserved. */
    static final String DESCRIPTION = "{\"receive\":{\"reg\":\"(?:[01]{8} ){15}([01]{8}) ([01]{8})()\",\"regName\":\"[power,mode,nop]\"}}";

    /**
     * A fresh folder is made for each test and deleted after it, so key store and certificate
     * paths never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CordovaHost host = new CordovaHost();
    private ControlServerStub server;

    /**
     * The plug-in drops every connection before the stub closes. server stays null in tests that
     * never start one.
     */
    @After
    public void disconnect() throws Exception {
        host.exec("disconnectAll");
        if (server != null) {
            server.close();
        }
    }

    /**
     * server.port() is the port the stub actually bound, which matters because stubs are created
     * on port 0.
     */
    private String connect(boolean tls) throws Exception {
        return host.exec("connect", "user-1", "auth-0001", "127.0.0.1", server.port(), tls);
    }

    @Test
    public void connectSendsBlankQueryAndDisconnectCloses() throws Exception {
        // Port 0 lets the system pick a free port. A null context means plain TCP, unlike the TLS
        // test.
        server = new ControlServerStub(0, null);
        String url = "127.0.0.1:" + server.port();
        assertEquals("OK " + url, connect(false));

        assertTrue(host.await("dispatchConnect(\"" + url + "\")", 10000));
        // The first frame after connecting is the blank query, with body 1a03, sent under the
        // connecting user's id.
        WhrSocketMessage query = server.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(query);
        assertEquals("user-1", query.getHeader().getUid());
        assertEquals("1a03", HexUtils.bytesToHexString(query.getContent()));
        assertEquals("OK 1", host.exec("isConnected", "x"));

        assertTrue(host.exec("disconnect", "x").startsWith("OK"));
        assertTrue(host.await("dispatchClosed()", 10000));
        assertEquals("OK 0", host.exec("isConnected", "x"));
    }

    /**
     * Binds a free port and releases it, so the connect there is refused. The port is returned so
     * a test can later start the stub on it for the client's retry.
     */
    private int connectWhereNothingListens() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.exec("connect", "user-1", "auth-0001", "127.0.0.1", port, false);
        assertTrue(host.await("dispatchCantconnect()", 10000));
        return port;
    }

    @Test
    public void connectsOverTls() throws Exception {
        // newFile only reserves a unique path. The empty file is deleted so makeKeyStore writes
        // the store there itself.
        File store = folder.newFile("control.p12");
        store.delete();
        ControlServerStub.makeKeyStore(store, "secret1");
        // the server's certificate alone is trusted, from a .cer file
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        File cer = folder.newFile("control.cer");
        Files.write(cer.toPath(), keys.getCertificate("control").getEncoded());
        // These are static, so the client reads them when it opens the TLS connection. They stay
        // set for later tests in the same process.
        BroadCastConstants.CLIENT_CERT_FILE = store.getPath();
        BroadCastConstants.CLIENT_CERT_TRUST = cer.getPath();
        BroadCastConstants.CLIENT_STORE_PASS = "secret1";
        BroadCastConstants.CLIENT_KEY_PASS = "secret1";
        server = new ControlServerStub(0, ControlServerStub.serverContext(store, "secret1"));

        connect(true);

        assertTrue(host.await("dispatchConnect(\"127.0.0.1:" + server.port() + "\")", 10000));
        assertEquals("1a03", HexUtils.bytesToHexString(server.received.poll(10, TimeUnit.SECONDS).getContent()));
    }

    @Test
    public void targetedSendArrivesDecodedAndPushReachesPageDecoded() throws Exception {
        server = new ControlServerStub(0, null);
        server.setDeviceKey(MAC, KEY, IV);
        connect(false);
        assertTrue(host.await("dispatchConnect", 10000));
        // Drops the blank query so the next poll returns the command.
        server.received.poll(10, TimeUnit.SECONDS);
        assertTrue(host.exec("setTarget", MAC, "dev-9", "user-1", KEY, IV, "auth-0001", DESCRIPTION).startsWith("OK"));

        // The hex body may contain spaces: "01 02" arrives as bytes 1 and 2.
        host.exec("encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "user-1", MAC, "", "", "01 02", "1");
        WhrSocketMessage command = server.received.poll(10, TimeUnit.SECONDS);
        assertEquals(MAC, command.getHeader().getMacAddress());
        assertEquals("dev-9", command.getHeader().getDeviceId());
        assertArrayEquals(new byte[]{1, 2}, command.getContent());
        // the frame type may be null or left out: a common command
        host.exec("encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "user-1", MAC, "", "", "03", null);
        assertEquals(EnumFrameType.COMMON_COMMAND, server.received.poll(10, TimeUnit.SECONDS).getHeader().getFrameType());
        // Leaving the frame-type argument out altogether still sends.
        host.exec("encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "user-1", MAC, "", "", "04");
        assertArrayEquals(new byte[]{4}, server.received.poll(10, TimeUnit.SECONDS).getContent());
        host.exec("sendBlankQuery");
        assertEquals("1a03", HexUtils.bytesToHexString(server.received.poll(10, TimeUnit.SECONDS).getContent()));

        // Bytes 0 and 3 land in DESCRIPTION's power and mode groups, after the 15-byte "0;" + MAC
        // + ";" prefix.
        server.push(MAC, new byte[]{0, 3});
        assertTrue(host.await("\"power\":0", 10000));
        String receive = host.page.stream().filter(s -> s.contains("\"power\":0")).findFirst().get();
        assertTrue(receive, receive.startsWith("javascript:window.whr.plugins.socket.receive(\"127.0.0.1\"," + server.port()
                + ",\"127.0.0.1:" + server.port() + "\",{\"state\":\"MACHINE_STATE\"") && receive.contains("\"mode\":3"));

        // a one-byte RELOGIN state disconnects
        server.push(MAC, new byte[]{'G'});
        assertTrue(host.await("dispatchClosed()", 10000));
    }

    @Test
    public void cantConnectThenReconnectsAndBeats() throws Exception {
        int port = connectWhereNothingListens();

        // The stub starts on the port the failed connect used. The client has to reconnect by
        // itself within 15 s and then send a heartbeat.
        server = new ControlServerStub(port, null);
        assertTrue(host.await("dispatchConnect", 15000));
        assertNotNull("heartbeat", server.heartbeats.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void givesUpWhenNoAttemptIsLeft() throws Exception {
        connectWhereNothingListens();
        // one attempt left while the client waits to retry
        NettyClient.getInstance().setReconnectNum(1);
        assertTrue(host.await("dispatchNeverReconnect()", 20000));
    }

    @Test
    public void connectWithTooFewArgumentsIsRefused() throws Exception {
        // Two arguments are refused as missing. Four, with no port, are refused as invalid.
        assertTrue(host.exec("connect", "user-1").startsWith("ERROR Missing arguments"));
        assertTrue(host.exec("connect", "user-1", "auth-0001", "127.0.0.1").startsWith("ERROR Invalid parameters"));
    }
}
