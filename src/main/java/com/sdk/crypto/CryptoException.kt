package com.sdk.crypto

/** A crypto provider's failure. */
class CryptoException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
