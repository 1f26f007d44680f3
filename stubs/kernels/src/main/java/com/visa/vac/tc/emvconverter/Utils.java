package com.visa.vac.tc.emvconverter;

/** Stand-in for the Visa VAC thin client's byte helpers, with the members that the app calls. */
public final class Utils {
    private Utils() {
    }

    /** Copies length bytes from src at srcOffset to dst at dstOffset. */
    public static void arrayCopy(byte[] src, short srcOffset, byte[] dst, short dstOffset, short length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
