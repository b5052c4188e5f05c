package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast;

import static org.junit.Assert.assertEquals;

import com.cn.ralrivia.commonutils.CrcUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password frames for the broadcast config: mark, last index, index, length, chars, two-digit crc8. */
@RunWith(RobolectricTestRunner.class)
public class UdpBroadcastInfoTest {

    /**
     * Beyond matching the expected strings, each frame's last two hex digits must be the crc8 of
     * the bytes before them.
     */
    private static void assertFrames(String pwd, String... expected) {
        List<String> frames = new UdpBroadcastInfo(pwd).getLengthArray();
        assertEquals(Arrays.asList(expected), frames);
        for (String frame : frames) {
            int crc = CrcUtils.crc8(HexUtils.hexStringToBytes(frame.substring(0, frame.length() - 2))) & 0xFF;
            assertEquals(crc, Integer.parseInt(frame.substring(frame.length() - 2), 16));
        }
    }

    @Test
    public void passwordSplitsIntoFramesOfFourWithTheirCrc() {
        // Ten characters split into frames of 4, 4 and 2. "1 2 0 4 61626364 41" is mark 1, last
        // index 2, index 0, length 4, the chars, then crc 0x41.
        assertFrames("abcdefghij", "12046162636441", "12146566676814", "1222696a3c");
        // a crc below 0x10 keeps its leading zero: every frame is whole bytes
        assertFrames("password", "11047061737354", "1114776f726408");
    }
}
