/*
 * Reads Wi-Fi state through one WifiManager kept in a static field, set from the first Context
 * passed to getInstance. getWifiInfo fills a WhrWifiInfo with SSID, frequency, 5 GHz flag,
 * gateway, IP and MAC. getAuthMode and getEncryptMode turn the capabilities text of scan results
 * carrying a given SSID into numeric codes. The deprecated unpackageData methods convert the MAC
 * string into bytes and pass them with the data to a native method.
 */
package com.cn.sylaren.app.wifiutils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lanrivex.libs.oneshot.GMTOneShotException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class WifiNetworkUtils {
    private static String TAG = WifiNetworkUtils.class.getSimpleName();

    private static WifiNetworkUtils instance = null;
    private static WifiManager wifiManager = null;


    public static WifiNetworkUtils getInstance(Context context) {
        if (instance == null) {
            // Later calls reuse this manager and ignore their own context.
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            instance = new WifiNetworkUtils();
        }
        return instance;
    }

    private WifiNetworkUtils() {
    }


    public WhrWifiInfo getWifiInfo() {
        String strRet = "";
        WhrWifiInfo wifiInfo = new WhrWifiInfo();
        if (wifiManager.isWifiEnabled()) {
            strRet = wifiManager.getConnectionInfo().getSSID();
            // A null SSID falls back to the first scan result, which needs a non-empty scan list.
            if (strRet == null) {
                strRet = wifiManager.getScanResults().get(0).SSID;
            }
            int len = strRet.length();
            // The platform reports a named SSID in double quotes, so "\"Home\"" becomes Home here.
            if (strRet.startsWith("\"") && strRet.endsWith("\"")) {
                strRet = strRet.substring(1, len - 1);
            }
            int frequency = -1;
            // Frequency stays -1 below API 21, which is5GHzWifi reports as not 5 GHz.
            if (Build.VERSION.SDK_INT >= 21) {
                frequency = wifiManager.getConnectionInfo().getFrequency();
            }
            wifiInfo.setFrequency(frequency);
            wifiInfo.setIs5G(is5GHzWifi(frequency));
        }
        // With Wi-Fi disabled the SSID is empty and the frequency fields are never set, but
        // gateway, IP and MAC are still read.
        wifiInfo.setSsid(strRet);

        wifiInfo.setGateway(getGateway());
        wifiInfo.setIpAddress(getIpAddress());
        wifiInfo.setMac(getMacAddress());

        return wifiInfo;
    }

    // ap Auth mode :
    // WPA/PSK, WPA2/PSK, WPA/PSK+WPA2/PSK, WPA/802.1x, WPA2/802.1x, WPA/802.1x+WPA2/802.1x, share
    public int getAuthMode(String ssid) {
        int Auth_mode = 0;
        String authString = "";
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Entries with the wanted SSID are checked in scan order; the first with a WEP, PSK or EAP
        // flag ends the search, while an open one continues, so a later secured entry can still
        // set the code. Returns 0 when nothing matches.
        for (int i = 0, len = scanResults.size(); i < len; i++) {
            ScanResult AccessPoint = scanResults.get(i);
            if (AccessPoint.SSID.equals(ssid)) {

                boolean wpa_psk = AccessPoint.capabilities.contains("WPA-PSK");
                boolean wpa2_psk = AccessPoint.capabilities.contains("WPA2-PSK");
                boolean wpa_eap = AccessPoint.capabilities.contains("WPA-EAP");
                boolean wpa2_eap = AccessPoint.capabilities.contains("WPA2-EAP");
                Log.d("[BSC]WifiUtils", "getAuthMode AccessPoint.capabilities ="
                                + AccessPoint.capabilities + ".");
                // WEP is tested first and PSK before EAP, so a capabilities string naming both PSK
                // and EAP yields a PSK code. Codes: WEP 0, WPA+WPA2 PSK 9, WPA2-PSK 7, WPA-PSK 4,
                // WPA+WPA2 EAP 8, WPA2-EAP 6, WPA-EAP 3, open 0.
                if (AccessPoint.capabilities.contains("WEP")) {
                    Auth_mode = 0;
                    authString = "OPEN-WEP";
                    break;
                } else if (wpa_psk && wpa2_psk) {
                    Auth_mode = 9;
                    authString = "WPA-PSK" + " " + "WPA2-PSK";
                    break;
                } else if (wpa2_psk) {
                    Auth_mode = 7;
                    authString = "WPA2-PSK";
                    break;
                } else if (wpa_psk) {
                    Auth_mode = 4;
                    authString = "WPA-PSK";
                    break;

                } else if (wpa_eap && wpa2_eap) {
                    Auth_mode = 8;
                    authString = "WPA-EAP" + " " + "WPA2-EAP";
                    break;
                } else if (wpa2_eap) {
                    Auth_mode = 6;
                    authString = "WPA2-EAP";
                    break;
                } else if (wpa_eap) {
                    Auth_mode = 3;
                    authString = "WPA-EAP";
                    break;
                } else {
                    Auth_mode = 0;
                    authString = "OPEN";
                    continue;
                }

            }
        }

        Log.d("[BSC]WifiUtils", "getAuthMode Auth Mode=" + Auth_mode + " ,authString=" + authString);

        return Auth_mode;
    }

    // ap encrypt mode :
    // WEP, TKIP, TKIP/AES, AES, AES/TKIP
    public int getEncryptMode(String ssid) {
        // 99 is returned when no scan result has this SSID or none of the tests below match.
        int Encrypt_Mode = 99;
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Every matching entry is visited and each test that matches overwrites the code, so the
        // last match wins: "[WPA2-PSK-CCMP+TKIP][ESS]" sets 4 for TKIP, then 6 for CCMP, then 8.
        for (int i = 0, len = scanResults.size(); i < len; i++) {
            ScanResult AccessPoint = scanResults.get(i);
            if (AccessPoint.SSID.equals(ssid)) {
                Log.d("[BSC]WifiUtils", "getEncryptMode AccessPoint.capabilities = "
                                + AccessPoint.capabilities + ".");
                if (AccessPoint.capabilities.contains("WEP")) {
                    Encrypt_Mode = 0;
                }
                // Only capabilities of exactly [ESS], with no security flags at all, give 1.
                if (AccessPoint.capabilities.equals("[ESS]")) {
                    Encrypt_Mode = 1;
                }
                if (AccessPoint.capabilities.contains("TKIP")) {
                    Encrypt_Mode = 4;
                }
                if (AccessPoint.capabilities.contains("CCMP")) {
                    Encrypt_Mode = 6;
                }
                if (AccessPoint.capabilities.contains("CCMP+TKIP")) {
                    Encrypt_Mode = 8;
                }
            }
        }
        Log.d("[BSC]WifiUtils", "getEncryptMode encryptMode=" + Encrypt_Mode);

        return Encrypt_Mode;
    }

    /**
     * wifi gateway 获得网关
     */
    private String getGateway() {
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return "";
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        InetAddress gatwayIpAddr = intToInetAddress(dhcpInfo.gateway);
        if (gatwayIpAddr == null) {
            return "";
        } else {
            return gatwayIpAddr.getHostAddress();
        }
    }

    /**
     * ip int to InetAddress
     *
     * @param hostAddress ip int
     */
    private static InetAddress intToInetAddress(int hostAddress) {
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 gives bytes C0 A8 01 01,
        // i.e. 192.168.1.1.
        byte[] addressBytes = {(byte) ((0xff & hostAddress)),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, which four bytes never is.
            throw new AssertionError();
        }
    }


    /**
     * wifi ip address
     */
    public String getIpAddress() {
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        InetAddress ipAddr = intToInetAddress(ipAddress);
        if (ipAddr == null) {
            return "";
        } else {
            return ipAddr.getHostAddress();
        }
    }

    /**
     * Android 6.0 以上获取 mac address
     */
    private String getLocalMacAddressAndroid6() {
        return ShellUtils.getLocalMAC();
    }


    /**
     * wifi mac address
     */
    private String getMacAddress() {//string类型的mac地址
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String strMacAddress = wifiInfo.getMacAddress();
        // 在6.0以上可能会获取到 02:00:00:00:00:00
        if ("02:00:00:00:00:00".equalsIgnoreCase(strMacAddress)) {
            return getLocalMacAddressAndroid6();
        } else {
            return strMacAddress;
        }
    }

    /**
     * byte[] mac address
     */
    private byte[] getLocalMacAddressValue() {
        String strMacAddress = getMacAddress();
        // Text like "a4:5e:60:01:02:03" with colons removed leaves 12 hex digits, which
        // hexStr2Bytes packs into 6 bytes.
        strMacAddress = strMacAddress.replace(":", "");
        return hexStr2Bytes(strMacAddress);
    }

    private static byte[] hexStr2Bytes(String hexStr) {
        // An odd-length string drops its last digit; a non-hex digit makes Byte.decode throw
        // NumberFormatException.
        int bytesCount = hexStr.length() / 2;
        System.out.println(bytesCount);
        byte[] bytes = new byte[bytesCount];
        for (int i = 0; i < bytesCount; i++)
            bytes[i] = uniteBytes(hexStr.substring(2 * i, 2 * i + 1),
                    hexStr.substring(2 * i + 1, 2 * i + 2));
        return bytes;
    }

    private static byte uniteBytes(String src0, String src1) {
        // Example "a4": 0xa shifted left 4 gives 0xa0, OR with 0x4 gives 0xa4, stored as -92.
        byte b0 = Byte.decode("0x" + src0).byteValue();
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + src1).byteValue();
        return (byte) (b0 | b1);
    }

    @Deprecated
    public byte[] unpackageData(byte[] data) throws GMTOneShotException {
        byte[] macValue = getLocalMacAddressValue();
        // An empty MAC byte array is reported as Wi-Fi being off.
        if (macValue == null || macValue.length == 0) {
            throw new GMTOneShotException("please switch WIFI on first!");
        }
        return unpackageData(macValue, data);
    }

    @Deprecated
    public byte[] unpackageData(String data) throws GMTOneShotException {
        // getBytes uses the platform default charset.
        return unpackageData(data.getBytes());
    }

    /**
     * The body is native code, so its library must be loaded before this is called.
     */
    protected native byte[] unpackageData(byte[] mac, byte[] data);

    /**
     * 频点：4900～5900 视为5G
     *
     * @param freq
     */
    private boolean is5GHzWifi(int freq) {
        // Both bounds are exclusive: 5180 gives true, while 2412, exactly 5900, and the -1 used
        // for an unknown frequency give false.
        if (freq > 4900 && freq < 5900) {
            return true;
        }

        return false;
    }

}
