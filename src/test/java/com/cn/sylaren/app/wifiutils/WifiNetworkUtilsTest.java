/*
 * Checks WifiNetworkUtils against Robolectric's shadow WifiManager: each test feeds the shadow a
 * connection, DHCP data or scan results, then reads them back through the singleton's getters. The
 * setup has to reach the WifiManager the singleton already holds, because configuring any other
 * shadow would leave the values the singleton reads unchanged. scanResults turns flat name and
 * capability pairs into scan results, so the auth and encrypt tests vary only the capability
 * strings.
 */
package com.cn.sylaren.app.wifiutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi facts from Robolectric's Wi-Fi shadows, read through the WifiNetworkUtils singleton. */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkUtilsTest {

    private WifiNetworkUtils utils;
    private ShadowWifiManager wifi;

    @Before
    public void wifiTheSingletonHolds() {
        utils = WifiNetworkUtils.getInstance(RuntimeEnvironment.getApplication());
        // the singleton keeps the WifiManager of its first caller (an earlier test's): set up that one
        wifi = shadowOf((WifiManager) ReflectionHelpers.getStaticField(WifiNetworkUtils.class, "wifiManager"));
    }

    /**
     * Takes arguments in pairs, name then capabilities, so an odd count drops the last one. Each
     * result gets a BSSID ending in its index, 2412 MHz and level -50, so only the capabilities
     * differ between entries. The index suffix is a single digit, which holds for the at most
     * eight entries used here.
     */
    private void scanResults(String... ssidAndCapabilities) {
        ScanResult[] results = new ScanResult[ssidAndCapabilities.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = ShadowScanResult.newInstance(ssidAndCapabilities[2 * i], "00:11:22:33:44:0" + i,
                    ssidAndCapabilities[2 * i + 1], 2412, -50);
        }
        // Each call replaces the whole list, so every test sees only its own entries.
        wifi.setScanResults(Arrays.asList(results));
    }

    @Test
    public void wifiInfoOfTheConnection() throws Exception {
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Home");
        shadowOf(connection).setFrequency(5180);
        shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.23"));
        wifi.setConnectionInfo(connection);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        wifi.setDhcpInfo(dhcp);

        WhrWifiInfo info = utils.getWifiInfo();
        assertEquals("Home", info.getSsid());
        assertEquals(5180, info.getFrequency());
        assertTrue(info.getIs5G());
        assertEquals("192.168.1.1", info.getGateway());
        assertEquals("192.168.1.23", info.getIpAddress());
        // the platform hides the MAC as 02:00:00:00:00:00: read it from the system file instead
        assertEquals(ShellUtils.getLocalMAC(), info.getMac());

        // The same WifiInfo is changed in place and read again, which checks that getWifiInfo
        // reads the connection anew on each call.
        shadowOf(connection).setFrequency(2437);
        // Once the connection carries a real MAC, that value is returned instead of the system
        // file's.
        shadowOf(connection).setMacAddress("a0:b1:c2:d3:e4:f5");
        info = utils.getWifiInfo();
        assertFalse(info.getIs5G());
        assertEquals("a0:b1:c2:d3:e4:f5", info.getMac());
    }

    @Test
    public void authModeFollowsTheFirstSecuredMatch() {
        scanResults("both", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", "wpa2", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]",
                "wpa", "[WPA-PSK-TKIP][ESS]", "wep", "[WEP][ESS]", "eap", "[WPA2-EAP-CCMP][ESS]",
                "eaps", "[WPA-EAP-TKIP][WPA2-EAP-CCMP][ESS]", "dup", "[ESS]", "dup", "[WPA2-PSK-CCMP][ESS]");
        // Both WPA and WPA2 PSK give 9, WPA2 PSK alone 7, WPA alone 4, WPA2 EAP 6, and WPA plus
        // WPA2 EAP 8. WEP and a name missing from the scan both give 0, so 0 cannot tell them
        // apart.
        assertEquals(9, utils.getAuthMode("both"));
        assertEquals(7, utils.getAuthMode("wpa2"));
        assertEquals(4, utils.getAuthMode("wpa"));
        assertEquals(0, utils.getAuthMode("wep"));
        assertEquals(6, utils.getAuthMode("eap"));
        assertEquals(8, utils.getAuthMode("eaps"));
        // an open entry doesn't end the search: the secured one of the same name counts
        assertEquals(7, utils.getAuthMode("dup"));
        assertEquals(0, utils.getAuthMode("absent"));
    }

    @Test
    public void encryptModeByCipher() {
        scanResults("ccmp", "[WPA2-PSK-CCMP][ESS]", "tkip", "[WPA-PSK-TKIP][ESS]", "mixed", "[WPA2-PSK-CCMP+TKIP][ESS]",
                "open", "[ESS]", "wep", "[WEP][ESS]");
        // CCMP gives 6, TKIP 4, both ciphers 8, an open network 1 and WEP 0. A name missing from
        // the scan gives 99 here, where getAuthMode gives 0.
        assertEquals(6, utils.getEncryptMode("ccmp"));
        assertEquals(4, utils.getEncryptMode("tkip"));
        assertEquals(8, utils.getEncryptMode("mixed"));
        assertEquals(1, utils.getEncryptMode("open"));
        assertEquals(0, utils.getEncryptMode("wep"));
        assertEquals(99, utils.getEncryptMode("absent"));
    }
}
