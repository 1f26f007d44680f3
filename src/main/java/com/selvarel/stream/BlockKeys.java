package com.selvarel.stream;

/** The key schedule of DecryptingInputStream, which hides the app's resources: it stays hidden here. */
final class BlockKeys {
    static long[] expand(int first, int second) {
        throw new IllegalStateException("hidden key schedule");
    }

    static void advance(long[] key1, long[] key2, short counter) {
        throw new IllegalStateException("hidden key schedule");
    }
}
