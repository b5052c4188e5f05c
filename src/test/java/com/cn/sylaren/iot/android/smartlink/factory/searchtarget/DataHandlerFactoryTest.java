/*
 * Feeds DataHandlerFactory.decoder module data the way a module sends it, AES under the search key
 * with six zero bytes appended, and checks both what the handler reads and the reply it builds.
 * The setup points the cloud and control addresses at loopback and clears the control protocol.
 * The teardown puts the saved values back, because these are static fields other tests also read.
 * The binary layout is checked as the v1.2 case with a length-prefixed binary reply, the JSON
 * layout as the v1.3 case with a JSON reply. Both replies are encrypted under the same search key,
 * used also as IV.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumControlProtocol;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Module data as the module sends it (AES under the search key, zero-padded) and the reply built for it. */
@RunWith(RobolectricTestRunner.class)
public class DataHandlerFactoryTest {

    /**
     * Sixteen characters, so the same string serves as AES key and as IV.
     */
    private static final String KEY = "search-key******";
    private String controlUrl, infoUrl, controlIp;
    private EnumControlProtocol protocol;

    @Before
    public void servers() {
        controlUrl = InfoCloudConstants.CONROL_URL;
        infoUrl = InfoCloudConstants.INFO_URL;
        protocol = InfoCloudConstants.CONTROL_PROTOCOL;
        controlIp = SmartLinkConstants.CONTROL_IP;
        InfoCloudConstants.CONROL_URL = "127.0.0.1:8001";
        InfoCloudConstants.INFO_URL = "http://127.0.0.1:8080/";
        InfoCloudConstants.CONTROL_PROTOCOL = null;
        SmartLinkConstants.CONTROL_IP = "127.0.0.1";
    }

    @After
    public void restore() {
        InfoCloudConstants.CONROL_URL = controlUrl;
        InfoCloudConstants.INFO_URL = infoUrl;
        InfoCloudConstants.CONTROL_PROTOCOL = protocol;
        SmartLinkConstants.CONTROL_IP = controlIp;
    }

    /**
     * The data is always encrypted under KEY, while the key argument is what the factory decrypts
     * with, so passing another key exercises a failed decrypt. The remaining arguments are the
     * ssid, password, access key, access IV and code that the reply carries.
     */
    private static BaseDataHandler fromModule(byte[] plain, String key) {
        byte[] sent = ByteArrayUtils.concat(AesUtils.aes_encrypt(plain, KEY, KEY), new byte[6]);
        return DataHandlerFactory.decoder(sent, key, "home", "pw", "access-key-16chr", "access-iv-16char", "code-1");
    }

