package com.s.l;

/** Cursor of a table decoder: the length to read and the position reached, as index or position by caller. */
public class CharCursor {
    public int length;
    public int index;
    public int position;
}
