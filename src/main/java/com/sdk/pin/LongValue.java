/*
 * Wraps one long with value equality: equals and hashCode compare and hash only that long, and
 * toString puts it between two strings produced by decodeString. decodeString turns each input
 * char into a long through a static method loaded by reflection and cached in
 * ReflectionCache.cache, masks it, then narrows each long back to a char. The getters and
 * overrides also update static int counters; flowSeed is never assigned, so their parity checks
 * always fall on the same side and the plain result is returned.
 */
package com.sdk.pin;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.sdk.internal.ReflectionCache;
import com.s.l.CharState;

import java.lang.reflect.Method;

public final class LongValue {
    /**
     * Set once in the constructor and never changed.
     */
    private final long value;
    // Obfuscation counters used as opaque predicates; they do not change the results.
    private static int decodeFlow = 0;
    /**
     * Starts at 1 and stays odd: each decode adds an odd step to an odd seed and then adds 49, so
     * every parity test on it below goes the same way.
     */
    private static int decodeSeed = 1;
    private static int flowCounter = 1;
    /**
     * Never assigned anywhere in the class, so it stays 0 for every call.
     */
    private static int flowSeed;
    /**
     * Never reassigned; it only feeds the per-char masks in decodeString.
     */
    private static long decodeKey = -4419373079358807697L;

    public LongValue(long paymentId) {
        this.value = paymentId;
    }

    public final long getValue() {
        int flow = flowSeed;
        // With flowSeed at 0, next is 57, which is odd, so the throw below is not reached and the
        // value is returned.
        int next = flow + 57;
        flowCounter = next % 128;
        int parity = next % 2;
        long l = this.value;
        if (parity == 0) {
            throw null;
        }
        flow += 31;
        flowCounter = flow % 128;
        return l;
    }

