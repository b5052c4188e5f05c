/*
 * Concatenates two byte arrays, each preceded by a one-byte length, e.g. {a0,a1} and {b0,b1,b2}
 * give {2,a0,a1,3,b0,b1,b2}; lengths above 127 become negative bytes, and lengths above 255 keep
 * only their low eight bits.
 */
package com.lanrivex.common.helpers;

@SuppressWarnings("unused")
public final class ArrayHelper {

    /**
     * Disabled private constructor.
     */
    private ArrayHelper() {
    }

    public static byte[] join(byte[] array1, byte[] array2) {
        byte[] joinedArray = new byte[array1.length + array2.length + 2];

        byte[] len1 = {(byte) array1.length};
        byte[] len2 = {(byte) array2.length};

        System.arraycopy(array1, 0, joinedArray, 1, array1.length);
        System.arraycopy(array2, 0, joinedArray, 1 + (array1.length + 1), array2.length);
        System.arraycopy(len1, 0, joinedArray, 0, 1);
        System.arraycopy(len2, 0, joinedArray, array1.length + 1, 1);

        return joinedArray;
    }
}
