package com.s.model;

/** The kernel's current configuration. */
public class Configuration {
}
