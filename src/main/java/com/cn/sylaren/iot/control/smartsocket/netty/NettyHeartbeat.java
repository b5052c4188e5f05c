/*
 * Sends a one-byte heartbeat through the shared NettyClient every 60 seconds, starting 20 seconds
 * after start. NettyClient calls start on each successful connect and shutdown on errors and
 * disconnect. onHeartbeat keeps repeated start calls from creating a second scheduler, and after
 * shutdown the next start builds a new executor. Send results are ignored.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class NettyHeartbeat {
    private static ScheduledExecutorService scheduledService;
    private static boolean onHeartbeat;

    private NettyHeartbeat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static void shutdown() {
        if (scheduledService != null) {
            scheduledService.shutdown();
            // The flag is cleared only when a scheduler exists, so shutdown before any start does
            // nothing.
            onHeartbeat = false;
        }
    }

    static void start() {
        if (!onHeartbeat) {
            scheduledService = Executors.newSingleThreadScheduledExecutor();
            scheduledService.scheduleAtFixedRate(() -> {
                byte[] hbData = new byte[1];
                hbData[0] = EnumDataVersion.HEARBEAT.getValue();
                NettyClient.getInstance().sendRawData(hbData, new WhrCallbackContext() {
                    @Override
                    public void success(String message) {
                    }

                    @Override
                    public void error(String message) {
                    }
                });
            }, 20, 60, TimeUnit.SECONDS);
            onHeartbeat = true;
        }
    }
}
