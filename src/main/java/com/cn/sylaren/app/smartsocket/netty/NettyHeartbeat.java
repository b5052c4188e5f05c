/*
 * Sends a fixed one-byte heartbeat through the NettyClient singleton on a single-thread scheduler,
 * first after 20 seconds and then every 60 seconds. Success or failure is logged and passed on to
 * the base callback. All state is static, so there is one heartbeat per process. start does
 * nothing while the flag is set, and shutdown stops the scheduler and clears the flag so start can
 * run again.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳包
 */
final class NettyHeartbeat {
    private static final Logger log = LoggerFactory.getLogger(NettyHeartbeat.class);

    /**
     * Set only after the task is scheduled, and cleared only by shutdown.
     */
    private static transient boolean onHeartbeat;
    private static transient ScheduledExecutorService scheduledService;

    private NettyHeartbeat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static void shutdown() {
        if (scheduledService != null) {
            scheduledService.shutdown();
            // The flag is cleared only when a scheduler exists, so a shutdown before any start
            // leaves it false anyway.
            onHeartbeat = false;
        }
    }

    static void start() {
        if (onHeartbeat) {
            if (log.isErrorEnabled())
                log.error("已经启动心跳，不需要重复调用");
            return;
        }
        // Each successful start makes a fresh executor, replacing the reference to any earlier,
        // already shut-down one.
        scheduledService = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 20 s and period 60 s; with a fixed rate, a slow send delays later runs
        // instead of overlapping them.
        scheduledService.scheduleAtFixedRate((
                () -> {
                    final byte[] msg = new byte[] {0x48};
                    NettyClient.getInstance().sendRawData(msg, new WhrCallbackContext() {
                        @Override
                        public void success(String message) {
                            if (log.isInfoEnabled())
                                log.info("Write heartbeat successful");
                            super.success(message);
                        }

                        @Override
                        public void error(String message) {
                            if (log.isErrorEnabled())
                                log.error("Write heartbeat error");
                            super.error(message);
                        }
                    });
                })
                ,
                20,
                60,
                TimeUnit.SECONDS);
        onHeartbeat = true;
    }
}
