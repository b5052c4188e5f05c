package com.cn.sylaren.app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.subjects.PublishSubject;

/** The address a BLE-provisioned module reports, handed in as a Device the way its caller does. */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectionFragmentTest {

    /** A module that reports over BLE what the test pushes. */
    private static class ModuleDevice implements Device {
        /**
         * Reports pushed here reach the fragment synchronously, so results can be checked right
         * after each onNext.
         */
        final PublishSubject<Pair<Integer, String>> reports = PublishSubject.create();
        /**
         * Completes at once with no item. A test that needs a failure replaces it before connect.
         */
        Observable<?> wifiRequest = Observable.empty();
        public Observable<BLEStatus> getBLEStatus() { return Observable.just(BLEStatus.CONNECTED); }
        public Observable<Pair<Integer, String>> wifiChange() { return reports; }
        public Observable<?> requestWifiConnect(String ssid, String password) { return wifiRequest; }
        public void bleConnect() { }
        public void bleDisconnect() { }
    }

    /**
     * Shared by every connect in a test, so it is cleared before a second provisioning.
     */
    private final List<String> results = new ArrayList<>();

    private ModuleDevice connect() {
        return connect(new ModuleDevice());
    }

    private ModuleDevice connect(ModuleDevice device) {
        SmartConnectionFragment fragment = new SmartConnectionFragment();
        fragment.init(device);
        fragment.requestWifiConnect(new WhrCallbackContext() {
            @Override
            public void success(String result) { results.add("success " + result); }
            @Override
            public void error(String result) { results.add("error " + result); }
        }, "home", "pw");
        return device;
    }

    /** The MAC as the module sends it: hex of the AES of its 6 bytes under the fixed provisioning key. */
    private static String encryptedMac(String mac) {
        return WhrEncryptUtils.bytesToHexString(AesUtils.aes_encrypt(WhrEncryptUtils.hexStringToBytes(mac),
                "192.168.1.1*****", "192.168.1.1*****"));
    }

    @Test
    public void ipAndEncryptedMacGiveOneSuccessPerDevice() {
        ModuleDevice first = connect();
        // The SSID report alone gives no callback. Success comes only once both the IP and the MAC
        // have arrived.
        first.reports.onNext(Pair.create(Device.FIELD_SSID, "home"));
        first.reports.onNext(Pair.create(Device.FIELD_IP, "192.168.1.50"));
        first.reports.onNext(Pair.create(Device.FIELD_MAC, encryptedMac("a0b1c2d3e4f5")));
        assertEquals("[success {\"ip\":\"192.168.1.50\",\"mac\":\"a0b1c2d3e4f5\"}]", results.toString());

        // a later provisioning reports its own device, never the one before
        results.clear();
        ModuleDevice second = connect();
        // The MAC may arrive before the IP; the order does not matter.
        second.reports.onNext(Pair.create(Device.FIELD_MAC, encryptedMac("0a1b2c3d4e5f")));
        second.reports.onNext(Pair.create(Device.FIELD_IP, "192.168.1.51"));
        assertEquals("[success {\"ip\":\"192.168.1.51\",\"mac\":\"0a1b2c3d4e5f\"}]", results.toString());
    }

    @Test
    public void failedWifiRequestGivesTheError() {
        ModuleDevice device = new ModuleDevice();
        device.wifiRequest = Observable.error(new IllegalStateException("write failed"));
        connect(device);
        // The caller gets a fixed message, not the message of the underlying exception.
        assertEquals("[error request wifi connect error]", results.toString());
    }

    @Test
    public void macThatDoesNotDecryptGivesTheError() {
        ModuleDevice device = connect();
        device.reports.onNext(Pair.create(Device.FIELD_IP, "192.168.1.50"));
        // Four bytes are not a whole AES block, so decryption fails.
        device.reports.onNext(Pair.create(Device.FIELD_MAC, "00112233"));
        assertEquals("[error decrypt mac error]", results.toString());
    }
}
