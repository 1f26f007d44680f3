package com.mastercard.terminalsdk.listeners;

/** Stand-in for the Mastercard terminal SDK's card link, with the members that the app uses. */
public interface CardCommunicationProvider {
    InterfaceType getInterfaceType();

    interface ConnectionObject {
    }

    enum InterfaceType {
        CONTACTLESS
    }
}
