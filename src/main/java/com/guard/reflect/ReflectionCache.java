package com.guard.reflect;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class ReflectionCache extends com.s.runtime.ReflectionCache {
}
