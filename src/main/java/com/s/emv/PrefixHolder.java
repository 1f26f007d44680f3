/*
 * Holds a fixed two-byte array built once in the static initializer. getPrefix returns that same
 * array object each time, so writing into the result changes it for every later caller.
 */
package com.s.emv;

public class PrefixHolder {
    private static final byte[] prefix;
    private static int flowA;
    private static int flowB;

    static {
        flowB = 1;
        prefix = new byte[]{2, 32};
        flowB = 9 % 128;
    }

    public static byte[] getPrefix() {
        int i2 = flowA;
        int i3 = i2 + 125;
        flowB = i3 % 128;
        byte[] bytes = prefix;
        int i5 = i2 + 93;
        flowB = i5 % 128;
        if (i5 % 2 == 0) {
            throw null;
        }
        return bytes;
    }
}
