package com.cn.ralrivia.whrsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON messages the older socket layer sends: one command, and the pair of unbind messages. */
@RunWith(RobolectricTestRunner.class)
public class WhrSocketMessageFactoryTest {

    /**
     * Both are 16 characters, which gives a 16-byte AES key and a 16-byte IV.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    /**
     * The message carries its encrypted payload as a JSON array of byte values.
     */
    private static byte[] content(Object message) {
        JSONArray content = ((JSONObject) message).getJSONArray("content");
        byte[] bytes = new byte[content.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = content.getByteValue(i);
        }
        return bytes;
    }

    private static JSONObject header(Object message) {
        return ((JSONObject) message).getJSONObject("header");
    }

    @Test
    public void commandMessageCarriesHeaderAndEncryptedState() {
        JSONObject message = WhrSocketMessageFactory.generateWhrSocketMessage((byte) 0x21, "user-1",
                new byte[]{1, 2, 3}, KEY, IV, "dev-9");
        assertEquals(0x21, header(message).getIntValue("type"));
        assertEquals("user-1", header(message).getString("uId"));
        // 6 is the length of "user-1" and 5 is the length of "dev-9".
        assertEquals(6, header(message).getIntValue("uidLength"));
        assertEquals("dev-9", header(message).getString("deviceCode"));
        assertEquals(5, header(message).getIntValue("deviceCodeLength"));
        assertArrayEquals(new byte[]{1, 2, 3}, AesUtils.aes_decrypt(content(message), KEY, IV));
    }

    @Test
    public void unbindGivesUserAndDeviceMessagesUnderTheAuthorizationKey() {
        // key: the first 16 characters of the authorization without dashes, iv: the last 16
        Object[] messages = (Object[]) WhrSocketMessageFactory.generateUnbindMessages("a0b1c2d3e4f5", "user-1",
                KEY.substring(0, 8) + "-" + KEY.substring(8) + "-" + IV);
        assertEquals(2, messages.length);
        assertEquals(0x34, header(messages[0]).getIntValue("type"));
        // The first message, type 0x34, goes to the user and carries an empty device code.
        assertEquals("", header(messages[0]).getString("deviceCode"));
        assertEquals(0x30, header(messages[1]).getIntValue("type"));
        assertEquals("a0b1c2d3e4f5", header(messages[1]).getString("deviceCode"));
        // traceId grows, so the device message always comes after the user message.
        assertTrue(header(messages[1]).getLongValue("traceId") > header(messages[0]).getLongValue("traceId"));
        for (Object message : messages) {
            // Both messages carry the same payload: the MAC, then ";Q".
            assertEquals("a0b1c2d3e4f5;Q", new String(AesUtils.aes_decrypt(content(message), KEY, IV), StandardCharsets.UTF_8));
        }
        // An authorization too short to yield a key and an IV gives null instead of messages.
        assertNull(WhrSocketMessageFactory.generateUnbindMessages("a0b1c2d3e4f5", "user-1", "too-short"));
    }
}
