package com.sdk.strings;

/** State of a character decoder: the position being read and the current key character. */
public class CharCipherState {
    public int index;
    public char current;
}
