package com.s.cipher;

/** State of a shifting decoder: the position, the character code read there and the shift. */
public class ShiftState {
    public int index;
    public int code;
    public int shift;
}
