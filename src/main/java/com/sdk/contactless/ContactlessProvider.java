/*
 * Merges the card communication provider, its connection object and CardChannel into one
 * interface. getInterfaceType is fixed to CONTACTLESS, so implementations need not report it.
 */
package com.sdk.contactless;

import com.mastercard.terminalsdk.listeners.CardCommunicationProvider;
import com.sdk.transaction.CardChannel;

public interface ContactlessProvider extends CardCommunicationProvider, CardCommunicationProvider.ConnectionObject, CardChannel {
    @Override
    default CardCommunicationProvider.InterfaceType getInterfaceType() {
        return CardCommunicationProvider.InterfaceType.CONTACTLESS;
    }
}
