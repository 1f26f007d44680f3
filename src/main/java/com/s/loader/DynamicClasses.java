package com.s.loader;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class DynamicClasses extends com.s.runtime.ReflectionCache {
}
