/*
 * Extends CodedEntry with a payload array, a map of byte arrays, enabled and locked flags, a mode
 * Enum, a tag and a list of integer indices. Setters store references directly and getters return
 * the same objects, so callers share mutable state with the entry. Each accessor also moves the
 * static counters counter and modSeed, shared by all instances, so their values depend on the
 * order of calls across every entry.
 */
package com.app.entry;

import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.widget.ExpandableListView;

import com.app.reflect.ClassResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailedEntry extends CodedEntry {


    private HashMap<Object, byte[]> cache;
    
    private byte[] payload;
    
    private boolean enabled;
    
    private Enum mode;
    
    private List<Integer> indices;
    
    private String tag;
    
    private boolean locked;
    
    public DetailedEntry() throws IllegalAccessException, NoSuchFieldException {
        // indices is set only here, so getIndices never returns null for a constructed entry.
        this.indices = new ArrayList<>();
        float maxVolume = AudioTrack.getMaxVolume();
        // The default mode is read from a static field of a reflectively resolved enum class.
        this.mode = (Enum) ((Class) ClassResolver.resolve((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 75,
                (char) (20415 - ExpandableListView.getPackedPositionChild(0L)), Drawable.resolveOpacity(0, 0) + 16))
                .getField("SDKs").get(null);
    }
    
    /**
     * Stores the caller's array without copying, so later writes to it show through getPayload.
     */
    public void setPayload(byte[] payload) {
        int i = modSeed + 83;
        counter = i % 128;
        this.payload = payload;
        System.identityHashCode(this);
        System.identityHashCode(this);
    }
    
    public byte[] getPayload() {
        int i = counter;
        // (i & 77) + (i | 77) equals i + 77 and the later step adds 25, so from counter 0 modSeed
        // becomes 77 and counter 102.
        int i2 = (i & 77) + (i | 77);
        int i3 = i2 % 128;
        modSeed = i3;
        byte[] bytes = this.payload;
        int i5 = ((i3 | 25) << 1) - (i3 ^ 25);
        counter = i5 % 128;
        return bytes;
    }
    
    public void setLocked(boolean locked) {
        int i = counter;
        int i2 = (i ^ 115) + ((i & 115) << 1);
        modSeed = i2 % 128;
        int i3 = i2 % 2;
        this.locked = locked;
        if (i3 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }
    
    public void setEnabled(boolean enabled) {
        int i = modSeed + 99;
        counter = i % 128;
        this.enabled = enabled;
        int i3 = modSeed + 103;
        counter = i3 % 128;
        if (i3 % 2 != 0) {
            throw null;
        }
    }
    
    /**
     * A null str leaves tag unchanged; otherwise tag is the fixed prefix followed by str, so "X"
     * is stored as the prefix plus X.
     */
    public void setTag(String str) {
        int i = counter + 43;
        modSeed = i % 128;
        if (i % 2 == 0) {
            int i2 = 45 / 0;
            if (str == null) {
                return;
            }
        } else if (str == null) {
            return;
        }
        this.tag = "C1C7D5E20001" + str;
        int i3 = counter + 33;
        modSeed = i3 % 128;
    }
    
    /**
     * Stores the map reference itself; null is accepted and getCache returns it as is.
     */
    public void setCache(HashMap<Object, byte[]> cache) {
        int i = counter + 43;
        int i2 = i % 128;
        modSeed = i2;
        this.cache = cache;
        int i4 = (i2 & 61) + (i2 | 61);
        counter = i4 % 128;
    }
    
    public HashMap<Object, byte[]> getCache() {
        int i = counter;
        int i2 = (i ^ 59) + ((i & 59) << 1);
        int i3 = i2 % 128;
        modSeed = i3;
        HashMap<Object, byte[]> map = this.cache;
        int i5 = (i3 ^ 3) + ((i3 & 3) << 1);
        counter = i5 % 128;
        return map;
    }
    
    public Enum getMode() {
        int i = modSeed;
        int i2 = (i & 31) + (i | 31);
        counter = i2 % 128;
        Enum currentMode = this.mode;
        int i4 = ((counter | 27) << 1) - (counter ^ 27);
        modSeed = i4 % 128;
        return currentMode;
    }
    
    public boolean isEnabled() {
        int i = (modSeed + 15) % 128;
        counter = i;
        boolean value = this.enabled;
        int i3 = (i ^ 77) + ((i & 77) << 1);
        modSeed = i3 % 128;
        return value;
    }
    
    /**
     * Accepts null and any Enum type; nothing ties it to the enum class used for the default.
     */
    public void setMode(Enum mode) {
        int i = modSeed;
        int i2 = (i + 27) % 128;
        counter = i2;
        this.mode = mode;
        int i4 = (i & 51) + (i | 51);
        counter = i4 % 128;
    }
    
    /**
     * Returns the live list, so the caller's additions change this entry's indices.
     */
    public List<Integer> getIndices() {
        int i = counter;
        int i2 = ((i | 123) << 1) - (i ^ 123);
        modSeed = i2 % 128;
        int i3 = i2 % 2;
        List<Integer> list = this.indices;
        if (i3 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        int i4 = (i & 113) + (i | 113);
        modSeed = i4 % 128;
        if (i4 % 2 == 0) {
            throw null;
        }
        return list;
    }

    // Counters driving the opaque predicates in the accessors.
    private static int counter = 0;
    private static int modSeed = 1;
}
