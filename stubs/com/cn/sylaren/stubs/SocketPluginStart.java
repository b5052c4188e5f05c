package com.cn.sylaren.stubs;

import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the socket plug-in in its host (see {@link CordovaHost}) against the control-server
 * stand-in on loopback, calls its actions as the page does and prints what the page receives.
 * Run with: mvn -B -q test -Dtest=SocketPluginStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginStart {

    @Test
    public void start() throws Exception {
        String mac = "a0b1c2d3e4f5";
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        String description = "{\"receive\":{\"reg\":\"(?:[01]{8} ){15}([01]{8}) ([01]{8})()\",\"regName\":\"[power,mode,nop]\"}}";
        try (ControlServerStub server = new ControlServerStub(0, null)) {
            server.setDeviceKey(mac, key, iv);
            String mesh = "127.0.0.1:" + server.port();
            CordovaHost host = new CordovaHost();

            host.exec("connect", "user-1", "auth-0001", "127.0.0.1", server.port(), false);
            host.await("dispatchConnect", 10000);
            host.exec("setTarget", mac, "dev-1", "user-1", key, iv, "auth-0001", description);
            host.exec("encryptAndSendBinary", mesh, "", "user-1", mac, "", "", "01 02", "1");
            host.await("\"power\":1", 10000);
            host.exec("isConnected", "x");
            host.exec("disconnect", "x");
            host.await("dispatchClosed", 10000);
            host.exec("isConnected", "x");

            for (WhrSocketMessage message; (message = server.received.poll(1, TimeUnit.SECONDS)) != null; ) {
                System.out.println("server received from " + message.getHeader().getUid() + ": "
                        + HexUtils.bytesToHexString(message.getContent()));
            }
            host.page.forEach(line -> System.out.println("page: " + line));
        }
    }
}
