/*
 * Declares native entry points for the connection layer and two static helpers that pass bytes
 * through an object cast to com.app.ola.Connect.
 */
package ca.dalrerix.agnos.impl;

import android.content.Context;

import com.app.ola.Connect;

public final class ConnectBridge {
    public static final native int a1(Object device, Context ctx);

    public static final native byte[] a2();

    public static final native byte[] a3();

    public static final native byte[] a4();

    public static final native int a6(int mode);

    public static final native void a7(boolean enable);

    public static final native void a5();

    /**
     * The object must be a Connect or the cast throws ClassCastException; transceive hands back
     * the reply from exchange, while sendBytes returns nothing.
     */
    public static final byte[] transceive(final Object connect, final byte[] input) {
        return ((Connect)connect).exchange(input);
    }

    public static final void sendBytes(final Object connect, final byte[] input) {
        ((Connect)connect).send(input);
    }
}
