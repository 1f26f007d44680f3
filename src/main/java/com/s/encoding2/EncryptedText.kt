/*
 * Wraps a kind enum, a target object and a list of pages over an EncodedString, and renders them
 * as one text. The property getters return the stored values while stepping two shared companion
 * counters modulo 128. toString first fetches a value from the target through a reflectively
 * resolved method. It then turns that value into a String through a decoder class and method whose
 * names decodeName rebuilds from the companion byte table. Finally it appends four labels produced
 * by decrypt, the kind, the superclass text and the joined pages. Reflective lookups are kept in
 * ClassResolver.methodCache under fixed integer keys, so later calls reuse the stored Method.
 */
package com.s.encoding2

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.s.cipher.CipherState
import com.s.runtime.ClassResolver
import java.lang.reflect.Method

/**
 * The byte array goes only to the EncodedString constructor, together with true. Member code that
 * names encodedData reads the companion's table instead, because a plain constructor parameter is
 * not visible in member functions.
 */
class EncryptedText(private val kindField: Enum<*>, private val targetField: Any?, encodedData: ByteArray, private val pagesField: List<List<Any?>>) : EncodedString(encodedData, true) {

    val kind: Enum<*>
        get() {
            // Steps the shared counters as a side effect and returns kindField unchanged. With
            // flowStateA at 0, flowStateB is set to 73 and then ends at 89.
            val start = flowStateA
            val first = start + 73
            flowStateB = first % 128
            val value = kindField
            val second = start + 89
            flowStateB = second % 128
            return value
        }

    val target: Any?
        @Suppress("DIVISION_BY_ZERO")
        get() {
            // Moves flowStateA to (flowStateB + 71) mod 128. With flowStateB at its initial 1,
            // that gives 72.
            val next = flowStateB + 71
            flowStateA = next % 128
            val value = targetField
            if (next % 2 != 0) {
                val trap = 47 / 0
            }
            return value
        }

    val pages: List<List<Any?>>
        get() {
            // Sets flowStateB to (flowStateA + 63) mod 128, then flowStateA to that result plus
            // 81, mod 128. Starting from 0 this gives 63 and then 16.
            val first = flowStateA + 63
            val settled = first % 128
            flowStateB = settled
            val list = pagesField
            val second = settled + 81
            flowStateA = second % 128
            if (second % 2 != 0) {
                throw NullPointerException()
            }
            return list
        }

