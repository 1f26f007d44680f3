/*
 * Defines how a reader connection is started, with defaults for both methods. startConnection
 * passes its arguments to the static defaultStartConnection, which returns null, so an
 * implementation that does not override it gets null back. onCardReaderDiscovered does nothing
 * unless overridden.
 */
package com.sdk.connection;

import com.s.encoding2.EncodedString;
import com.stripe.reader.config.ReaderParameters;

import kotlin.coroutines.Continuation;

public interface ReaderConnection {
    default Object startConnection(ReaderParameters readerParameters, EncodedString encodedString, Continuation<? super Object> continuation) {
        return defaultStartConnection(this, readerParameters, encodedString, continuation);
    }

    default void onCardReaderDiscovered() {
    }

    static Object defaultStartConnection(ReaderConnection connection, ReaderParameters readerParameters, EncodedString encodedString, Continuation<? super Object> continuation) {
        return null;
    }
}
