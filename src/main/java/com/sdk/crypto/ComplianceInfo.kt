package com.sdk.crypto

/** The compliance flags that a crypto provider checks. */
interface ComplianceInfo {
    fun flags(): Int
}
