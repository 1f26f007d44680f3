/*
 * Declares three native entry points, two of them taking a Holders.SingleObjectHolder, plus
 * resolveInt. resolveInt finds a static two-int method named x on a class returned by
 * Build.resolveClass. It keeps that method in the shared Build.connected map under a fixed key and
 * calls it.
 */
package ca.dalrerix.agnos.impl.ola;

import android.graphics.Color;
import android.view.ViewConfiguration;

import ca.dalrerix.agnos.sdk.ola.utils.Holders;

import com.s.b.Build;

import java.lang.reflect.Method;

public final class OlaCore {
    public static final native int a1(int tag, byte[] data);

    public static final native int a2(int tag, Holders.SingleObjectHolder<byte[]> out);

    public static final native int a3(Holders.SingleObjectHolder<Integer> out);

    // Looks up the reflected method once, caches it and invokes it.
    public static int resolveInt(int first, int second) {
        try {
            try {
                Object[] args = new Object[2];
                args[1] = second;
                args[0] = first;
                // Build.connected is shared with the other classes' resolve methods, so each
                // caller uses its own key.
                Object method = Build.connected.get(-331825826);
                if (method == null) {
                    // The three arguments to resolveClass are worked out from ViewConfiguration
                    // and Color values at run time.
                    method = ((Class) Build.resolveClass(13214 - (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                            (char) Color.blue(0), 27 - Color.argb(0, 0, 0, 0))).getMethod("x", int.class, int.class);
                    Build.connected.put(-331825826, method);
                }
                // invoke(null, ...) works only because the method is static; the boxed Integer is
                // unboxed for the return.
                return (Integer) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                // Reflection wraps what the called method throws, so one level of cause is
                // unwrapped and the original error reaches the caller.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            // Checked and unchecked throwables alike leave through rethrow, so resolveInt needs no
            // throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * T is erased, so the cast does nothing at run time and the throwable keeps its own type. The
     * RuntimeException return type only lets callers write "throw rethrow(...)" so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
