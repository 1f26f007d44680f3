package com.s.l;

/** State of a character decoder: its key and the position being read. */
public class CharState {
    public int key;
    public int index;
}
