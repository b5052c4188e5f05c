/*
 * Checks that ArrayHelper.join writes each array as a one-byte length followed by its bytes.
 */
package com.lanrivex.common.helpers;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayHelperTest {

    @Test
    public void joinPrefixesEachArrayWithItsLength() {
        // Traced: prefix 3, then 1, 2, 3; prefix 2, then 4, 5. On the next line an empty first
        // array still gets its 0 prefix.
        assertArrayEquals(new byte[]{3, 1, 2, 3, 2, 4, 5}, ArrayHelper.join(new byte[]{1, 2, 3}, new byte[]{4, 5}));
        assertArrayEquals(new byte[]{0, 1, 9}, ArrayHelper.join(new byte[0], new byte[]{9}));
    }

    @Test
    public void joinKeepsAnArrayOf128BytesWhole() {
        byte[] expected = new byte[131];
        // 128 stored as a byte reads -128 but still takes one byte, so the total is 1 + 128 + 1 +
        // 1 = 131.
        expected[0] = (byte) 128;
        expected[129] = 1;
        expected[130] = 9;
        assertArrayEquals(expected, ArrayHelper.join(new byte[128], new byte[]{9}));
    }
}
