/*
 * Reports whether the current process is a tap to pay process. It reads the static field "Build"
 * from a reflectively resolved class and passes that object to a reflectively resolved method that
 * yields a string. The result is true when that string ends with text produced by decodeString.
 * Every reflective Method is stored in ReflectionCache under a fixed int key, so each is resolved
 * on first use and reused after that. The companion's tick and phase counters change modulo 128 as
 * calls run, and none of them feed into the returned value.
 */
package com.stripe.stripeterminal.taptopay

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.s.l.CharCursor
import com.guard.reflect.ReflectionCache
import java.lang.reflect.Method

class TapToPay {
    companion object {
        /**
         * Source for decodeName, set once by initNameBytes.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var tickB = 0
        private var tickA = 1
        private var phase = 0
        private var phaseBase = 1
        private var charTable: CharArray? = charArrayOf()
        /**
         * Passed through a reflective method to derive the key that decodeString subtracts from
         * each table char.
         */
        private var keySeed = 407534849
        /**
         * Nothing in this class reassigns bytesMode or charsMode. Because bytesMode is true,
         * decodeString always takes its byte branch.
         */
        private var charsMode = true
        private var bytesMode = true

        /**
         * Runs once when the companion is first loaded, so nameBytes is set before any decoding.
         */
        init {
            initNameBytes()
        }

        @JvmStatic
        fun isInTapToPayProcess(): Boolean {
            val step = phaseBase + 51
            phase = step % 128
            // get(null) reads the field statically, so the resolved class must declare "Build" as
            // a static field.
            val buildInfo = (ReflectionCache.resolveClass(
                24236 - View.resolveSizeAndState(0, 0, 0),
                (8981 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                22 - Color.argb(0, 0, 0, 0)
            ) as Class<*>).getField("Build").get(null)
            val signature = try {
                var method = ReflectionCache.cache[-1216311372]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(
                        TextUtils.lastIndexOf("", '0', 0) + 24237,
                        (8982 - (Process.myTid() shr 22)).toChar(),
                        22 - (Process.myPid() shr 22)
                    ) as Class<*>).getMethod("")
                    ReflectionCache.cache[-1216311372] = method
                }
                (method as Method).invoke(buildInfo) as String?
            } catch (th: Throwable) {
                // Rethrowing the cause unwraps the InvocationTargetException that Method.invoke
                // wraps around failures. Callers see the underlying exception, or the original
                // throwable when it has no cause.
                throw th.cause ?: th
            }
            if (signature != null) {
                // Any double-tap timeout below 65536 ms shifts to 0, which gives a keyOffset of
                // 127.
                val keyOffset = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 127
                val vars = arrayOfNulls<Any>(1)
                decodeString(null, "", null, keyOffset, vars)
                // The decoded text is written into vars[0] because decodeString returns nothing.
                return signature.endsWith((vars[0] as String).intern())
            }
            // Reached only when the invoked method returned null.
            val falseStep = phaseBase + 95
            phase = falseStep % 128
            return false
        }

