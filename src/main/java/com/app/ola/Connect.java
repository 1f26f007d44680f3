package com.app.ola;

/** The card link that the kernel talks through: ConnectBridge hands it the kernel's bytes. */
public interface Connect {
    byte[] exchange(byte[] input);

    void send(byte[] input);
}
