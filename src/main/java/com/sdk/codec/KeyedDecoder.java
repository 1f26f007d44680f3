package com.sdk.codec;

/** State of a keyed decoder: the position being read and its offset. Preparing the key is hidden. */
public class KeyedDecoder {
    public int position;
    public int offset;

    public static char[] prepare(long key, char[] source, int seed) {
        throw new IllegalStateException("hidden key schedule");
    }
}
