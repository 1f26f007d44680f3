/*
 * Adapts a provider holding a single key to KeyProvider: getPrivateKey and getPublicKey each
 * return what getKey returns. The static keySeed and keyState counters are updated around each
 * call and reduced modulo 128. They do not change which key is returned.
 */
package com.sdk.keys;

import java.security.Key;

public abstract class SingleKeyProvider extends KeyProvider {
    private static int keySeed = 1;
    private static int keyState = 0;

    /**
     * Called once per getPrivateKey or getPublicKey call, so it may be called many times for the
     * same key.
     */
    public abstract Key getKey();

    @Override
    protected Key getPrivateKey() {
        int state = keyState;
        int masked = state & 0x37;
        int mixed = masked - ~-(-(state ^ 0x37 | masked)) - 1;
        keySeed = mixed % 128;
        Key key = getKey();
        int seed = keySeed;
        int low = seed & 9;
        int next = ((seed | 9) & ~low) - ~(low << 1) - 1;
        keyState = next % 128;
        return key;
    }

    @Override
    public Key getPublicKey() {
        int step = keySeed + 53;
        keyState = step % 128;
        Key key = getKey();
        int next = keyState + 81;
        keySeed = next % 128;
        if (next % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return key;
    }
}
