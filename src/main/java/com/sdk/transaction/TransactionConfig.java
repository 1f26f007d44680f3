package com.sdk.transaction;

import java.util.HashMap;

/** A transaction's data by tag (amount 9F02, type 9C, ...); the one made last is the current one. */
public final class TransactionConfig {
    private static TransactionConfig current;
    private final HashMap<String, byte[]> entries;

    public TransactionConfig(HashMap<String, byte[]> entries) {
        this.entries = entries;
        current = this;
    }

    public static TransactionConfig current() {
        return current;
    }

    public HashMap<String, byte[]> getEntries() {
        return entries;
    }
}
