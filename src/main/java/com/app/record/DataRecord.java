/*
 * Named record holding a read-only list of items and a byte array. It is its own RecordProvider,
 * and open hands back this same object. Accessors also move the static counters cursor and state,
 * which every instance shares.
 */
package com.app.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataRecord implements RecordProvider {
    
    private byte[] data;
    
    private String name;
    
    private List items;
    
    /**
     * One shared read-only empty list used when no items are given, so such records need no list
     * of their own.
     */
    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList());
    
    public DataRecord(String name, byte[] data) {
        this(name, EMPTY_LIST, data);
    }
    
    public DataRecord(String name, List data, byte[] blob) {
        this.name = name;
        // unmodifiableList wraps data without copying it, so changes made through the caller's
        // list still show in getItems, and a null list throws NullPointerException.
        this.items = Collections.unmodifiableList(data);
        this.data = blob;
    }
    
    public byte[] getData() {
        byte[] bytes = this.data;
        int i = state + 119;
        cursor = i % 128;
        int i2 = i % 2;
        if (i2 != 0) {
            throw null;
        }
        return bytes;
    }
    
    public DataRecord open() throws SessionException {
        int i = state + 61;
        cursor = i % 128;
        int i3 = state + 41;
        cursor = i3 % 128;
        if (i3 % 2 == 0) {
            return this;
        }
        throw null;
    }
    
    public String getName() {
        String str = this.name;
        int i = state + 47;
        cursor = i % 128;
        if (i % 2 == 0) {
            return str;
        }
        throw null;
    }
    
    public List getItems() {
        List list = this.items;
        int i = cursor + 3;
        int i1 = i % 128;
        state = i1;
        int i4 = (i1 ^ 7) + ((i1 & 7) << 1);
        cursor = i4 % 128;
        return list;
    }

    // Counters driving the opaque predicates in the accessors.
    private static int cursor = 0;
    private static int state = 1;

    static {
        int i = cursor + 21;
        state = i % 128;
        if (i % 2 == 0) {
            int i2 = 58 / 0;
        }
    }
}
