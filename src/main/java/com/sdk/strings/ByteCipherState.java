package com.sdk.strings;

/** State of a byte decoder: the position being read. */
public class ByteCipherState {
    public int index;
}
