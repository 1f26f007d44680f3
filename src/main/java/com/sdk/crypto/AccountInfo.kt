package com.sdk.crypto

/** The account that a crypto provider works for: the algorithm of its digests. */
interface AccountInfo {
    fun algorithm(): String
}
