package com.visa.vac.tc.emvconverter;

import java.util.Locale;

/** Stand-in for the Visa VAC thin client's byte helpers, with the members that the app calls. */
public final class Utils {
    private Utils() {
    }

    /** Copies length bytes from src at srcOffset to dst at dstOffset. */
    public static void arrayCopy(byte[] src, short srcOffset, byte[] dst, short dstOffset, short length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /** A two-byte tag as four hex digits: 0x9F02 gives "9F02", 0x9C gives "009C". */
    public static String shortToString(short value) {
        return String.format(Locale.ROOT, "%04X", value & 0xFFFF);
    }

    /** Drops leading zero bytes of a hex string: "009C" gives "9C". */
    public static String trimLeadingZero(String hex) {
        while (hex.length() > 2 && hex.startsWith("00")) {
            hex = hex.substring(2);
        }
        return hex;
    }

    public static String getHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The tag, a one-byte length and the value. */
    public static byte[] toTlv(String tag, byte[] value) {
        byte[] tagBytes = fromHexString(tag);
        byte[] tlv = new byte[tagBytes.length + 1 + value.length];
        System.arraycopy(tagBytes, 0, tlv, 0, tagBytes.length);
        tlv[tagBytes.length] = (byte) value.length;
        System.arraycopy(value, 0, tlv, tagBytes.length + 1, value.length);
        return tlv;
    }
}
