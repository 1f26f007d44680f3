package com.s.reflection;

/** The class resolver under the name that its callers use: see com.s.runtime.ReflectionCache. */
public final class MemberCache extends com.s.runtime.ReflectionCache {
}
