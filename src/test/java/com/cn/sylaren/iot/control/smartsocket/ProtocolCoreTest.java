/*
 * Exercises the socket protocol in the order the client uses it. WhrSocketGenerator builds a
 * message, EncoderFactory encodes it with the device key and prefixes a length, and on the way
 * back WhrEncryptUtils.wrapperDecrypt and DecoderFactory.decode recover the header. The body stays
 * encrypted under the device key after decoding, so each round trip checks it by decrypting with
 * KEY and IV. Two more paths are covered: rule-driven state parsing of a device frame, in this
 * layer and in its older copy, and the Netty decoder that must tell a wrapped frame from a
 * one-byte heartbeat. The wrapper key and IV are static fields, so the setup assigns them before
 * every test.
 */
package com.cn.sylaren.iot.control.smartsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.decoder.DecoderFactory;
import com.cn.sylaren.iot.control.smartsocket.encoder.EncoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrHexDataAnalysis;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrSocketGenerator;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.control.smartsocket.netty.handler.WhrAesDecryptDecoder;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The protocol core as the plug-in's client uses it: generate, encode, wrap, unwrap, decode. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCoreTest {

    /**
     * Device key and IV, 16 characters each, kept separate from the wrapper key set in the setup.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Before
    public void wrapperKey() {
        // the wrapper key and iv that the plug-in's connect sets
        SocketConstantsUtils.key = "CHANGE_ME_KEY_16";
        SocketConstantsUtils.iv = "CHANGE_ME_IV_16B";
    }

    /** Sends as the client does: encode with its 2-byte length, which the receiver strips before unwrapping. */
    private static WhrSocketMessage roundTrip(WhrSocketMessage message, EnumDataVersion version) {
        // A message headed from the mobile side is encoded in the control role, and any other in
        // the device role.
        byte[] send = EncoderFactory.encode(message.getHeader().getDirection() == EnumDeviceName.MOBILE
                ? EnumDeviceName.CONTROL : EnumDeviceName.DEVICE, message, KEY, IV, true, version);
        // The first two bytes are a big-endian count of what follows. For example, 0x01 0x20 reads
        // as 288, and send.length must then be 290.
        int length = ((send[0] & 0xFF) << 8) | (send[1] & 0xFF);
        assertEquals(send.length - 2, length);
        // Only the bytes after the length go to wrapperDecrypt, and decoding always takes the
        // mobile side as the receiver.
        byte[] unwrapped = WhrEncryptUtils.wrapperDecrypt(ByteArrayUtils.subBytes(send, 2, length));
        return DecoderFactory.decode(EnumDeviceName.MOBILE, unwrapped);
    }

    @Test
    public void v3FrameWithDeviceKeyRoundTrips() {
        byte[] body = HexUtils.hexStringToBytes("1a03");
        WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_COMMAND,
                EnumDataVersion.MOBILEV3, body, null, null, "user-1", "dev-9", "a0b1c2d3e4f5", null);

        WhrSocketMessage decoded = roundTrip(message, EnumDataVersion.MOBILEV3);

        assertEquals("user-1", decoded.getHeader().getUid());
        assertEquals("dev-9", decoded.getHeader().getDeviceId());
        assertEquals("a0b1c2d3e4f5", decoded.getHeader().getMacAddress());
        assertEquals(EnumFrameType.COMMON_COMMAND, decoded.getHeader().getFrameType());
        // The decoder leaves the body as the encoder encrypted it, so decrypting with the device
        // key must give back the two body bytes.
        assertArrayEquals(body, AesUtils.aes_decrypt(decoded.getContent(), KEY, IV));
    }

    @Test
    public void stateIsDecodedByTheDescriptionRules() {
        // "type;mac;" then four state bytes, the middle two being ';' 'Q'; one group a name, none reserved
        JSONObject receive = JSONObject.parseObject("{\"reg\":\"(?:[01]{8} ){15}([01]{8}) ([01]{8}) ([01]{8}) ([01]{8})\","
                + "\"regName\":\"[power,nop1,nop2,mode]\"}");
        // combinMacCommand lays out the type byte, ';', the twelve MAC characters and ';' (15
        // bytes), then the four state bytes. The regex skips those 15 binary groups and captures
        // the last four: power 1, nop1 ';', nop2 'Q', mode 2.
        byte[] frame = WhrEncryptUtils.combinMacCommand(EnumDataVersion.DEVICEV1.getValue(), "a0b1c2d3e4f5", new byte[]{1, ';', 'Q', 2});
        JSONObject state = WhrHexDataAnalysis.analysisAfterDecryptedState(receive, frame);
        // The ';' 'Q' inside the state bytes does not make this an unbind, because the frame does
        // not end with them.
        assertEquals("MACHINE_STATE", state.getString("state"));
        assertEquals(1, state.getJSONObject("command").getIntValue("power"));
        assertEquals(2, state.getJSONObject("command").getIntValue("mode"));

        // the older layer's copy reads the same frame the same way
        JSONObject older = com.cn.ralrivia.whrsocket.WhrHexDataAnalysis.analysisAfterDecryptedState(
                "{\"receive\":" + receive + "}", frame);
        assertEquals("MACHINE_STATE", older.getString("state"));
        assertEquals(2, older.getJSONObject("command").getIntValue("mode"));

        // an unbind frame ends with ';' 'Q'
        byte[] unbind = WhrEncryptUtils.combinMacCommand(EnumDataVersion.DEVICEV1.getValue(), "a0b1c2d3e4f5", "a0b1c2d3e4f5;Q".getBytes());
        assertEquals("UNBIND", WhrHexDataAnalysis.analysisAfterDecryptedState(receive, unbind).getString("state"));
    }

    @Test
    public void v1FrameRoundTrips() {
        // A V1 frame is built with only the MAC, no user or device id, so only the MAC is checked
        // after decoding.
        byte[] body = HexUtils.hexStringToBytes("0102030405");
        WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_COMMAND,
                EnumDataVersion.MOBILEV1, body, null, null, null, null, "a0b1c2d3e4f5", null);

        WhrSocketMessage decoded = roundTrip(message, EnumDataVersion.MOBILEV1);

        assertEquals("a0b1c2d3e4f5", decoded.getHeader().getMacAddress());
        assertArrayEquals(body, AesUtils.aes_decrypt(decoded.getContent(), KEY, IV));
    }

    @Test
    public void v2FrameRoundTrips() {
        byte[] body = HexUtils.hexStringToBytes("0a0b0c");
        // a V2 frame names its target (MAC or 32-character device id) in the device field
        WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_COMMAND,
                EnumDataVersion.MOBILEV2, body, null, null, "user-1", "a0b1c2d3e4f5", null, null);

        WhrSocketMessage decoded = roundTrip(message, EnumDataVersion.MOBILEV2);

        // The decoded header carries the device-side V2 type rather than the mobile V2 type the
        // message was built with. The id passed in the device field comes back as the MAC.
        assertEquals(EnumDataVersion.DEVICEV2.getValue(), decoded.getHeader().getType());
        assertEquals("user-1", decoded.getHeader().getUid());
        assertEquals("a0b1c2d3e4f5", decoded.getHeader().getMacAddress());
        assertArrayEquals(body, AesUtils.aes_decrypt(decoded.getContent(), KEY, IV));
    }

    @Test
    public void wrappedFrameStartingLikeHeartbeatIsStillDecoded() {
        // the first wrapped block holds the header's identities: look for a user whose frames start with 'H'
        byte[] frame = null;
        // The wrapped frame's first byte depends on the user id, so ids are tried, up to 100000 of
        // them, until the frame starts with the heartbeat byte.
        for (int i = 0; i < 100000 && (frame == null || frame[0] != EnumDataVersion.HEARBEAT.getValue()); i++) {
            WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_STATE,
                    EnumDataVersion.DEVICEV3, new byte[]{1, 2}, null, null, "user-" + i, null, "a0b1c2d3e4f5", null);
            // Sets the top bit of the DEVICEV3 type byte. Encoding here passes no device key and
            // false for the flag the round trips pass as true.
            message.getHeader().setType((byte) (EnumDataVersion.DEVICEV3.getValue() | 0x80));
            frame = EncoderFactory.encode(EnumDeviceName.MOBILE, message, null, null, false);
        }
        // EmbeddedChannel runs the decoder with no network. readInbound gives the decoded message,
        // or null when the decoder emitted nothing.
        EmbeddedChannel channel = new EmbeddedChannel(new WhrAesDecryptDecoder());
        channel.writeInbound(Unpooled.wrappedBuffer(frame));
        WhrSocketMessage decoded = channel.readInbound();
        // Getting the MAC back shows the frame was decoded as a message rather than dropped for
        // its heartbeat-like first byte.
        assertEquals("a0b1c2d3e4f5", decoded.getHeader().getMacAddress());

        // a raw heartbeat reply is dropped
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[]{EnumDataVersion.HEARBEAT.getValue()}));
        // A lone heartbeat byte produces no message at all.
        assertNull(channel.readInbound());
    }
}
