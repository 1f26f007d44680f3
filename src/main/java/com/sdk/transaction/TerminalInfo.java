package com.sdk.transaction;

/** The terminal's own information, which the processor keeps under its terminal tag. */
public final class TerminalInfo {
    private static final byte[] VALUE = new byte[0];

    public static byte[] getValue() {
        return VALUE;
    }
}
