package com.app.ola;

/** Hears of each change that ContextHolder is told of. */
public interface StateListener {
    void onStateChanged();
}
