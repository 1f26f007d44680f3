package com.sdk.keys;

import java.security.Key;

/** Gives the keys of a key pair: the private one to its subclasses, the public one to all. */
public abstract class KeyProvider {
    protected abstract Key getPrivateKey();

    public abstract Key getPublicKey();
}
