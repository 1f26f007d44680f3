package com.sdk.runtime;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class ClassResolver extends com.s.runtime.ReflectionCache {
}
