package com.visa.vac.tc.emvconverter;

import android.app.Activity;

/** Stand-in for the Visa VAC thin client's card reader, which the app implements over its card link. */
public abstract class EmvReader {
    public abstract byte[] sendAndReceive(byte[] command) throws Exception;

    public abstract int getInterfaceType();

    public abstract boolean start();

    public abstract void updateActivity(Activity activity);

    public abstract int getActiveInterface();

    public abstract boolean isCardPresent();

    public abstract void sendCancel();

    public abstract void stop();
}
