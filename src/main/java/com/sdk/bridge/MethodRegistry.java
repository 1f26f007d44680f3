package com.sdk.bridge;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class MethodRegistry extends com.s.runtime.ReflectionCache {
}
