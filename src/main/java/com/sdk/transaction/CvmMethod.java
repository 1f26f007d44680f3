package com.sdk.transaction;

/** How the cardholder is verified, with its EMV CVM code. */
public enum CvmMethod {
    CVM_NOT_REQUIRED((byte) 0x1F),
    SIGNATURE((byte) 0x1E),
    ONLINE_PIN((byte) 0x02),
    CVM_DECLINED((byte) 0x00);

    private final byte code;

    CvmMethod(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
