package com.s.l;

/** State of a block decoder: the block being read and its two halves. The key schedule is hidden. */
public class CipherState {
    public int index;
    public int blockIndex;
    public int position;
    public int left;
    public int right;

    public static void swapKeys(int[] keys) {
        throw new IllegalStateException("hidden key schedule");
    }

    public static void schedule(int[] keys) {
        throw new IllegalStateException("hidden key schedule");
    }

    public static int mix(int half) {
        throw new IllegalStateException("hidden key schedule");
    }

    public static void permuteKeys(int[] keys) {
        throw new IllegalStateException("hidden key schedule");
    }

    public static int roundFunction(int half) {
        throw new IllegalStateException("hidden key schedule");
    }
}