        /** Decodes an obfuscated string from one of the given sources into result[0]. */
        private fun decodeString(
            charSource: String?,
            byteSource: String?,
            intSource: IntArray?,
            keyOffset: Int,
            result: Array<Any?>
        ) {
            val strAsBytes = byteSource?.toByteArray(Charsets.ISO_8859_1)
            val chars: CharArray?
            if (charSource != null) {
                val step = tickA + 19
                tickB = step % 128
                chars = charSource.toCharArray()
            } else {
                chars = null
            }
            // Holds the loop position and length. In the byte and char branches the position
            // advances only through the reflective call, and in the int branch by direct
            // increment.
            val state = CharCursor()
            var table = charTable
            // Each table char is mapped through a reflective Int-to-Char method. Only the local
            // copy is replaced and charTable stays unchanged, so this mapping runs on every call.
            if (table != null) {
                val length = table.size
                val decodedTable = CharArray(length)
                for (i in 0 until length) {
                    val step = tickB + 75
                    tickA = step % 128
                    val c = table[i]
                    val charValue = try {
                        var method = ReflectionCache.cache[1672863920]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                KeyEvent.normalizeMetaState(0) + 30442,
                                (6451 - ImageFormat.getBitsPerPixel(0)).toChar(),
                                28 - ExpandableListView.getPackedPositionGroup(0L)
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            ReflectionCache.cache[1672863920] = method
                        }
                        (method as Method).invoke(null, c.code) as Char
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                    decodedTable[i] = charValue
                }
                table = decodedTable
            }
            val seed = keySeed
            val key = try {
                var method = ReflectionCache.cache[1351185769]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(
                        36590 - ExpandableListView.getPackedPositionGroup(0L),
                        ((ViewConfiguration.getScrollBarSize() shr 8) + 47440).toChar(),
                        KeyEvent.getModifierMetaStateMask().toByte() + 25
                    ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    ReflectionCache.cache[1351185769] = method
                }
                (method as Method).invoke(null, seed) as Int
            } catch (th: Throwable) {
                throw th.cause ?: th
            }
            // Branches are tried in this order: bytes, then chars, then ints. The chosen source
            // must be non-null, or the !! throws NullPointerException.
            if (bytesMode) {
                state.length = strAsBytes!!.size
                val keyChars = CharArray(state.length)
                state.position = 0
                while (state.position < state.length) {
                    // Sources are read from the end, so output is reversed; with length 3,
                    // position 0 reads index 2. ISO_8859_1 bytes above 127 are negative, and
                    // keyOffset is added to form the index, so byte -1 with offset 127 reads
                    // table[126].
                    keyChars[state.position] =
                        (table!![strAsBytes[state.length - 1 - state.position] + keyOffset].code - key).toChar()
                    // The cursor is advanced by the reflectively resolved method
                    try {
                        var method = ReflectionCache.cache[-63369589]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                TextUtils.getTrimmedLength("") + 1226,
                                (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                                24 - TextUtils.getOffsetBefore("", 0)
                            ) as Class<*>).getMethod(decodeName(0, -1, 0), Any::class.java, Any::class.java)
                            ReflectionCache.cache[-63369589] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                }
                result[0] = String(keyChars)
                return
            }
            if (charsMode) {
                state.length = chars!!.size
                val keyChars = CharArray(state.length)
                state.position = 0
                while (state.position < state.length) {
                    keyChars[state.position] =
                        (table!![chars[state.length - 1 - state.position].code - keyOffset].code - key).toChar()
                    // The cursor is advanced by the reflectively resolved method
                    try {
                        var method = ReflectionCache.cache[-63369589]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                (ViewConfiguration.getTouchSlop() shr 8) + 1226,
                                Color.argb(0, 0, 0, 0).toChar(),
                                24 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                            ) as Class<*>).getMethod(decodeName(0, -1, 0), Any::class.java, Any::class.java)
                            ReflectionCache.cache[-63369589] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                }
                result[0] = String(keyChars)
                return
            }
            state.length = intSource!!.size
            val keyChars = CharArray(state.length)
            state.position = 0
            val step = tickB + 29
            tickA = step % 128
            while (state.position < state.length) {
                keyChars[state.position] =
                    (table!![intSource[state.length - 1 - state.position] - keyOffset].code - key).toChar()
                state.position++
            }
            result[0] = String(keyChars)
        }

        /**
         * Builds count*2+1 bytes. It starts at 108 - seed*3, and each later byte is the previous
         * value minus nameBytes[index], with the first subtraction reading index start+5. With
         * count 0 the loop writes only the initial value and returns without reading nameBytes.
         * With a null source and count above 0, the !! throws.
         */
        private fun decodeName(seed: Short, start: Int, count: Int): String {
            var index = start + 4
            var value = 108 - seed * 3
            val source = nameBytes
            val limit = count * 2
            val out = ByteArray(limit + 1)
            var position: Int
            if (source == null) {
                // With no source, the start value is lowered by the starting index before the
                // first write.
                value += -index
                position = 0
            } else {
                position = 0
            }
            while (true) {
                out[position] = value.toByte()
                index++
                if (position == limit) {
                    return String(out, Charsets.ISO_8859_1)
                }
                position++
                value += -source!![index]
            }
        }

        /**
         * Must run before decodeName reads nameBytes with a count above 0, and the companion init
         * guarantees this.
         */
        private fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameSeed = 55
        }
    }
}
