/*
 * Declares fifteen native entry points and one reflective helper. Nine of the natives take a
 * Holders.SingleObjectHolder, typed for byte arrays, Byte, Integer, char arrays,
 * OlaOutcomeParameter, OlaUiRequest or OlaErrorIndicator, to carry a value back beside the int
 * return. resolveChar finds a static two-int method named y through Build.resolveClass. It caches
 * that method in the shared Build.connected map and calls it, returning its Character result as a
 * char. Failures surface as the called method's own exception.
 */
package ca.dalrerix.agnos.impl.ola;

import android.view.ViewConfiguration;

import ca.dalrerix.agnos.sdk.ola.types.AID;
import ca.dalrerix.agnos.sdk.ola.types.BCD;
import ca.dalrerix.agnos.sdk.ola.types.OlaErrorIndicator;
import ca.dalrerix.agnos.sdk.ola.types.OlaOutcomeParameter;
import ca.dalrerix.agnos.sdk.ola.types.OlaUiRequest;
import ca.dalrerix.agnos.sdk.ola.utils.Holders;

import com.s.b.Build;

import java.lang.reflect.Method;

public final class OlaKernel {
    public static final native void a1();

    public static final native int a2(AID aid, boolean resume, byte enforce, byte[] data);

    public static final native int a3(byte[] address, BCD amount, BCD otherAmount, BCD currency, boolean statusFlag, boolean receipt, int authResult);

    public static final native void a4();

    public static final native int a5(Holders.SingleObjectHolder<Integer> out);

    public static final native int a6(int tag, int count, Holders.SingleObjectHolder<byte[]> out);

    public static final native int a7(int tag, Holders.SingleObjectHolder<Byte> out);

    public static final native int a8(Holders.SingleObjectHolder<char[]> out);

    public static final native int a9();

    public static final native int a10();

    public static final native void a11();

    public static final native int a12(Holders.SingleObjectHolder<OlaOutcomeParameter> out);

    public static final native int a13(Holders.SingleObjectHolder<OlaUiRequest> out);

    public static final native int a14(Holders.SingleObjectHolder<OlaUiRequest> out);

    public static final native int a15(Holders.SingleObjectHolder<OlaErrorIndicator> out);

    // Looks up the reflected method once, caches it and invokes it.
    public static char resolveChar(int first, int second) {
        try {
            try {
                Object[] args = new Object[2];
                // args[0] and args[1] line up with the two int parameters of y, so first is passed
                // first.
                args[1] = second;
                args[0] = first;
                Object method = Build.connected.get(-539299562);
                if (method == null) {
                    // The class id is worked out from the window touch slop shifted right by 8
                    // bits.
                    int id = (ViewConfiguration.getWindowTouchSlop() >> 8) + 25455;
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    // The nested ternary reduces the timeout to its sign, so only -1, 0 or 1 is
                    // added to 30060; a positive timeout, for example, gives the char 30061.
                    method = ((Class) Build.resolveClass(id,
                            (char) ((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 30060),
                            27 - (android.os.Process.myTid() >> 22))).getMethod("y", int.class, int.class);
                    Build.connected.put(-539299562, method);
                }
                // If y returned null, unboxing throws NullPointerException; it has no cause, so
                // the catch below throws it unchanged.
                return (Character) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    // Reflection wraps the called method's exception, and throwing the cause hands
                    // callers that exception rather than the wrapper.
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * T is erased, so the cast is unchecked and the throwable escapes as it is; the
     * RuntimeException return type lets resolveChar write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
