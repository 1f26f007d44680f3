package com.s.runtime;

import java.util.Map;
import java.util.HashMap;

/**
 * The obfuscated pieces' class resolver: one member cache under the names its callers use, and
 * the lookup of classes by hidden (int, char, int) ids. The ids stay hidden here, so every lookup
 * fails with the id it was asked for.
 */
public class ReflectionCache {
    public static final Map<Integer, Object> cache = new HashMap<>();
    public static final Map<Integer, Object> methodCache = cache;
    public static final Map<Integer, Object> members = cache;
    public static final Map<Integer, Object> connected = cache;

    public static Object loadClass(int id, char key, int length) {
        throw new IllegalStateException("hidden class id " + id + "/" + (int) key + "/" + length);
    }

    public static Object resolveClass(int id, char key, int length) {
        return loadClass(id, key, length);
    }

    public static Object resolve(int id, char key, int length) {
        return loadClass(id, key, length);
    }

    public static Object load(int id, char key, int length) {
        return loadClass(id, key, length);
    }

    public static Object decodeClass(int id, char key, int length) {
        return loadClass(id, key, length);
    }
}
