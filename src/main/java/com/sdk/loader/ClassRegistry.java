package com.sdk.loader;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class ClassRegistry extends com.s.runtime.ReflectionCache {
}
