/*
 * Checks GmtOneShot.packageData by decrypting its output with AesUtils under a key string derived
 * by hand, and by calling it twice with the same input.
 */
package com.lanrivex.libs.oneshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.cn.ralrivia.commonutils.AesUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OneShot packaging: AES under the padded, reversed key (also the iv), cached per data and key. */
@RunWith(RobolectricTestRunner.class)
public class GmtOneShotTest {

    private static final byte[] DATA = "home-ssid:pw".getBytes(StandardCharsets.UTF_8);

    @Test
    public void packagesUnderReversedPaddedKeyAndCaches() {
        GmtOneShot oneShot = new GmtOneShot();
        byte[] packaged = oneShot.packageData("abc", DATA);
        // "abc" padded with '0' to 16, then reversed
        assertArrayEquals(DATA, AesUtils.aes_decrypt(packaged, "0000000000000cba", "0000000000000cba"));
        // assertSame needs the very same array object, so a second call with equal key and data
        // must return the cached result rather than a fresh encryption.
        assertSame(packaged, oneShot.packageData("abc", DATA));
    }

    @Test
    public void keyLongerThan16IsCut() {
        // Only the first 16 characters, 0123456789abcdef, are kept and then reversed into the key
        // and iv used below. XYZ is dropped.
        byte[] packaged = new GmtOneShot().packageData("0123456789abcdefXYZ", DATA);
        assertArrayEquals(DATA, AesUtils.aes_decrypt(packaged, "fedcba9876543210", "fedcba9876543210"));
    }
}
