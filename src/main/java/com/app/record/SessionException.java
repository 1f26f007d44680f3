package com.app.record;

/** A record provider could not open its record. */
public class SessionException extends Exception {
}
