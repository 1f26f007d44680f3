/*
 * Keeps an optional Android Context that the caller sets and clears, and forwards change
 * notifications to the StateListener fixed at construction.
 */
package com.app.ola;

import android.content.Context;

public final class ContextHolder {

    private Context context;

    private final StateListener listener;

    public final void clearContext() {
        this.context = null;
    }

    public final void notifyChanged(final boolean cached) {
        this.listener.onStateChanged();
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public ContextHolder(StateListener listener) {
        this.listener = listener;
    }
}
