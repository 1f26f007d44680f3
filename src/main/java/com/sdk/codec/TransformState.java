package com.sdk.codec;

/** State of a character transform: the position being read. */
public class TransformState {
    public int index;
}
