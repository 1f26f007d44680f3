package com.s.codec;

/** State of a pair decoder: the pair being read and each character's row and column in the grid. */
public class GridState {
    public int index;
    public char firstChar;
    public char secondChar;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
}
