package com.sdk.codec;

/** State of a character decoder: the position being read and the last key character. */
public class CharDecoderState {
    public int index;
    public char value;
}
