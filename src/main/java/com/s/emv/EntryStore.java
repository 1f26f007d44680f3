/*
 * Keeps one process-wide map from string keys to byte arrays, created on the first getInstance
 * call and handed out by getEntries. Callers receive the map itself, not a copy, so every put or
 * remove made through it is seen by all later callers of getInstance.
 */
package com.s.emv;

import java.util.HashMap;

public class EntryStore {
    private static EntryStore instance;
    private HashMap<String, byte[]> entries = new HashMap<>();
    private static int flowC;
    private static int flowD;

    static {
        flowD = 1;
        flowD = 115 % 128;
        if (115 % 2 == 0) {
            throw null;
        }
    }

    private EntryStore() {
    }

    public static EntryStore getInstance() {
        int i2 = flowD + 51;
        flowC = i2 % 128;
        if (instance == null) {
            instance = new EntryStore();
        }
        EntryStore store = instance;
        int i4 = flowC + 15;
        flowD = i4 % 128;
        return store;
    }

    public HashMap<String, byte[]> getEntries() {
        int i2 = flowC;
        int i3 = i2 + 101;
        flowD = i3 % 128;
        HashMap<String, byte[]> hashMap = this.entries;
        int i5 = i2 + 65;
        flowD = i5 % 128;
        if (i5 % 2 == 0) {
            throw null;
        }
        return hashMap;
    }
}
