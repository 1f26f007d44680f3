/*
 * Holds an integer code and a name, set directly or read from an Enum through two reflectively
 * found no-argument methods whose Method objects are cached in ClassResolver.methodCache. The
 * accessors also update the static counters seed and state, which every instance shares.
 * Reflection failures are unwrapped to their cause and rethrown unchecked.
 */
package com.app.entry;

import android.graphics.drawable.Drawable;
import android.text.AndroidCharacter;
import android.view.View;
import android.view.ViewConfiguration;

import com.app.reflect.ClassResolver;

import java.lang.reflect.Method;

public class CodedEntry {
    
    // Counters driving the opaque predicates in the accessors.
    private static int seed = 1;
    private static int state;

    private int code;
    
    private String name;
    
    public CodedEntry(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public CodedEntry(Enum source) {
        try {
            try {
                // Code and name come from accessors of the enum, resolved reflectively and cached.
                Object getter = ClassResolver.methodCache.get(-1981135186);
                if (getter == null) {
                    getter = ((Class) ClassResolver.resolve(View.getDefaultSize(0, 0),
                            (char) (ViewConfiguration.getPressedStateDuration() >> 16),
                            AndroidCharacter.getMirror('0') - 27)).getMethod("Connect", null);
                    ClassResolver.methodCache.put(-1981135186, getter);
                }
                // Unboxing means an accessor that returns null fails here with a
                // NullPointerException.
                this.code = (Integer) ((Method) getter).invoke(source, null);
                getter = ClassResolver.methodCache.get(-601275048);
                if (getter == null) {
                    getter = ((Class) ClassResolver.resolve(Drawable.resolveOpacity(0, 0),
                            (char) View.combineMeasuredStates(0, 0),
                            (ViewConfiguration.getFadingEdgeLength() >> 16) + 21)).getMethod("Dashboard", null);
                    ClassResolver.methodCache.put(-601275048, getter);
                }
                this.name = (String) ((Method) getter).invoke(source, null);
            } catch (Throwable error) {
                // InvocationTargetException wraps what the accessor threw; rethrowing its cause
                // shows the caller that exception, and a throwable with no cause passes through as
                // is.
                Throwable cause = error.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns code unchanged. (i ^ 93) + ((i & 93) << 1) equals i + 93, so with seed 1 state
     * becomes 94. seed starts odd and setName keeps it odd, so i + 95 is even and the branch is
     * skipped.
     */
    public int getCode() {
        int i = seed;
        int i2 = (i ^ 93) + ((i & 93) << 1);
        state = i2 % 128;
        int i4 = this.code;
        int i5 = i + 95;
        state = i5 % 128;
        if (i5 % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return i4;
    }
    
    /**
     * The first steps give state = (seed + 73) % 128, and then seed becomes (state + 61) % 128, so
     * seed 1 gives state 74 and seed 7. An odd seed makes i5 odd, so the name is always kept.
     */
    public void setName(String str) {
        int i = (seed | 73) << 1;
        int i2 = seed;
        int i3 = i - (i2 ^ 73);
        state = i3 % 128;
        this.name = str;
        int i5 = state + 61;
        seed = i5 % 128;
        if (i5 % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }
    
    /**
     * i2 is seed + 39 and i4 is seed + 3, which is even for the odd seed, so the stored name is
     * returned.
     */
    public String getName() {
        int i = seed;
        int i2 = (i ^ 39) + ((i & 39) << 1);
        state = i2 % 128;
        String str = this.name;
        int i4 = ((i | 3) << 1) - (i ^ 3);
        state = i4 % 128;
        if (i4 % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return str;
    }
    
    /**
     * The intermediates depend only on i, and code already holds i when the final comparison runs.
     */
    public void setCode(int i) {
        int i2 = ~(0x6a32d1a0 & i | 0x6a32d1a0 ^ i);
        int i3 = -1510139294 - ~-(-((0x808d2e54 | i2) * 992));
        int i4 = ~i;
        int i5 = 0x95cd2e5f & i4 | i4 ^ 0x95cd2e5f;
        int i6 = -(-((i2 & 0x808d2e54 | 0x808d2e54 ^ i2 | ~(i5 & 0xc0bf7ed4 | i5 ^ 0xc0bf7ed4)) * -496));
        int i7 = ~i;
        int i8 = ~(0x6103db6d & i7 | i7 ^ 0x6103db6d);
        int i9 = (i8 & 0xc082012 | 0xc082012 ^ i8) * -1188;
        int i10 = (0xd75b032e ^ i9) + ((i9 & 0xd75b032e) << 1);
        int i11 = 0xc082012 | ~(0x9efc2492 ^ i | 0x9efc2492 & i);
        int i12 = ~(i4 & 0x2d092377 | i4 ^ 0x2d092377);
        int i13 = -(-((i12 & i11 | i11 ^ i12) * 594));
        int i14 = ~(0x9efc2492 ^ i7 | 0x9efc2492 & i7);
        this.code = i;
        if (((i3 | i6) << 1) - (i6 ^ i3) - ~((0xc0bf7ed4 ^ i | 0xc0bf7ed4 & i) * 496) - 1 <= (i10 & i13) + (i13 | i10)
                + (~(i7 & 0x2d092377 | i7 ^ 0x2d092377) | (i14 & 0x4002d808 | i14 ^ 0x4002d808)) * 594) {
            throw null;
        }
    }
    
    public CodedEntry() {
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged; callers write throw
        // sneakyThrow(x) so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