    @Suppress("UNCHECKED_CAST")
    override fun toString(): String {
        val first = flowStateB + 121
        flowStateA = first % 128
        // The target is used as the receiver of a no-argument instance method.
        val managedHandle: Any? = targetField
        // Fetches the raw bytes of the target through a reflectively resolved accessor
        val value: Any? = try {
            // On a miss in methodCache, the Method is resolved through ClassResolver and stored
            // under the same key, so later calls skip getMethod.
            var method: Any? = ClassResolver.methodCache.get(-1331839065)
            if (method == null) {
                method = (ClassResolver.resolveClass((ViewConfiguration.getTouchSlop() shr 8) + 16205,
                        Color.argb(0, 0, 0, 0).toChar(), 22 - TextUtils.indexOf("", "", 0, 0)) as Class<*>)
                        .getMethod("")
                ClassResolver.methodCache.put(-1331839065, method)
            }
            (method as Method).invoke(managedHandle)
        } catch (e: Throwable) {
            // Invoke wraps failures in InvocationTargetException, so rethrowing the cause surfaces
            // the original exception. A throwable with no cause is rethrown as is.
            throw e.cause ?: e
        }
        val second = flowStateA + 75
        flowStateB = second % 128
        val bytes: String = try {
            val args = arrayOf<Any?>(value)
            // This is the companion's byte table, not the constructor argument.
            val source = encodedData
            // Byte 34 serves as length, base and position for decodeName. That one byte therefore
            // fixes where reading starts, the first output byte and how long the class name is.
            val classKey: Byte = source!![34]
            val classHolder = arrayOfNulls<Any?>(1)
            decodeName(classKey.toInt(), classKey, classKey.toInt(), classHolder)
            val decoderClass = Class.forName(classHolder[0] as String)
            val methodKey: Byte = source[5]
            val methodHolder = arrayOfNulls<Any?>(1)
            decodeName(methodKey.toInt(), methodKey, methodKey.toInt(), methodHolder)
            // The decoder is a static method that takes a ByteArray. The fetched value is its
            // single argument, and the result is cast to String.
            decoderClass.getMethod(methodHolder[0] as String, ByteArray::class.java).invoke(null, *args) as String
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val ee: Enum<*> = kindField
        val base: String = super.toString()
        val pageList: Iterable<List<Any?>> = pagesField
        val uptime = SystemClock.elapsedRealtime()
        val separatorHolder = arrayOfNulls<Any?>(1)
        // Each decrypt call writes its result into a one-slot holder array. The numeric and char
        // arguments are computed from platform calls at run time.
        decrypt("", uptime.compareTo(0L) + 777141686, (41850 - Color.green(0)).toChar(), "\u0000\u0000\u0000\u0000", "", separatorHolder)
        // Pages are joined with the decoded separator. Each page is mapped by a function read from
        // a static field of a resolved class.
        val joinedPages: String = pageList.joinToString(
                separator = (separatorHolder[0] as String).intern(),
                transform = (ClassResolver.resolveClass(16339 - KeyEvent.getModifierMetaStateMask().toByte(),
                        (53093 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                        25 - KeyEvent.normalizeMetaState(0)) as Class<*>).getField("").get(null) as (List<Any?>) -> CharSequence)
        // 111 is only the initial capacity, and the builder grows as needed.
        val builder = StringBuilder(111)
        val prefixHolder = arrayOfNulls<Any?>(1)
        decrypt("", 638533189 - Color.rgb(0, 0, 0), (Process.getGidForName("") + 1).toChar(), "\u0000\u0000\u0000\u0000", "", prefixHolder)
        val withBytes = builder.append((prefixHolder[0] as String).intern()).append(bytes)
        val kindHolder = arrayOfNulls<Any?>(1)
        decrypt("", ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L) + 1,
                (24263 - ExpandableListView.getPackedPositionType(0L)).toChar(), "\u0000\u0000\u0000\u0000", "", kindHolder)
        val withKind = withBytes.append((kindHolder[0] as String).intern()).append(ee)
        val baseHolder = arrayOfNulls<Any?>(1)
        decrypt("", ViewConfiguration.getFadingEdgeLength() shr 16, (52282 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                "\u0000\u0000\u0000\u0000", "", baseHolder)
        val withBase = withKind.append((baseHolder[0] as String).intern()).append(base)
        val pagesHolder = arrayOfNulls<Any?>(1)
        decrypt("", View.resolveSizeAndState(0, 0, 0), (KeyEvent.normalizeMetaState(0) + 34978).toChar(),
                "\u0000\u0000\u0000\u0000", "", pagesHolder)
        // The final layout is: label, decoded bytes, label, kind, label, base text, label, joined
        // pages.
        return withBase.append((pagesHolder[0] as String).intern()).append(joinedPages).toString()
    }

    companion object {
        private var encodedData: ByteArray? = ByteArray(0)
        private val encodedLength: Int = 174
        /**
         * Counters stepped inside decrypt.
         */
        private var decryptStateA: Int = 0
        private var decryptStateB: Int = 1
        /**
         * Counters stepped by the getters and toString, shared by every instance because they live
         * in the companion.
         */
        private var flowStateA: Int = 0
        private var flowStateB: Int = 1
        /**
         * These three values are fixed inputs to the per-char XOR in decrypt.
         */
        private var seedLong: Long = 5888989419831375157L
        private var seedInt: Int = 387265845
        private var keyChar: Char = '\u9dd0'

        // Decodes an obfuscated string through reflectively resolved cipher steps
        @Suppress("DIVISION_BY_ZERO")
        private fun decrypt(input: String?, offset: Int, mask: Char, table: String?, seed: String?, out: Array<Any?>) {
            val seedChars: CharArray?
            if (seed != null) {
                seedChars = seed.toCharArray()
                val next = decryptStateA + 43
                decryptStateB = next % 128
            } else {
                seedChars = null
            }
            val tableChars: CharArray? = table?.toCharArray()
            val inputChars: CharArray?
            if (input != null) {
                val next = decryptStateA + 1
                decryptStateB = next % 128
                inputChars = input.toCharArray()
            } else {
                inputChars = null
            }
            val state = CipherState()
            // The !! operators turn a null seed, table or input into a NullPointerException before
            // any decoding starts.
            val length = seedChars!!.size
            val mixed = CharArray(length)
            val tableLength = tableChars!!.size
            val keys = CharArray(tableLength)
            // decrypt works on copies, so the caller's strings stay untouched. mixed starts as the
            // seed with its first char XORed with mask, and keys starts as the table with offset
            // added to its third char.
            System.arraycopy(seedChars, 0, mixed, 0, length)
            System.arraycopy(tableChars, 0, keys, 0, tableLength)
            mixed[0] = (mixed[0].code xor mask.code).toChar()
            keys[2] = keys[2] + offset.toChar().code
            val inputLength = inputChars!!.size
            val result = CharArray(inputLength)
            state.index = 0
            // state carries the loop index and a value shared with the reflective steps. Each pass
            // derives two indexes from state, updates it through a three-argument call and then
            // computes a replacement key char.
            while (state.index < inputLength) {
                val keyIndex: Int = try {
                    var method: Any? = ClassResolver.methodCache.get(-960220239)
                    if (method == null) {
                        method = (ClassResolver.resolveClass(28445 - TextUtils.lastIndexOf("", '0'),
                                (-1 - MotionEvent.axisFromString("")).toChar(),
                                (Process.myPid() shr 22) + 32) as Class<*>).getMethod("", Any::class.java)
                        ClassResolver.methodCache.put(-960220239, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedIndex: Int = try {
                    var method: Any? = ClassResolver.methodCache.get(-935421739)
                    if (method == null) {
                        method = (ClassResolver.resolveClass(TextUtils.getOffsetBefore("", 0) + 15851, Color.red(0).toChar(),
                                View.MeasureSpec.getSize(0) + 37) as Class<*>).getMethod("", Any::class.java)
                        ClassResolver.methodCache.put(-935421739, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // mixed is read cyclically over its first four chars, so pass 5 reads mixed[1].
                // 32718 scales the char code before it goes into the state update.
                val scaled = mixed[state.index % 4].code * 32718
                val keyChar1 = keys[keyIndex]
                try {
                    var method: Any? = ClassResolver.methodCache.get(627531266)
                    if (method == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        method = (ClassResolver.resolveClass(threadTime.compareTo(-1L) + 38790,
                                (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                28 - ExpandableListView.getPackedPositionGroup(0L)) as Class<*>)
                                .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ClassResolver.methodCache.put(627531266, method)
                    }
                    (method as Method).invoke(null, state, scaled, keyChar1.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val scaledMixed = mixed[mixedIndex].code * 32718
                val keyChar2 = keys[keyIndex]
                val charValue: Char = try {
                    var method: Any? = ClassResolver.methodCache.get(-1548294075)
                    if (method == null) {
                        val classId = TextUtils.lastIndexOf("", '0', 0) + 11671
                        val uptimeNanos = SystemClock.elapsedRealtimeNanos()
                        val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                        method = (ClassResolver.resolveClass(classId,
                                (1 - uptimeNanos.compareTo(0L)).toChar(),
                                39 - groupPosition.compareTo(0L)) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ClassResolver.methodCache.put(-1548294075, method)
                    }
                    (method as Method).invoke(null, scaledMixed, keyChar2.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Later passes read these updated entries, so the output depends on processing
                // chars strictly in index order.
                keys[mixedIndex] = charValue
                mixed[mixedIndex] = state.value
                // The seed XOR terms are constant for a whole run, so they act as one fixed mask
                // on every char. Only the low 16 bits survive the final toChar.
                result[state.index] = ((inputChars[state.index].code xor mixed[mixedIndex].code).toLong()
                        xor (seedLong xor 0x51b9e4ad17153535L)
                        xor (seedInt.toLong() xor 0x51b9e4ad17153535L).toInt().toLong()
                        xor (keyChar.code.toLong() xor 0x51b9e4ad17153535L).toInt().toChar().code.toLong()).toInt().toChar()
                state.index++
            }
            val text = String(result)
            val next = decryptStateA + 75
            decryptStateB = next % 128
            if (next % 2 == 0) {
                val trap = 28 / 0
                out[0] = text
                return
            }
            // out[0] receives the decoded text as a new String.
            out[0] = text
        }

        // Rebuilds a class or method name from the encoded byte table
        private fun decodeName(length: Int, base: Byte, position: Int, out: Array<Any?>) {
            // Reading starts at 49 - 45 * position: 4 for position 1, and 49 for position 0.
            var index = 49 - position * 45
            val start = base + 98
            val size = length * 26
            val source = encodedData
            // The output holds length * 26 + 20 bytes. For a length of 2 that is 72 bytes, filled
            // at indices 0 through 71.
            val output = ByteArray(size + 20)
            val last = size + 19
            var written = -1
            var value: Int
            if (source == null) {
                value = index++ + -start - 2
                written = -1
            } else {
                // The first byte written is base + 98.
                value = start
            }
            while (true) {
                written++
                output[written] = value.toByte()
                // The loop ends once the last slot is written. The bytes are decoded as
                // ISO-8859-1, so each byte maps to exactly one char.
                if (written == last) {
                    out[0] = String(output, Charsets.ISO_8859_1)
                    return
                }
                val step = source!![index]
                index++
                value = value + -step - 2
            }
        }
    }
}
