package com.s.b;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class Build extends com.s.runtime.ReflectionCache {
}
