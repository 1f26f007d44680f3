package com.s.l;

/** State of a character decoder: its key or seed, the position being read, its character and the shift. */
public class CharState {
    public int key;
    public int seed;
    public int index;
    public char current;
    public int shift;
}
