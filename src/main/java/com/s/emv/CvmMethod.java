package com.s.emv;

/** How the cardholder was verified in a transaction. */
public enum CvmMethod {
    ABORTED
}
