package com.sdk.codec;

/** State of a decoder of long values: its seed and the position being read. */
public class LongDecoderState {
    public int seed;
    public int index;
}
