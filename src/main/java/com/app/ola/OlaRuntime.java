/*
 * Wraps static calls on a: readText decodes the bytes from a3 as UTF-8, writeBytes maps the int
 * status from a4 to OlaError, and the other calls pass values through unchanged.
 */
package com.app.ola;

import ca.dalrerix.agnos.impl.ola.a;
import ca.dalrerix.agnos.sdk.ola.types.OlaError;

import kotlin.text.Charsets;

public final class OlaRuntime {
    
    public static final OlaRuntime INSTANCE = new OlaRuntime();
    
    private static final long id = 0L;
    
    private OlaRuntime() {
    }
    
    public final void store(final Object obj, final String str) {
        a.a5(obj, str);
    }
    
    public final String readText() {
        byte[] bytes = a.a3();
        return new String(bytes, Charsets.UTF_8);
    }
    
    public final OlaError writeBytes(final byte[] data) {
        return OlaError.Companion.FromInt(a.a4(data));
    }
    
    public final String describe() {
        return a.a2();
    }
    
    public final String getName() {
        return a.a1();
    }
    
    public final long getId() {
        // id is the constant 0, so every call returns 0.
        return id;
    }
}
