package com.s.l;

/** State of a character decoder: its key or seed, the position being read, its character, shift and rotation. */
public class CharState {
    public int key;
    public int seed;
    public int index;
    public char current;
    public int shift;
    public int rotation;
}
