/*
 * Wraps an enum-derived ErrorInfo in a checked exception, and turns any Exception into an
 * ErrorInfo whose details hold the message and the stack trace. Each constructor builds its
 * message through describe, which reflectively calls a cached no-argument method on the code.
 * fromException goes through dispatch and buildErrorInfo to fromEnum with a null code.
 * getErrorInfo, buildErrorInfo and fromEnum all update the shared static counters connectState and
 * billingState modulo 128. Reflection failures are rethrown unchanged through sneakyThrow.
 */
package com.app.common;

import com.app.errors.ErrorInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ErrorInfoException extends Exception {

    /**
     * Set by every constructor; getErrorInfo hands out this same instance, so fromEnum's
     * setDetails call changes the exception's own stored info.
     */
    public ErrorInfo errorInfo;
    /**
     * Shared counters, each reassigned as a sum taken modulo 128.
     */
    private static int connectState = 1;
    private static int billingState = 0;

    /**
     * (a & b) + (a | b) equals a + b, so next is connectState + 91; with connectState 1, next is
     * 92 and billingState becomes 92.
     */
    public ErrorInfo getErrorInfo() {
        int next = (connectState & 91) + (connectState | 91);
        billingState = next % 128;
        ErrorInfo info = errorInfo;
        if (next % 2 != 0) {
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return info;
    }

    /**
     * dispatch ignores its three int arguments, so the current time passed here has no effect on
     * the result.
     */
    public static ErrorInfo fromException(Exception exc) {
        return (ErrorInfo) ErrorInfoException.dispatch(new Object[]{exc}, 1517928609, -1517928609, (int) System.currentTimeMillis());
    }

    private static Object buildErrorInfo(Object[] objArr) {
        Exception exc = (Exception) objArr[0];
        int start = billingState;
        // ((a | b) << 1) - (a ^ b) equals a + b, so next is billingState + 89.
        int next = ((start | 89) << 1) - (start ^ 89);
        connectState = next % 128;
        // A null code makes fromEnum fall back to its default constant unless exc is an
        // ErrorInfoException.
        ErrorInfo fromEnum = ErrorInfoException.fromEnum(exc, null);
        int after = connectState;
        // (a ^ 1) + ((a & 1) << 1) equals a + 1.
        int end = (after ^ 1) + ((after & 1) << 1);
        billingState = end % 128;
        if (end % 2 != 0) {
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return fromEnum;
    }

    /**
     * exc must not be null, because its message and stack trace are read.
     */
    public static ErrorInfo fromEnum(Exception exc, Enum code) {
        try {
            int next = connectState + 19;
            billingState = next % 128;
            if (next % 2 != 0) {
                int trap = 71 / 0;
            }
            ErrorInfo obj;
            if (code != null) {
                obj = new ErrorInfo(code);
                // Time-based arithmetic that has no effect on the result
                int inverted = ~(int) System.currentTimeMillis();
                int mixed = 0x3b336d49 & inverted | inverted ^ 0x3b336d49;
                int masked = ~(mixed & 0x241c89bb | mixed ^ 0x241c89bb);
                int left = -(-((masked & 0x20100909 | 0x20100909 ^ masked) * -828));
                int time = (int) System.currentTimeMillis();
                int invertedTime = ~time;
                int product = -(-((~(invertedTime & 0x6ccae1c8 | 0x6ccae1c8 ^ invertedTime) | 0x341430) * -241));
                int sum = ((0x241285a5 | product) << 1) - (product ^ 0x241285a5);
                int right = (sum ^ 0xec3e81f2) + ((0xec3e81f2 & sum) << 1);
                int invertedAgain = ~time;
                int combined = invertedAgain & 0x6ccae1c8 | 0x6ccae1c8 ^ invertedAgain;
                int factor = (~(combined & 0x40f43570 | combined ^ 0x40f43570) | 0x40c02140) * 241;
                if ((0xa5f2e7f4 ^ left) + ((left & 0xa5f2e7f4) << 1) + (inverted & 0x3f3fedfb | 0x3f3fedfb ^ inverted) * -828
                        - -1832535280 <= (right & factor) + (factor | right)) {
                    int unused = 5 % 5;
                }
            } else {
                // With no code, the ErrorInfo uses the public static field named Dashboard on the
                // resolved class; get(null) only works for a static field.
                obj = new ErrorInfo((Enum) ((Class) ClassResolver.resolve(0, (char) 0, 21)).getField("Dashboard").get(null));
            }
            // An ErrorInfoException keeps its own ErrorInfo, so any code passed in is ignored for
            // it; the counter updates around it add 67 and 115.
            if (exc instanceof ErrorInfoException) {
                int current = connectState;
                int before = (current & 67) + (current | 67);
                billingState = before % 128;
                obj = ((ErrorInfoException) exc).getErrorInfo();
                int after = connectState;
                int end = ((after | 115) << 1) - (after ^ 115);
                billingState = end % 128;
            }
            // The details become description, ": ", message, " : ", stack trace; description X
            // with message boom gives "X: boom : " plus the trace, and a null message appears as
            // "null".
            StringWriter stringWriter = new StringWriter();
            exc.printStackTrace(new PrintWriter(stringWriter));
            obj.setDetails(obj.getDescription() + ": " + exc.getMessage() + " : " + stringWriter.toString());
            return obj;
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, checked or not.
            throw sneakyThrow(t);
        }
    }

    /**
     * Only objArr is used; its first element must be an Exception.
     */
    public static Object dispatch(Object[] objArr, int i, int i2, int i3) {
        return ErrorInfoException.buildErrorInfo(objArr);
    }

    /**
     * The message is exactly the text returned by describe(code).
     */
    public ErrorInfoException(Enum code) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        super(describe(code));
        try {
            this.errorInfo = new ErrorInfo(code);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ErrorInfoException(Enum code, String str) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Joins the described code and str with " : ".
        super(describe(code) + " : " + str);
        try {
            this.errorInfo = new ErrorInfo(code);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ErrorInfoException(Enum code, Throwable th) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // th must not be null, since its message is read before the cause is set.
        super(describe(code) + " : " + th.getMessage());
        try {
            this.errorInfo = new ErrorInfo(code);
            initCause(th);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Looks up the enum's description method once and caches it
    private static String describe(Enum code) {
        try {
            // The reflected Method is cached under a fixed key, so only the first call resolves
            // the class.
            Object method = ClassResolver.cache.get(-601275048);
            if (method == null) {
                method = ((Class) ClassResolver.resolve(0, (char) 0, 21)).getMethod("Dashboard");
                ClassResolver.cache.put(-601275048, method);
            }
            // The looked-up method takes no arguments and must return a String for the cast to
            // succeed.
            return (String) ((Method) method).invoke(code);
        } catch (Throwable e) {
            // When the invoked method throws, Method.invoke wraps the exception; any caught
            // throwable that has a cause is replaced by that cause.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as an unchecked type at each call site, so checked exceptions leave without
     * being declared; the RuntimeException return type lets callers write throw sneakyThrow(t),
     * although the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
