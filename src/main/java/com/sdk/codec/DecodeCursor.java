package com.sdk.codec;

/** Cursor of a table decoder: the table position, the count read, and the current and previous characters. */
public class DecodeCursor {
    public int index;
    public int counter;
    public char current;
    public char previous;
}
