package com.s.cipher;

/** State of a stream decoder: the position being read and the last key character. */
public class CipherState {
    public int index;
    public char value;
}
