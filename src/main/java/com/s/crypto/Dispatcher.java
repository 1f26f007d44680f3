package com.s.crypto;

/**
 * Calls a member by its hidden id. The ids stay hidden here, so every call fails with the id it
 * was given.
 */
public final class Dispatcher {
    public static Object dispatch(Object[] args, int id, int key, int hash) {
        throw new IllegalStateException("hidden member id " + id + "/" + key);
    }
}
