package com.sdk.config

/** One implementation of a configuration entry. */
class ImplementationEntry
