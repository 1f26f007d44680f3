package com.s.encoding2

import com.s.l.CipherState
import com.s.loader.DynamicClasses
import java.lang.reflect.Method

sealed class EncodedString(
    private val bytes: ByteArray,
    private val flag: Boolean
) {

    fun isSealed(): Boolean =
        flag

    fun getPayload(): ByteArray =
        bytes

    override fun toString(): String {
        val raw = try {
            val table = decodeTable
            val type = Class.forName(decodeText(table[5].toShort(), table[34].toShort(), table[34]))
            type.getMethod(decodeText(table[34].toShort(), table[5].toShort(), table[5]), ByteArray::class.java)
                .invoke(null, bytes) as String?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        return StringBuilder(28).append(decrypt(intArrayOf(), 12).intern()).append(raw).toString()
    }

    companion object {
        // Encoded table that decodeText reads from
        private val decodeTable = byteArrayOf()

        // Key material, passed through a loaded routine before use
        private val keyTable = intArrayOf()

        private fun decodeText(
            first: Short,
            second: Short,
            seed: Byte
        ): String {
            var current = seed + 98
            var position = 49 - second * 45
            val length = 46 - first * 26
            val buffer = ByteArray(length)
            var index = 0

            while (true) {
                buffer[index] = current.toByte()
                if (index + 1 == length) {
                    return String(buffer, Charsets.ISO_8859_1)
                }
                current = current - decodeTable[position] - 2
                position++
                index++
            }
        }

        // Looks up (and caches) a method on a dynamically loaded class and invokes it statically
        private fun invokeCached(
            cacheKey: Int,
            classId: Int,
            classSeed: Char,
            classLength: Int,
            parameterTypes: Array<Class<*>>,
            vararg args: Any?
        ): Any? {
            try {
                var method = DynamicClasses.methodCache.get(cacheKey)
                if (method == null) {
                    method = (DynamicClasses.load(classId, classSeed, classLength) as Class<*>)
                        .getMethod("", *parameterTypes)
                    DynamicClasses.methodCache.put(cacheKey, method)
                }
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        private fun transformKey(value: Int): Int =
            invokeCached(
                -778833248, 723, '\u3391', 33,
                arrayOf<Class<*>>(Int::class.javaPrimitiveType!!),
                value
            ) as Int

        private fun decrypt(
            input: IntArray,
            count: Int
        ): String {

            val state = CipherState()
            val chars = CharArray(4)
            val output = CharArray(input.size * 2)

            // The key table is transformed twice; the second pass is copied into the working keys
            val transformed = IntArray(keyTable.size) { transformKey(keyTable[it]) }
            val keys = IntArray(transformed.size)
            val source = IntArray(keyTable.size) { transformKey(keyTable[it]) }
            System.arraycopy(source, 0, keys, 0, transformed.size)

            state.blockIndex = 0
            while (state.blockIndex < input.size) {
                chars[0] = (input[state.blockIndex] shr 16).toChar()
                chars[1] = input[state.blockIndex].toChar()
                chars[2] = (input[state.blockIndex + 1] shr 16).toChar()
                chars[3] = input[state.blockIndex + 1].toChar()

                state.left = (chars[0].code shl 16) + chars[1].code
                state.right = (chars[2].code shl 16) + chars[3].code

                CipherState.schedule(keys)

                for (i in 0..15) {
                    state.left = state.left xor keys[i]
                    val mixed = CipherState.mix(state.left)
                    val newRight = invokeCached(
                        756478215, 10938, '\u83f0', 32,
                        arrayOf<Class<*>>(Any::class.java, Int::class.javaPrimitiveType!!, Any::class.java, Any::class.java),
                        state, mixed, state, state
                    ) as Int
                    state.left = state.right
                    state.right = newRight
                }

                val swap = state.left
                state.left = state.right
                state.right = swap

                state.right = state.right xor keys[16]
                state.left = state.left xor keys[17]

                chars[0] = (state.left ushr 16).toChar()
                chars[1] = state.left.toChar()
                chars[2] = (state.right ushr 16).toChar()
                chars[3] = state.right.toChar()

                CipherState.schedule(keys)

                output[state.blockIndex * 2] = chars[0]
                output[state.blockIndex * 2 + 1] = chars[1]
                output[state.blockIndex * 2 + 2] = chars[2]
                output[state.blockIndex * 2 + 3] = chars[3]

                invokeCached(
                    -756737430, 3938, '\u0000', 59,
                    arrayOf<Class<*>>(Any::class.java, Any::class.java),
                    state, state
                )
            }

            return String(output, 0, count)
        }
    }
}