    /**
     * One length byte, then the UTF-8 bytes, so "home" becomes 04 followed by its four bytes. The
     * byte cast wraps any length above 255.
     */
    private static byte[] lengthAnd(String value) {
        return ByteArrayUtils.concat(new byte[]{(byte) value.length()}, value.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void v12ModuleDataAndReply() {
        // Ten bytes: six MAC bytes, then pcb platform id 7 and model high, low and version 1, 2
        // and 3.
        BaseDataHandler handler = fromModule(new byte[]{(byte) 0xa0, (byte) 0xb1, 0x0c, (byte) 0xd3, (byte) 0xe4, 5, 7, 1, 2, 3}, KEY);
        PrdDevices devices = handler.readValues();
        assertEquals("1.2", devices.getVer());
        // Each MAC byte prints as two lowercase hex digits, so 0x0c stays "0c" and 5 becomes "05".
        assertEquals("a0b10cd3e405", devices.getMacAddr());
        assertEquals("7/1/2/3", devices.getPcbPlatformId() + "/" + devices.getPcbPlatformModelHigh() + "/"
                + devices.getPcbPlatformModelLow() + "/" + devices.getPcbPlatformModelVersion());

        byte[] expected = new byte[0];
        // The binary reply is these six fields in this order, each behind its length byte, then
        // the two bytes appended below. A different order or field value fails the byte
        // comparison.
        for (String field : new String[]{"access-key-16chr", "access-iv-16char", "home", "pw", "127.0.0.1:8001", "http://127.0.0.1:8080/"}) {
            expected = ByteArrayUtils.concat(expected, lengthAnd(field));
        }
        expected = ByteArrayUtils.concat(expected, new byte[]{1, 0x30});
        assertArrayEquals(expected, AesUtils.aes_decrypt(handler.prepareSend(), KEY, KEY));
    }

    @Test
    public void v13ModuleDataAndReply() {
        String module = "{\"deviceId\":\"dev-9\",\"pcbPlatformId\":7,\"pcbPlatformModelHigh\":1,"
                + "\"pcbPlatformModelLow\":2,\"pcbPlatformModelVersion\":3}";
        BaseDataHandler handler = fromModule(module.getBytes(StandardCharsets.UTF_8), KEY);
        PrdDevices devices = handler.readValues();
        assertEquals("dev-9", devices.getDeviceId());
        assertEquals("7/1/2/3", devices.getPcbPlatformId() + "/" + devices.getPcbPlatformModelHigh() + "/"
                + devices.getPcbPlatformModelLow() + "/" + devices.getPcbPlatformModelVersion());

        // The reply is encrypted under the search key, so it is decrypted with KEY before parsing.
        // MapSortField sorts the keys, so the string comparison below does not depend on the order
        // the handler wrote them.
        JSONObject reply = JSONObject.parseObject(new String(AesUtils.aes_decrypt(handler.prepareSend(), KEY, KEY), StandardCharsets.UTF_8));
        assertEquals("{\"accessIv\":\"access-iv-16char\",\"accessKey\":\"access-key-16chr\",\"code\":\"code-1\","
                + "\"controlIp\":\"127.0.0.1\",\"controlProtocol\":\"TCP\",\"controlServer\":\"127.0.0.1:8001\","
                + "\"infoServer\":\"http://127.0.0.1:8080/\",\"password\":\"pw\",\"ssid\":\"home\",\"upcmd\":64}",
                JSONObject.toJSONString(reply, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        // with no protocol set, a control address off port 8001 is taken as TLS
        InfoCloudConstants.CONTROL_PROTOCOL = null;
        // The same handler is asked again after the constants change, so the reply picks up the
        // control address and protocol when prepareSend runs, not when decoder ran.
        InfoCloudConstants.CONROL_URL = "127.0.0.1:8002";
        reply = JSONObject.parseObject(new String(AesUtils.aes_decrypt(handler.prepareSend(), KEY, KEY), StandardCharsets.UTF_8));
        assertEquals("TCP_TLS", reply.getString("controlProtocol"));
    }

    @Test
    public void ciphertextEndingInZeroIsKeptWhole() {
        // this message's ciphertext under KEY ends in 0x00, ahead of the zero padding
        BaseDataHandler handler = fromModule("{\"deviceId\":\"dev-159\"}".getBytes(StandardCharsets.UTF_8), KEY);
        // Passes only if removing the zero padding stops at the ciphertext's own final zero byte.
        // AES ciphertext comes in whole 16-byte blocks, so one byte fewer could not decrypt back
        // to this id.
        assertEquals("dev-159", handler.readValues().getDeviceId());
    }

    @Test
    public void v13ReplyIsLoggedWithoutTheSecrets() {
        // The adapter is removed in finally so later tests do not log through it. Logger writes
        // under the tag PRETTY_LOGGER by default, which is where ShadowLog is searched below.
        Logger.addLogAdapter(new AndroidLogAdapter());
        try {
            // "{}" is valid JSON, so even an empty module message yields a handler whose reply
            // gets logged.
            fromModule("{}".getBytes(StandardCharsets.UTF_8), KEY).prepareSend();
        } finally {
            Logger.clearLogAdapters();
        }
        String logged = ShadowLog.getLogsForTag("PRETTY_LOGGER").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(logged, logged.contains("\"ssid\":\"home\""));
        assertFalse(logged, logged.contains("access-key-16chr") || logged.contains("access-iv-16char") || logged.contains("\"pw\""));
    }

    @Test
    public void dataThatDoesNotDecryptGivesNoHandler() {
        // Data encrypted under KEY but decrypted with a different key gives null, and null data
        // gives null too.
        assertNull(fromModule(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, "other-key*******"));
        assertNull(DataHandlerFactory.decoder(null, KEY, "home", "pw", "k", "i", "c"));
    }
}
