package com.s.codec;

/** State of a stream decoder: the position being read and the key character carried on. */
public class StreamState {
    public int position;
    public char carry;
}
