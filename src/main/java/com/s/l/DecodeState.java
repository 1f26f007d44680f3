/*
 * Mutable decoding state: a seed char, position, current char and index.
 */
package com.s.l;

public class DecodeState {
    public char seed;
    public int pos;
    public char ch;
    public int index;
}
