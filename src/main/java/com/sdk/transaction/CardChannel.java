package com.sdk.transaction;

/** The link to the card: sends a command APDU and gives the card's response. */
public interface CardChannel {
    byte[] transceive(byte[] command) throws Exception;

    boolean isCardPresent();
}
