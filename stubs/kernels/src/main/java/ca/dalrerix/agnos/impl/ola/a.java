/*
 * Stand-in for the card kernel's runtime binding (used by com.app.ola.OlaRuntime): its methods are native, in the
 * vendor's kernel library, which is not here, so calling them fails with UnsatisfiedLinkError.
 */
package ca.dalrerix.agnos.impl.ola;

public final class a {
    public static final native String a1();

    public static final native String a2();

    public static final native byte[] a3();

    public static final native int a4(byte[] data);

    public static final native void a5(Object target, String text);
}
