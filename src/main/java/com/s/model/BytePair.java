package com.s.model;

/** Two bytes held together, such as a card's two status bytes. */
public class BytePair {
    public byte first;
    public byte second;
}
