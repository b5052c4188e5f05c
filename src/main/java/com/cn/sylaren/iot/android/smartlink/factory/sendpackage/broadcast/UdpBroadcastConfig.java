/*
 * Sends the home Wi-Fi password to a device by UDP broadcast, carrying the data in packet lengths
 * rather than in packet contents. startConfig picks the subnet broadcast address and starts one
 * worker thread. While both inherited loop flags stay set, the worker rebuilds the password frames
 * with UdpBroadcastInfo and sends each frame as a burst of one-byte guide packets, then one packet
 * per hex digit of the frame. broadcastIp is set before the worker starts and is read by both send
 * helpers.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast;

import android.content.Context;

import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.BaseSendPackage;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UdpBroadcastConfig extends BaseSendPackage {

    /**
     * Number of one-byte guide packets sent before every frame, each followed by the guide
     * interval pause.
     */
    private static final int GUIDE_COUNT = 32;

    private String broadcastIp;

    public UdpBroadcastConfig(Context context) {
        super(context);
    }

    @Override
    public void startConfig() {
        super.startConfig();
        startBroadcast(true);
    }

    /**
     * When isroute is true, packets go to the subnet broadcast address of the current network;
     * when false, they go to the limited broadcast address, which stays on the local link.
     */
    public void startBroadcast(boolean isroute) {
        if (isroute) {
            broadcastIp = NetworkUtils.getBroadcastIpAddress();
        } else {
            broadcastIp = "255.255.255.255";
        }
        //如果配网线程存在先关闭
        if (broadcastThread != null) {
            // Calls the inherited stopConfig before a new executor replaces broadcastThread.
            stopConfig();
        }

        // A single worker thread; only one task is submitted to it here.
        broadcastThread = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(50), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        broadcastThread.execute(() -> {
            // The frames are rebuilt from homeWifiPwd on every pass, and the flags are checked
            // only between full passes, so a pass already under way sends all of its frames first.
            while (discoveryLoop && wifiConfigLoop) {
                UdpBroadcastInfo info = new UdpBroadcastInfo(homeWifiPwd);
                ArrayList<String> lengthList = info.getLengthArray();
                for (String item : lengthList) {
                    try {
                        if (sendGuideData()) {
                            if (sendData(item)) {
                                Thread.sleep(SmartLinkConstants.boradGroupInterval);
                            } else {
                                // A failed send only sets discoveryLoop back to true, so this
                                // frame skips the group pause and the loop carries on instead of
                                // ending.
                                discoveryLoop = true;
                            }
                        } else {
                            discoveryLoop = true;
                        }

                    } catch (IOException | InterruptedException e) {
                        discoveryLoop = true;
                    }
                }
            }
        });
    }

    private boolean sendGuideData() throws IOException, InterruptedException {
        //先发送引导包
        byte[] byteArray = new byte[1];
        byteArray[0] = 0x01;
        DatagramPacket packet = new DatagramPacket(byteArray, byteArray.length, InetAddress.getByName(broadcastIp), SmartLinkConstants.BROADCAST_UDP_PORT);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.setBroadcast(true);
            for (int i = 0; i < GUIDE_COUNT; i++) {
                sender.send(packet);
                Thread.sleep(SmartLinkConstants.boardGuidInterval);
            }
            return true;
        }
    }

    private boolean sendData(String sendData) throws IOException, InterruptedException {
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.setBroadcast(true);
            DatagramPacket packet;
            for (int i = 0; i < sendData.length(); i++) {
                //每个十六进制字符用包长度表示：值+2
                byte[] byteArray = new byte[Integer.parseInt(String.valueOf(sendData.charAt(i)), 16) + 2];
                Arrays.fill(byteArray, (byte) 0X41);
                try {
                    packet = new DatagramPacket(byteArray, byteArray.length, InetAddress.getByName(broadcastIp), SmartLinkConstants.BROADCAST_UDP_PORT);
                } catch (UnknownHostException e) {
                    // An unresolvable address ends this frame early with false, which the caller
                    // handles like any other send failure.
                    Logger.e(e.toString());
                    return false;
                }
                sender.send(packet);
                Thread.sleep(SmartLinkConstants.broadcastDataInterval);
            }
            return true;
        }
    }
}
