package com.s.model;

import java.util.Locale;

/** Formats a hex key the way the configuration map holds it: upper case. */
public final class KeyFormatter {
    public static String format(String key) {
        return key.toUpperCase(Locale.ROOT);
    }
}