    /**
     * Decodes str into out[0] in two passes over a shared CharState: the first maps each char to a
     * masked long, the second narrows each long to a char. Any failure, including a null str, is
     * rethrown unchecked after unwrapping one cause level.
     */
    private static void decodeString(String str, int seed, Object[] out) {
        try {
            int flow = decodeSeed + 87;
            decodeFlow = flow % 128;
            // decodeSeed is odd, so flow is even (for example 1 + 87 = 88) and the call goes on.
            if (flow % 2 != 0) {
                ((Object) null).hashCode();
                throw null;
            }
            // A null str leaves chars null, so chars.length throws and the catch at the end
            // rethrows it.
            char[] chars = (str != null) ? str.toCharArray() : null;
            CharState state = new CharState();
            state.seed = seed;
            int length = chars.length;
            long[] values = new long[length];
            state.index = 0;
            Throwable error = null;
            while (state.index < chars.length) {
                // step is odd seed + 27, so it is always even (1 + 27 = 28 on the first call) and
                // the else branch runs each time.
                int step = decodeSeed + 27;
                decodeFlow = step % 128;
                int index = state.index;
                char c = chars[state.index];
                long value;
                if (step % 2 != 0) {
                    try {
                        // Each reflective method is looked up once under its integer key and
                        // reused from the cache on later calls and later chars.
                        Object method = ReflectionCache.cache.get(200054332);
                        if (method == null) {
                            float scrollFriction = ViewConfiguration.getScrollFriction();
                            method = ((Class) ReflectionCache.loadClass((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)
                                    + 24103, (char) (48936 - (ViewConfiguration.getScrollDefaultDelay() >> 16)),
                                    android.os.Process.getGidForName("") + 35))
                                    .getMethod("", int.class, Object.class, Object.class);
                            ReflectionCache.cache.put(200054332, method);
                        }
                        value = (Long) ((Method) method).invoke(null, new Object[]{(int) c, state, state});
                    } catch (Throwable b) {
                        error = b;
                        break;
                    }
                    values[index] = value + decodeKey / 1489834474994282125L;
                    try {
                        Object method = ReflectionCache.cache.get(-3681338);
                        if (method == null) {
                            int i1 = TextUtils.getOffsetAfter("", 0) + 35577;
                            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                            method = ((Class) ReflectionCache.loadClass(i1,
                                    (char) (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                                    18 - (ViewConfiguration.getJumpTapTimeout() >> 16)))
                                    .getMethod("", Object.class, Object.class);
                            ReflectionCache.cache.put(-3681338, method);
                        }
                        ((Method) method).invoke(null, new Object[]{state, state});
                    } catch (Throwable b) {
                        error = b;
                        break;
                    }
                } else {
                    try {
                        Object method = ReflectionCache.cache.get(200054332);
                        if (method == null) {
                            int i1 = 24104 - KeyEvent.getDeadChar(0, 0);
                            char c1 = (char) (48936 - (ViewConfiguration.getTapTimeout() >> 16));
                            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                            method = ((Class) ReflectionCache.loadClass(i1, c1,
                                    35 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)))
                                    .getMethod("", int.class, Object.class, Object.class);
                            ReflectionCache.cache.put(200054332, method);
                        }
                        // Passes the char code and the shared state, and expects a Long back.
                        value = (Long) ((Method) method).invoke(null, new Object[]{(int) c, state, state});
                    } catch (Throwable b) {
                        error = b;
                        break;
                    }
                    // The mask is constant because decodeKey never changes.
                    values[index] = value ^ (decodeKey ^ 0x14acf48fc02a2e8dL);
                    try {
                        Object method = ReflectionCache.cache.get(-3681338);
                        if (method == null) {
                            int i1 = 35577 - TextUtils.getOffsetAfter("", 0);
                            char c1 = (char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
                            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                            method = ((Class) ReflectionCache.loadClass(i1, c1,
                                    (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 18))
                                    .getMethod("", Object.class, Object.class);
                            ReflectionCache.cache.put(-3681338, method);
                        }
                        ((Method) method).invoke(null, new Object[]{state, state});
                    } catch (Throwable b) {
                        error = b;
                        break;
                    }
                }
            }
            // Both passes must succeed before out[0] is written; any recorded error skips straight
            // to the throw below.
            if (error == null) {
                char[] arrayOfChar1 = new char[length];
                state.index = 0;
                while (state.index < chars.length) {
                    // Keeps the low 16 bits of each long, so a value of 0x10041 becomes 'A'.
                    arrayOfChar1[state.index] = (char) (int) values[state.index];
                    try {
                        Object method = ReflectionCache.cache.get(-3681338);
                        if (method == null) {
                            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                            method = ((Class) ReflectionCache.loadClass(35577
                                    - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                                    (char) (ViewConfiguration.getTouchSlop() >> 8),
                                    18 - KeyEvent.keyCodeFromString(""))).getMethod("", Object.class, Object.class);
                            ReflectionCache.cache.put(-3681338, method);
                        }
                        ((Method) method).invoke(null, new Object[]{state, state});
                    } catch (Throwable b) {
                        error = b;
                        break;
                    }
                }
                if (error == null) {
                    String str1 = new String(arrayOfChar1);
                    // Moves decodeSeed to a new odd value, for example decodeFlow 28 + 49 gives
                    // 77.
                    int next = decodeFlow + 49;
                    decodeSeed = next % 128;
                    out[0] = str1;
                    return;
                }
            }
            // Reflective calls wrap the thrown exception, so the cause, when there is one, is
            // thrown instead of the wrapper.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public boolean equals(Object paramObject) {
        int flow = flowSeed;
        // With flowSeed at 0, flow becomes 45, which is odd, so any object that is not a
        // LongValue, null included, compares unequal.
        int next = flow + 91;
        flowCounter = next % 128;
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof LongValue)) {
            flow += 45;
            flowCounter = flow % 128;
            return flow % 2 == 0;
        }
        LongValue other = (LongValue) paramObject;
        return this.value == other.value;
    }

    @Override
    public int hashCode() {
        // flowSeed is 0, so flow is 19 and odd, and Long.hashCode of the value is returned; a
        // value of 5 hashes to 5.
        int flow = flowSeed + 19;
        flowCounter = flow % 128;
        int parity = flow % 2;
        long l = this.value;
        if (parity == 0) {
            Long.hashCode(l);
            ((Object) null).hashCode();
            throw null;
        }
        return Long.hashCode(l);
    }

    @Override
    public String toString() {
        long l = this.value;
        // 61 is only the starting capacity; the builder grows as needed.
        StringBuilder stringBuilder = new StringBuilder(61);
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        // The sign of the elapsed CPU time adds -1, 0 or 1 to the seed.
        int seed = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 46768;
        Object[] arrayOfObject = new Object[1];
        decodeString("", seed, arrayOfObject);
        // Interning makes equal decoded text share one String instance.
        stringBuilder.append(((String) arrayOfObject[0]).intern()).append(l);
        // Shifting the jump-tap timeout right by 16 adds 0 to the seed unless the timeout is 65536
        // or more.
        int seed1 = (ViewConfiguration.getJumpTapTimeout() >> 16) + 6367;
        Object[] arrayOfObject1 = new Object[1];
        decodeString("", seed1, arrayOfObject1);
        String str1 = stringBuilder.append(((String) arrayOfObject1[0]).intern()).toString();
        int flow = flowSeed + 59;
        flowCounter = flow % 128;
        return str1;
    }

    /**
     * The unchecked cast lets a checked Throwable escape a method that declares none, and the
     * RuntimeException return type lets callers write throw rethrow(e) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
