/*
 * Supplies the name of the activity used for PIN entry.
 */
package com.sdk.pin;

public interface ActivityNameProvider {
    String getPinActivityName();
}
