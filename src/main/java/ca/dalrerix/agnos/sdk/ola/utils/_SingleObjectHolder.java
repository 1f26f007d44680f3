/*
 * Holds one value of type T that subclasses read through get and replace through setValue. The
 * constructor stores the first value as given, null included. The protected accessors keep reads
 * and writes inside subclasses and this package. A static resolveChar helper finds a one-int
 * method named u through Build.resolveClass. It caches the method in the shared Build.connected
 * map and returns its Character result as a char.
 */
package ca.dalrerix.agnos.sdk.ola.utils;

import android.view.View;
import android.view.ViewConfiguration;

import com.s.b.Build;

import java.lang.reflect.Method;

public class _SingleObjectHolder<T> {
    /**
     * Not final, so the held value can be swapped any number of times after construction.
     */
    private T value;

    protected final void setValue(T value) {
        this.value = value;
    }

    protected T get() {
        return value;
    }

    public _SingleObjectHolder(T value) {
        this.value = value;
    }

    // Looks up the reflected method once, caches it and invokes it.
    public static char resolveChar(int index) {
        try {
            try {
                // The index is boxed into a one-element array, matching the single int parameter
                // of u.
                Object[] args = {index};
                Object method = Build.connected.get(1537573807);
                if (method == null) {
                    // The first and third arguments are derived from the window touch slop shifted
                    // right by 8 bits; the second from MeasureSpec.getSize(0).
                    method = ((Class) Build.resolveClass((ViewConfiguration.getWindowTouchSlop() >> 8) + 818,
                            (char) View.MeasureSpec.getSize(0), 15 - (ViewConfiguration.getWindowTouchSlop() >> 8)))
                            .getMethod("u", int.class);
                    Build.connected.put(1537573807, method);
                }
                // A null result would make unboxing throw NullPointerException, which passes
                // through both catch blocks unchanged.
                return (Character) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * E is erased, so the throwable leaves with its own type, checked or not, and resolveChar
     * needs no throws clause.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
