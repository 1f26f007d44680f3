package com.sdk.transaction;

/** How a card transaction ended. */
public enum TransactionStatus {
    COMPLETED,
    ABORTED,
    DECLINED,
    SELECTAGAIN,
    TRYNEXT
}
