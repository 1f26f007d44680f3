package com.s.model

/** One transaction of a test case. */
class TransactionEntry
