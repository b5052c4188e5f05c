/*
 * Sends the home Wi-Fi password and SSID to a device by UDP multicast, carrying the data in
 * destination addresses rather than in payloads. startMulticast runs a worker that calls
 * sendDataWithType again and again. Each call packs password plus SSID with GmtOneShot, sends six
 * header packets through sendPause, sends data bytes two per packet through sendPack and sendByte,
 * and sends any leftover odd byte through sendLastByte. Every packet goes through sendData, which
 * waits while prop.scanning is set. sendIndex, sendBytes and mMultipackIndex carry position
 * between these calls, so within one pass they must run in that order.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.multicast;

import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.BaseSendPackage;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtil;
import com.lanrivex.common.helpers.ArrayHelper;
import com.lanrivex.libs.oneshot.GmtOneShot;
import com.lanrivex.libs.oneshot.smart.ConfigProperty;
import com.lanrivex.libs.oneshot.smart.OneShotException;
import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UdpMulticastConfig extends BaseSendPackage {

    private static final String ENCRYPT_IV = "YOUR_ONESHOT_KEY";

    /**
     * Opened on the first pass and reused on later passes; stopConfig closes it and resets isFirst
     * so that the next pass opens a new one.
     */
    private DatagramSocket clientSocket = null;
    private boolean isFirst = true;
    private final ConfigProperty prop = new ConfigProperty();
    /**
     * Set at the start of each pass and cleared by stopConfig; once it is false, sendData returns
     * false, which ends the pass.
     */
    private boolean isWorking = false;
    private final byte[] sendBytes = new byte[2];
    /**
     * Either 0 or 1: the number of bytes held in sendBytes waiting for a partner.
     */
    private int sendIndex;
    /**
     * Second address octet of the next packet; sendPause resets it to 0, and it is cast to byte
     * when used, so it wraps after 255.
     */
    private int mMultipackIndex;
    private int mTotalPackCount;

    /**
     * BSSID seen on the first pass; a later pass throws if the access point has changed.
     */
    private String startBSSID = null;
    private final Context context;

    public UdpMulticastConfig(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void startConfig() {
        super.startConfig();
        startMulticast();
    }

    void startMulticast() {
        Runnable runnable = () -> {
            discoveryLoop = true;
            // A OneShotException is logged and the loop retries after 10 ms; only a false return
            // from sendDataWithType or a cleared flag ends the loop.
            while (discoveryLoop && wifiConfigLoop) {
                try {
                    try {
                        if (!sendDataWithType(homeWifiPwd, (byte) 1)) {
                            break;
                        }
                    } catch (OneShotException e) {
                        Logger.e(e.toString());
                    }
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Logger.e(e.toString());
                }
            }
        };
        ThreadPoolExecutor mscastThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(50), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        mscastThread.execute(runnable);
        // The thread ends once the loop above returns.
        mscastThread.shutdown();
    }

    @Override
    public void connectGateway() {
        super.connectGateway();
    }

    @Override
    public void stopConfig() {
        super.stopConfig();
        startBSSID = null;
        isWorking = false;
        isFirst = true;
        if (clientSocket != null) {
            clientSocket.close();
        }
    }

    private void sendPack(byte[] b) throws Exception {
        for (byte aB : b) {
            if (!sendByte(aB)) {
                throw new Exception("user stopped!");
            }
        }
    }

    private boolean sendByte(byte b) throws Exception {
        if (sendIndex == 0) {
            sendBytes[sendIndex] = b;
            sendIndex++;
            return true;
        } else {
            sendBytes[sendIndex] = b;
            sendIndex = 0;
            byte[] localbyte = "1".getBytes();
            //两个数据字节编码在组播地址的后两段
            byte[] ip = {(byte) 0xEF, (byte) mMultipackIndex++, sendBytes[0], sendBytes[1]};
            InetAddress targetAddress = InetAddress.getByAddress(ip);
            return sendData(localbyte, targetAddress);
        }
    }

    private boolean sendLastByte() throws Exception {
        // Sends only an unpaired byte, with 0 in the last octet; the index is then reset for the
        // next pass.
        if (sendIndex == 1) {
            byte[] localbyte = "1".getBytes();
            byte[] ip = {(byte) 0xEF, (byte) mMultipackIndex++, sendBytes[0], 0};
            InetAddress targetAddress = InetAddress.getByAddress(ip);
            if (!sendData(localbyte, targetAddress)) {
                return false;
            }
        }
        sendIndex = 0;
        return true;
    }

    private boolean sendPause(int count) throws Exception {
        byte[] b = "1".getBytes();
        // The header always uses index 0 and carries 100 and the low 8 bits of mTotalPackCount;
        // data packets then start at index 1.
        mMultipackIndex = 0;
        byte[] firstIp = {(byte) 0xEF, (byte) mMultipackIndex, (byte) 100, (byte) mTotalPackCount};
        InetAddress firstAddress = InetAddress.getByAddress(firstIp);
        for (int i = 0; i < count; i++) {
            if (!sendData(b, firstAddress)) {
                return false;
            }
        }
        mMultipackIndex++;
        return true;
    }

    private boolean sendData(byte[] b, InetAddress address) throws Exception {
        // Waits in 10 ms steps while a scan is flagged; a nonzero errorId or a cleared isWorking
        // ends the wait.
        while (prop.scanning) {
            if (isWorking) {
                if (prop.errorId > 0) {
                    throw new OneShotException(prop.errorId);
                } else {
                    Thread.sleep(10L);
                }
            } else {
                return false;
            }
        }
        if (isWorking) {
            if (prop.errorId > 0) {
                throw new OneShotException(prop.errorId);
            }
        } else {
            return false;
        }
        try {
            DatagramPacket sendPacket = new DatagramPacket(b, b.length, address, SmartLinkConstants.MULTICAST_PORT);
            clientSocket.send(sendPacket);
        } catch (SocketException e) {
            Logger.v(e.toString());
        }
        Thread.sleep(SmartLinkConstants.multicastInterval);
        return true;
    }

    @SuppressWarnings("all")
    private boolean sendDataWithType(String pwd, byte type) {
        if (!discoveryLoop) {
            return false;
        }
        isWorking = true;
        prop.errorId = 0;
        String ssid;
        // With no SSID supplied, the current network is read; a missing BSSID, or one that differs
        // from startBSSID, sets error 102 and throws.
        if (homeWifiSsid == null) {
            String bssid = WifiUtil.getInstance().getBssid();
            if (bssid == null || "".equals(bssid)) {
                prop.errorId = 102;
                throw new OneShotException(prop.errorId);
            }
            if (startBSSID == null) {
                startBSSID = bssid;
            } else if (!startBSSID.equalsIgnoreCase(bssid)) {
                prop.errorId = 102;
                throw new OneShotException(prop.errorId);
            }
            ssid = NetworkUtils.getSSID();
            // From API 17, Android can report the SSID wrapped in double quotes, so they are
            // removed before the name is packed.
            if (Build.VERSION.SDK_INT > 16 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        } else {
            ssid = homeWifiSsid;
        }
        byte[] data = ArrayHelper.join(pwd.getBytes(), ssid.getBytes());
        GmtOneShot oneShot = new GmtOneShot();
        byte[] datas = oneShot.packageData(ENCRYPT_IV, data);
        ArrayList<byte[]> msg = new ArrayList<>();
        msg.add(datas);
        ArrayList<byte[]> sendBytes = new ArrayList<>(msg);
        mTotalPackCount = 0;
        for (byte[] array : sendBytes) {
            mTotalPackCount += array.length;
        }
        try {
            if (isFirst) {
                isFirst = false;
                clientSocket = new DatagramSocket();
            }
            // A false from sendPause or sendPack becomes a thrown Exception, which the generic
            // catch turns into a false return; that stops the worker loop.
            if (!sendPause(6)) {
                throw new Exception("user stopped!");
            }
            for (byte[] array : sendBytes) {
                sendPack(array);
            }
            return sendLastByte();
        } catch (OneShotException e) {
            Logger.w("udp广播配网过程中发生异常:" + e.toString());
            throw e;
        } catch (Exception e) {
            Logger.w("udp广播配网过程中发生异常:" + e.toString());
        }
        return false;
    }
}
