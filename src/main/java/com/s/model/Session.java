package com.s.model;

/** The kernel's current session. */
public class Session {
}
