package com.s.crypto

import java.security.Key

/** Base of the payload ciphers: the key that a subclass gives, and the modes that it refuses. */
abstract class CipherBase {
    abstract fun cipherKey(): Key

    open fun isModeUnsupported(mode: Int): Boolean = false

    abstract fun encrypt(bs: ByteArray): ByteArray

    abstract fun decrypt(bs: ByteArray): ByteArray
}
