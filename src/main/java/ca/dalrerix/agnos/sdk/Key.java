/*
 * Maps each pinpad key to a fixed int code that getValue returns.
 */
package ca.dalrerix.agnos.sdk;

/**
 * Digits 0 to 9 keep their own value, so PINPAD_KEY_7 gives 7. F1 to F4, enter, clear and the
 * arrows continue the run up to 0x13, while cancel, unknown and no-key sit apart at 0xCC, 0xFE and
 * 0xFF.
 */
public enum Key {
    PINPAD_KEY_0(0x00),
    PINPAD_KEY_1(0x01),
    PINPAD_KEY_2(0x02),
    PINPAD_KEY_3(0x03),
    PINPAD_KEY_4(0x04),
    PINPAD_KEY_5(0x05),
    PINPAD_KEY_6(0x06),
    PINPAD_KEY_7(0x07),
    PINPAD_KEY_8(0x08),
    PINPAD_KEY_9(0x09),
    PINPAD_KEY_F1(0x0A),
    PINPAD_KEY_F2(0x0B),
    PINPAD_KEY_F3(0x0C),
    PINPAD_KEY_F4(0x0D),
    PINPAD_ENTER(0x0E),
    PINPAD_CLEAR(0x0F),
    PINPAD_KEY_UP(0x10),
    PINPAD_KEY_RIGHT(0x11),
    PINPAD_KEY_DOWN(0x12),
    PINPAD_KEY_LEFT(0x13),
    PINPAD_CANCEL(0xCC),
    PINPAD_UNKNOWN_KEY(0xFE),
    PINPAD_NO_KEY(0xFF);

    private final int code;

    Key(final int code) {
        this.code = code;
    }

    public final int getValue() {
        return code;
    }
}
