package com.sdk.codec;

/** A keyed decoder read by index: see KeyedDecoder. */
public class XorCursor extends KeyedDecoder {
    public int index;
}
