/*
 * Turns plaintext into a serialized protobuf envelope and back again, using the Cipher obtained
 * through Dispatcher.dispatch and the Key from cipherKey() of CipherBase. The envelope holds the
 * cipher output and a byte array read back from the cipher. encrypt and decrypt each call
 * isModeUnsupported first and throw a reflectively built Throwable when it reports true; otherwise
 * they initialize the cipher, run its final byte-array call, and wrap or unwrap the message
 * through a ProtoAdapter read from a static field. Every class, method and field name they use
 * comes at run time from the companion's decodeStream, decodeBlocks or decodePairs, each of which
 * writes its result into element 0 of a one-element array. Reflected methods and constructors are
 * cached in ReflectionCache.cache under fixed int keys, so each is looked up once and then shared
 * by all calls. The companion's keys and masks are set by its init block, which runs before any
 * decoder can read them.
 */
package com.s.crypto

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.s.l.CipherState
import com.s.codec.GridState
import com.s.codec.StreamState
import com.s.runtime.ReflectionCache
import com.squareup.wire.ProtoAdapter
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.security.Key
import javax.crypto.Cipher
import kotlin.jvm.internal.DefaultConstructorMarker
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Encrypts payloads into a protobuf envelope (ciphertext plus IV) and decrypts them again,
 * using the cipher and key provided by the base class.
 */
abstract class ProtoCipher : CipherBase() {
    /**
     * Shared static state for the three decoders. These are plain vars on the companion, so every
     * ProtoCipher instance and every call reads and writes the same values.
     */
    companion object {
        /**
         * decodeParity and decodeCounter are stepped against each other in decodePairs. Each write
         * takes a sum modulo 128, so both stay in 0..127, and the parity of each sum picks a
         * branch there.
         */
        private var decodeParity = 0
        private var decodeCounter = 1
        /**
         * gridWidthKey and gridAlphabet feed decodePairs and are set by initGridKeys; the stream
         * masks and blockKeys are set by initStreamKeys.
         */
        private var gridWidthKey: Char = '\u0000'
        private var gridAlphabet: CharArray? = null
        private var streamMaskInt = 0
        private var streamMaskLong = 0L
        private var blockKeys: IntArray? = null
        private var streamMaskChar: Char = '\u0000'
        private var opaqueSeed = 0
        private var opaqueState = 0

        /**
         * Runs once, when the companion is first initialized. It fills the masks, blockKeys,
         * gridAlphabet and gridWidthKey before any encrypt or decrypt call can reach a decoder
         * that reads them.
         */
        init {
            opaqueState = 1
            initStreamKeys()
            initGridKeys()
            val next = opaqueSeed + 1
            opaqueState = next % 128
        }

        // Block decoder: 16 Feistel rounds over pairs of ints with the (reflectively transformed) key schedule.
        @JvmStatic
        private fun decodeBlocks(data: IntArray, length: Int, out: Array<Any?>) {
            // state carries the block index and the left/right halves through the loop and into
            // the reflective helpers, which receive it by reference.
            val state = CipherState()
            val chunk = CharArray(4)
            // Each input int yields two 16-bit chars, so data.size * 2 chars are produced. Only
            // the first length of them become the result, so length must not exceed data.size * 2.
            val decoded = CharArray(data.size * 2)
            // keys starts as blockKeys. If blockKeys is non-null, each entry is passed through a
            // reflective Int-to-Int method and replaced by the result. If blockKeys is null, keys
            // stays null and keys!! below throws a NullPointerException.
            var keys = blockKeys
            val keyLookup: Int = -778833248
            if (keys != null) {
                val count = keys.size
                val transformed = IntArray(count)
                for (index in 0 until count) {
                    val key = keys[index]
                    val value: Int = try {
                        val args = arrayOf<Any?>(key)
                        // The Method is fetched from ReflectionCache.cache under keyLookup. Only
                        // on a miss is it resolved through ReflectionCache.loadClass and getMethod
                        // with a single int parameter, and then stored for later calls.
                        var method = ReflectionCache.cache.get(keyLookup)
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            // The first argument is 722 plus the three-way sign of the thread CPU
                            // time. A negative time gives 721, minus one exactly gives 722, and
                            // anything else gives 723.
                            method = (ReflectionCache.loadClass(
                                (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 722,
                                (MotionEvent.axisFromString("") + 13202).toChar(),
                                33 - (ViewConfiguration.getScrollBarSize() shr 8)
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(keyLookup, method)
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        // Method.invoke wraps exceptions from the target in
                        // InvocationTargetException. Rethrowing the cause surfaces the target's
                        // own exception, and an exception with no cause is rethrown unchanged.
                        throw e.cause ?: e
                    }
                    transformed[index] = value
                }
                // Only the local reference is replaced; blockKeys itself keeps its untransformed
                // values for the second pass below.
                keys = transformed
            }
            // keys is non-null here whenever blockKeys was non-null. schedule gets the same length
            // so the copy below fills it completely.
            val keyCount = keys!!.size
            val schedule = IntArray(keyCount)
            // Runs the same per-entry transform a second time, into source. It uses the same cache
            // key, so the Method cached by the first pass is reused and no class is loaded again.
            var source = blockKeys
            if (source != null) {
                val count = source.size
                val transformed = IntArray(count)
                for (index in 0 until count) {
                    val key = source[index]
                    val value: Int = try {
                        val args = arrayOf<Any?>(key)
                        var method = ReflectionCache.cache.get(keyLookup)
                        if (method == null) {
                            val classSeed = 723 - View.getDefaultSize(0, 0)
                            val classKey = (ExpandableListView.getPackedPositionGroup(0L) + 13201).toChar()
                            val cpuTime = android.os.Process.getElapsedCpuTime()
                            method = (ReflectionCache.loadClass(
                                classSeed, classKey,
                                (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 32
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(keyLookup, method)
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    transformed[index] = value
                }
                source = transformed
            }
            // source and schedule both have blockKeys.size entries, so this copies the whole
            // transformed schedule. The round loop below reads indices 0 through 17, so the
            // schedule needs at least 18 entries.
            System.arraycopy(source, 0, schedule, 0, keyCount)
            state.index = 0
            // Consumes data two ints per block, so data.size must be even or data[state.index + 1]
            // throws. The visible body never increments state.index; the loop advances only if the
            // two-argument reflective call at the end of the body updates it.
            while (state.index < data.size) {
                // Splits each int into its high and low 16 bits as chars. For example, 0x00010002
                // becomes chars 0x0001 and 0x0002, and the recombination below gives left =
                // 0x00010002 again.
                chunk[0] = (data[state.index] shr 16).toChar()
                chunk[1] = data[state.index].toChar()
                chunk[2] = (data[state.index + 1] shr 16).toChar()
                chunk[3] = data[state.index + 1].toChar()
                state.left = (chunk[0].code shl 16) + chunk[1].code
                state.right = (chunk[2].code shl 16) + chunk[3].code
                // swapKeys is applied to the schedule once before the rounds and once after them,
                // so each block starts from the same schedule arrangement as long as the two calls
                // undo each other.
                CipherState.swapKeys(schedule)
                // Each of the 16 rounds xors left with schedule[round] and mixes it through
                // CipherState.mix. The four-argument reflective call computes the new right from
                // state and the mixed value, and left takes the previous right.
                for (round in 0 until 16) {
                    state.left = state.left xor schedule[round]
                    val mixed = CipherState.mix(state.left)
                    val result: Int = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = state
                        args[2] = state
                        args[1] = mixed
                        args[0] = state
                        var method = ReflectionCache.cache.get(756478215)
                        if (method == null) {
                            val pointLength = PointF.length(0.0f, 0.0f)
                            method = (ReflectionCache.loadClass(
                                (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 10938,
                                (33775 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                31 - TextUtils.indexOf("", '0', 0)
                            ) as Class<*>).getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            ReflectionCache.cache.put(756478215, method)
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = result
                }
                // Undoes the last round's exchange of halves, then xors the two extra schedule
                // entries 16 and 17 into right and left.
                val swap = state.left
                state.left = state.right
                state.right = swap
                state.right = state.right xor schedule[16]
                state.left = state.left xor schedule[17]
                val leftOut = state.left
                val rightOut = state.right
                // Here ushr is used where the input used shr. After toChar keeps only the low 16
                // bits, both shifts give the same char, so the split matches the input format.
                chunk[0] = (state.left ushr 16).toChar()
                chunk[1] = state.left.toChar()
                chunk[2] = (state.right ushr 16).toChar()
                chunk[3] = state.right.toChar()
                CipherState.swapKeys(schedule)
                // The four output chars of a block go to positions index*2 through index*2+3. With
                // index stepping by 2 per block, block k fills chars 4k to 4k+3.
                decoded[state.index * 2] = chunk[0]
                decoded[state.index * 2 + 1] = chunk[1]
                decoded[state.index * 2 + 2] = chunk[2]
                decoded[state.index * 2 + 3] = chunk[3]
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = ReflectionCache.cache.get(-756737430)
                    if (method == null) {
                        val classSeed = TextUtils.getOffsetAfter("", 0) + 3938
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        method = (ReflectionCache.loadClass(
                            classSeed,
                            (1 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar(),
                            TextUtils.indexOf("", '0', 0) + 60
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-756737430, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Truncates the decoded chars to length. String(char[], offset, count) throws if
            // length is greater than decoded.size.
            out[0] = String(decoded, 0, length)
        }

        // Stream decoder: each payload char is xor-ed with a rolling key that is updated reflectively.
        @JvmStatic
        private fun decodeStream(seed: Char, table: String?, shift: Int, payload: String?, key: String?, out: Array<Any?>) {
            // key, payload and table must all be non-null; a null one makes the !! at its size
            // read throw a NullPointerException.
            val keyChars = key?.toCharArray()
            val payloadChars = payload?.toCharArray()
            val tableChars = table?.toCharArray()
            val state = StreamState()
            val keySize = keyChars!!.size
            // The loop mutates keyCopy and tableCopy as it goes, so it works on private copies
            // that start from the caller's values on every call.
            val keyCopy = CharArray(keySize)
            val tableSize = tableChars!!.size
            val tableCopy = CharArray(tableSize)
            System.arraycopy(keyChars, 0, keyCopy, 0, keySize)
            System.arraycopy(tableChars, 0, tableCopy, 0, tableSize)
            // The seed perturbs only key char 0, and shift adds its low 16 bits to table char 2,
            // so table needs at least three chars and key at least one.
            keyCopy[0] = (keyCopy[0].code xor seed.code).toChar()
            tableCopy[2] = (tableCopy[2].code + shift.toChar().code).toChar()
            val payloadSize = payloadChars!!.size
            val decoded = CharArray(payloadSize)
            state.position = 0
            // Emits one output char per payload char. position is held in state so the reflective
            // helpers can read it, and it is advanced at the end of each iteration.
            while (state.position < payloadSize) {
                val first: Int
                val second: Int
                // first and second are ints produced by two one-argument reflective methods from
                // the current state. first indexes tableCopy and second indexes keyCopy and
                // tableCopy, so both must fall inside those arrays.
                try {
                    val firstArgs = arrayOf<Any?>(state)
                    var firstMethod = ReflectionCache.cache.get(-960220239)
                    if (firstMethod == null) {
                        firstMethod = (ReflectionCache.loadClass(
                            TextUtils.indexOf("", '0') + 28447,
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            31 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache.put(-960220239, firstMethod)
                    }
                    first = (firstMethod as Method).invoke(null, *firstArgs) as Int
                    val secondArgs = arrayOf<Any?>(state)
                    var secondMethod = ReflectionCache.cache.get(-935421739)
                    if (secondMethod == null) {
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        secondMethod = (ReflectionCache.loadClass(
                            (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 15850,
                            TextUtils.getTrimmedLength("").toChar(),
                            android.os.Process.getGidForName("") + 38
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache.put(-935421739, secondMethod)
                    }
                    second = (secondMethod as Method).invoke(null, *secondArgs) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key char is chosen by position modulo 4, so position 5 uses keyCopy[1].
                // keyCopy therefore needs at least four chars once the payload reaches four chars.
                val keyTerm = keyCopy[state.position % 4].code * 32718
                val tableChar = tableCopy[first]
                // This three-argument call receives state, keyTerm and the table char. Its return
                // value is not used; the code later reads state.carry.
                try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = tableChar.code
                    args[1] = keyTerm
                    args[0] = state
                    var method = ReflectionCache.cache.get(627531266)
                    if (method == null) {
                        val classSeed = 38791 - (ViewConfiguration.getPressedStateDuration() shr 16)
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        method = (ReflectionCache.loadClass(
                            classSeed,
                            ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                            76 - AndroidCharacter.getMirror('0').code
                        ) as Class<*>).getMethod("", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(627531266, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val swapTerm = keyCopy[second].code * 32718
                val swapChar = tableCopy[first]
                // A two-int reflective call combines swapTerm with the table char into one char.
                // That char replaces tableCopy[second], and state.carry replaces keyCopy[second],
                // so later positions see the updated table and key.
                val mixed: Char = try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = swapChar.code
                    args[0] = swapTerm
                    var method = ReflectionCache.cache.get(-1548294075)
                    if (method == null) {
                        val classSeed = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 11670
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val scrollFrictionAgain = ViewConfiguration.getScrollFriction()
                        method = (ReflectionCache.loadClass(
                            classSeed,
                            ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                            (if (scrollFrictionAgain > 0.0f) 1 else if (scrollFrictionAgain == 0.0f) 0 else -1) + 38
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-1548294075, method)
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                tableCopy[second] = mixed
                keyCopy[second] = state.carry
                val position = state.position
                val payloadChar = payloadChars[state.position]
                // The output char is the updated key char xored with the payload char and with
                // three terms derived from streamMaskLong, streamMaskInt and streamMaskChar. Each
                // of those masks is first xored with the same 64-bit constant, and only the low 16
                // bits survive the final toChar.
                decoded[position] = ((keyCopy[second].code xor payloadChar.code).toLong() xor
                        (streamMaskLong xor 0x51b9e4ad17153535L) xor
                        (streamMaskInt.toLong() xor 0x51b9e4ad17153535L).toInt().toLong() xor
                        (streamMaskChar.code.toLong() xor 0x51b9e4ad17153535L).toInt().toChar().code.toLong())
                    .toInt().toChar()
                state.position++
            }
            // Unlike decodeBlocks, the whole decoded array is returned, so the result has exactly
            // as many chars as the payload.
            out[0] = String(decoded)
        }

        // Grid decoder: substitutes character pairs through a square alphabet grid.
        @JvmStatic
        private fun decodePairs(text: String?, shift: Byte, length: Int, out: Array<Any?>) {
            // A null text only fails when chars!! is first dereferenced. That happens only if
            // length is odd or at least 2.
            val chars = text?.toCharArray()
            val state = GridState()
            // If gridAlphabet is non-null, each of its chars is mapped through a reflective
            // Int-to-Char method. The mapped copy is then used as the grid; gridAlphabet itself is
            // left unchanged.
            var alphabet = gridAlphabet
            if (alphabet != null) {
                val size = alphabet.size
                val transformed = CharArray(size)
                for (index in 0 until size) {
                    val source = alphabet[index]
                    val value: Char = try {
                        val args = arrayOf<Any?>(source.code)
                        var method = ReflectionCache.cache.get(2069523230)
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            method = (ReflectionCache.loadClass(
                                32825 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1),
                                ((ViewConfiguration.getLongPressTimeout() shr 16) + 3326).toChar(),
                                36 - View.resolveSizeAndState(0, 0, 0)
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(2069523230, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    transformed[index] = value
                }
                alphabet = transformed
            }
            // The grid width comes from gridWidthKey through the same cached method as the
            // alphabet. Both lookups share key 2069523230, so whichever runs first loads the
            // Method and the other reuses it.
            val widthSeed = gridWidthKey
            val width: Char = try {
                val args = arrayOf<Any?>(widthSeed.code)
                var method = ReflectionCache.cache.get(2069523230)
                if (method == null) {
                    val classSeed = 32824 - Color.red(0)
                    val classKey = (TextUtils.lastIndexOf("", '0', 0) + 3327).toChar()
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    method = (ReflectionCache.loadClass(
                        classSeed, classKey,
                        (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 36
                    ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    ReflectionCache.cache.put(2069523230, method)
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // result has exactly length chars, and text must hold at least length chars for the
            // reads below.
            val result = CharArray(length)
            val pairLength: Int
            // An odd length leaves one char outside the pairs. Starting from decodeParity 0, step
            // is 27, which is odd, so pairLength becomes length - 1, the last char is decoded by
            // subtracting shift, and decodeCounter becomes 27.
            if (length % 2 != 0) {
                val step = decodeParity + 27
                decodeCounter = step % 128
                if (step % 2 == 0) {
                    pairLength = length + 85
                    result[pairLength] = (chars!![pairLength].code ushr shift.toInt()).toChar()
                } else {
                    pairLength = length - 1
                    result[pairLength] = (chars!![pairLength].code - shift).toChar()
                }
            } else {
                pairLength = length
            }
            // With fewer than two chars to pair there is nothing for the grid to do; length 1, for
            // instance, is fully handled by the single-char branch above.
            if (pairLength > 1) {
                state.index = 0
                while (state.index < pairLength) {
                    // The sum's parity picks how the pair is read. From the initial decodeCounter
                    // 1, step is 62, which is even, so the pair is chars[index] and chars[index +
                    // 1], and decodeParity becomes 62.
                    val step = decodeCounter + 61
                    decodeParity = step % 128
                    if (step % 2 != 0) {
                        state.firstChar = chars!![state.index]
                        state.secondChar = chars[state.index ushr 1]
                    } else {
                        state.firstChar = chars!![state.index]
                        state.secondChar = chars[state.index + 1]
                    }
                    // A pair of equal chars skips the grid entirely and each char is just reduced
                    // by shift.
                    if (state.firstChar == state.secondChar) {
                        result[state.index] = (state.firstChar.code - shift).toChar()
                        result[state.index + 1] = (state.secondChar.code - shift).toChar()
                    } else {
                        // The 13-argument reflective call receives state and width and returns a
                        // column, which is compared with state.secondColumn. The row and column
                        // fields read below get no assignment in this method before this call.
                        val column: Int = try {
                            val args = arrayOfNulls<Any>(13)
                            args[12] = state
                            args[11] = width.code
                            args[10] = state
                            args[9] = state
                            args[8] = width.code
                            args[7] = state
                            args[6] = state
                            args[5] = width.code
                            args[4] = state
                            args[3] = state
                            args[2] = width.code
                            args[1] = state
                            args[0] = state
                            var method = ReflectionCache.cache.get(1750855978)
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    20199 - TextUtils.indexOf("", '0', 0, 0),
                                    (16163 - TextUtils.indexOf("", "", 0)).toChar(),
                                    Color.green(0) + 20
                                ) as Class<*>).getMethod(
                                    "", Any::class.java, Any::class.java, Int::class.javaPrimitiveType, Any::class.java,
                                    Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                    Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                    Int::class.javaPrimitiveType, Any::class.java
                                )
                                ReflectionCache.cache.put(1750855978, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Same-column pairs take their first index from an 11-argument reflective
                        // call. The second index uses row-major order: with width 5, row 2 and
                        // column 3 give 2 * 5 + 3 = 13.
                        if (column == state.secondColumn) {
                            val sameColumnStep = decodeCounter + 53
                            decodeParity = sameColumnStep % 128
                            val firstIndex: Int = try {
                                val args = arrayOfNulls<Any>(11)
                                args[10] = state
                                args[9] = width.code
                                args[8] = state
                                args[7] = width.code
                                args[6] = width.code
                                args[5] = state
                                args[4] = state
                                args[3] = width.code
                                args[2] = width.code
                                args[1] = state
                                args[0] = state
                                var method = ReflectionCache.cache.get(469708387)
                                if (method == null) {
                                    val classSeed = Color.green(0) + 10561
                                    val maxVolume = AudioTrack.getMaxVolume()
                                    method = (ReflectionCache.loadClass(
                                        classSeed,
                                        (48051 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                                        16 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                                    ) as Class<*>).getMethod(
                                        "", Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java,
                                        Int::class.javaPrimitiveType, Any::class.java
                                    )
                                    ReflectionCache.cache.put(469708387, method)
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            result[state.index] = alphabet!![firstIndex]
                            result[state.index + 1] = alphabet[secondIndex]
                        } else if (state.firstRow == state.secondRow) {
                            state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                            state.secondColumn = (state.secondColumn + width.code - 1) % width.code
                            val firstIndex = state.firstRow * width.code + state.firstColumn
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            result[state.index] = alphabet!![firstIndex]
                            result[state.index + 1] = alphabet[secondIndex]
                        } else {
                            val firstIndex = state.firstRow * width.code + state.secondColumn
                            val secondIndex = state.secondRow * width.code + state.firstColumn
                            result[state.index] = alphabet!![firstIndex]
                            result[state.index + 1] = alphabet[secondIndex]
                        }
                    }
                    // Moves to the next pair and steps decodeCounter from decodeParity, so the
                    // next iteration's branch choice depends on this one's.
                    state.index += 2
                    val tail = decodeParity + 123
                    decodeCounter = tail % 128
                    if (tail % 2 == 0) {
                        val quotient = 5 / 4
                    }
                }
            }
            // Every output char, including the lone odd char and unchanged equal pairs, is xored
            // with one fixed 16-bit value before the string is built.
            for (index in 0 until length) {
                result[index] = (result[index].code xor 0x359a).toChar()
            }
            out[0] = String(result)
        }

        /**
         * Sets the three masks read at the end of each decodeStream step and the key list that
         * decodeBlocks transforms into its round schedule.
         */
        @JvmStatic
        internal fun initStreamKeys() {
            streamMaskLong = -484595021360823056L
            streamMaskInt = 387265845
            streamMaskChar = '\u3535'
            blockKeys = intArrayOf()
        }

        /**
         * Sets the alphabet and width seed that decodePairs transforms before every call.
         */
        @JvmStatic
        internal fun initGridKeys() {
            gridAlphabet = charArrayOf()
            gridWidthKey = '\ue1af'
        }
    }

    /**
     * Reverses encrypt. It parses bs with the adapter, reads two ByteString fields from the
     * message, builds a parameter object from 128 and the first field's bytes, initializes the
     * cipher in mode 2 with the key and that object, and runs the final byte-array call over the
     * payload field.
     */
    override fun decrypt(bs: ByteArray): ByteArray {
        val byteArrayType = ByteArray::class.java
        // 2 is the value of Cipher.DECRYPT_MODE. The same value is passed to the init call and
        // reused as the default-argument mask of the error constructor.
        val mode: Int = 2
        // When the base class reports mode 2 as unsupported, decrypt throws instead of decoding.
        // The message comes from decodePairs and is interned.
        if (isModeUnsupported(2)) {
            val shift = (76 - AndroidCharacter.getMirror('0').code).toByte()
            val length = 47 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
            val decoded = arrayOfNulls<Any>(1)
            decodePairs("", shift, length, decoded)
            val message = (decoded[0] as String).intern()
            val error: Throwable = try {
                val args = arrayOfNulls<Any>(4)
                args[3] = null
                args[2] = mode
                args[1] = null
                args[0] = message
                var constructor = ReflectionCache.cache.get(-244387479)
                if (constructor == null) {
                    val minVolume = AudioTrack.getMinVolume()
                    // The constructor has the Kotlin synthetic default-argument signature (String,
                    // Throwable, int, DefaultConstructorMarker). A mask of 2 sets bit 1, so the
                    // Throwable parameter takes its default and the null passed for it is ignored.
                    // The constructor is cached under the same key that encrypt uses.
                    constructor = (ReflectionCache.loadClass(
                        (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 21351,
                        (45794 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
                        KeyEvent.getDeadChar(0, 0) + 16
                    ) as Class<*>).getDeclaredConstructor(
                        String::class.java, Throwable::class.java, Int::class.javaPrimitiveType,
                        DefaultConstructorMarker::class.java
                    )
                    ReflectionCache.cache.put(-244387479, constructor)
                }
                (constructor as Constructor<*>).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Reaching here means construction succeeded; the new Throwable is then thrown as
            // decrypt's failure.
            throw error
        }
        val messageClassSeed = View.MeasureSpec.getMode(0).toChar()
        val messageClassShift = -1190335615 - View.resolveSize(0, 0)
        val messageClassName = arrayOfNulls<Any>(1)
        decodeStream(messageClassSeed, "", messageClassShift, "", "", messageClassName)
        // Class.forName throws ClassNotFoundException if the decoded name does not resolve, and
        // that propagates directly because this step is outside any try block.
        val messageClass = Class.forName(messageClassName[0] as String)
        val adapterSeed = (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar()
        val adapterShift = 1388667628 - TextUtils.lastIndexOf("", '0', 0, 0)
        val adapterName = arrayOfNulls<Any>(1)
        decodeStream(adapterSeed, "", adapterShift, "", "", adapterName)
        // The adapter is read from a static field, hence get(null). ProtoAdapter.decode throws on
        // bytes that are not a valid encoding of the message.
        val message = (messageClass.getField(adapterName[0] as String).get(null) as ProtoAdapter<*>).decode(bs)
        val ivClassSeed = TextUtils.getOffsetAfter("", 0).toChar()
        val ivClassShift = -1190335616 - TextUtils.indexOf("", '0', 0)
        val ivClassName = arrayOfNulls<Any>(1)
        decodeStream(ivClassSeed, "", ivClassShift, "", "", ivClassName)
        val ivClass = Class.forName(ivClassName[0] as String)
        val ivFieldData = intArrayOf()
        val ivFieldLength = 21 - (android.os.Process.myPid() shr 22)
        val ivFieldName = arrayOfNulls<Any>(1)
        decodeBlocks(ivFieldData, ivFieldLength, ivFieldName)
        // The field is read from the decoded message instance. A null value fails the non-null
        // ByteString cast.
        val iv = (ivClass.getField(ivFieldName[0] as String).get(message) as ByteString).toByteArray()
        // The parameter object is built through a constructor taking an int and a byte array, with
        // 128 and the IV bytes. A bad name or missing constructor surfaces as the unwrapped cause.
        val parameterSpec: Any = try {
            val args = arrayOfNulls<Any>(2)
            args[1] = iv
            args[0] = 128
            val specSeed = ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar()
            val specShift = ViewConfiguration.getMaximumFlingVelocity() shr 16
            val specName = arrayOfNulls<Any>(1)
            decodeStream(specSeed, "", specShift, "", "", specName)
            Class.forName(specName[0] as String)
                .getDeclaredConstructor(Int::class.javaPrimitiveType, byteArrayType).newInstance(*args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // The init below runs on this dispatched object, while the final call at the end uses the
        // object from a second dispatch with the same arguments. Decryption relies on the final
        // call running on an initialized cipher.
        val cipher = Dispatcher.dispatch(
            arrayOf<Any?>(this), 279698874, -279698874,
            System.identityHashCode(this)
        ) as Cipher
        val key: Key = cipherKey()
        val next = opaqueSeed + 39
        opaqueState = next % 128
        // Looks up a three-parameter method by decoded name, with an int first and the other two
        // parameter types resolved from decoded class names. It is invoked on cipher with mode,
        // key and the parameter object, in that order.
        try {
            val args = arrayOfNulls<Any>(3)
            args[2] = parameterSpec
            args[1] = key
            args[0] = mode
            val cipherClassSeed = (31153 - View.getDefaultSize(0, 0)).toChar()
            val cipherClassShift = TextUtils.indexOf("", "", 0) - 126698502
            val cipherClassName = arrayOfNulls<Any>(1)
            decodeStream(cipherClassSeed, "", cipherClassShift, "", "", cipherClassName)
            val cipherClass = Class.forName(cipherClassName[0] as String)
            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
            val initSeed = (27436 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)).toChar()
            val initShift = ViewConfiguration.getJumpTapTimeout() shr 16
            val initName = arrayOfNulls<Any>(1)
            decodeStream(initSeed, "", initShift, "", "", initName)
            val name = initName[0] as String
            val types = arrayOfNulls<Class<*>>(3)
            types[0] = Int::class.javaPrimitiveType
            val keyTypeData = intArrayOf()
            val keyTypeLength = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 17
            val keyTypeName = arrayOfNulls<Any>(1)
            decodeBlocks(keyTypeData, keyTypeLength, keyTypeName)
            types[1] = Class.forName(keyTypeName[0] as String)
            val specTypeSeed = (TextUtils.indexOf("", "") + 20210).toChar()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val specTypeShift = 615453644 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
            val specTypeName = arrayOfNulls<Any>(1)
            decodeStream(specTypeSeed, "", specTypeShift, "", "", specTypeName)
            types[2] = Class.forName(specTypeName[0] as String)
            // getMethod matches only public methods with exactly these parameter types, so the
            // resolved key and parameter classes must equal the declared parameter types.
            cipherClass.getMethod(name, *types).invoke(cipher, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val finalCipher = Dispatcher.dispatch(
            arrayOf<Any?>(this), 279698874, -279698874,
            System.identityHashCode(this)
        ) as Cipher
        val payloadClassSeed = TextUtils.indexOf("", "", 0).toChar()
        val payloadClassShift = -1190335615 - View.resolveSizeAndState(0, 0, 0)
        val payloadClassName = arrayOfNulls<Any>(1)
        decodeStream(payloadClassSeed, "", payloadClassShift, "", "", payloadClassName)
        val payloadClass = Class.forName(payloadClassName[0] as String)
        val payloadFieldData = intArrayOf()
        val payloadFieldLength = 9 - KeyEvent.getModifierMetaStateMask().toByte()
        val payloadFieldName = arrayOfNulls<Any>(1)
        decodeBlocks(payloadFieldData, payloadFieldLength, payloadFieldName)
        // The second ByteString field holds the bytes to be processed by the final call.
        val payload = (payloadClass.getField(payloadFieldName[0] as String).get(message) as ByteString).toByteArray()
        val step = opaqueSeed + 75
        opaqueState = step % 128
        // The final call is a single-byte-array method on the same decoded cipher class. Its
        // result is returned as the plaintext, and any failure inside it surfaces as its own
        // exception.
        try {
            val args = arrayOf<Any?>(payload)
            val cipherClassSeed = (Gravity.getAbsoluteGravity(0, 0) + 31153).toChar()
            val minVolume = AudioTrack.getMinVolume()
            val cipherClassShift = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) - 126698502
            val cipherClassName = arrayOfNulls<Any>(1)
            decodeStream(cipherClassSeed, "", cipherClassShift, "", "", cipherClassName)
            val cipherClass = Class.forName(cipherClassName[0] as String)
            val finalData = intArrayOf()
            val finalLength = 7 - View.resolveSizeAndState(0, 0, 0)
            val finalName = arrayOfNulls<Any>(1)
            decodeBlocks(finalData, finalLength, finalName)
            return cipherClass.getMethod(finalName[0] as String, byteArrayType).invoke(finalCipher, *args) as ByteArray
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Checks mode 1 and then initializes the cipher with only the mode and key. It runs the final
     * byte-array call over bs, reads a byte array from the cipher through a no-argument method,
     * and packs the ciphertext and that array into an envelope that it encodes with the message
     * adapter.
     */
    override fun encrypt(bs: ByteArray): ByteArray {
        // When the base class reports mode 1 as unsupported, the same kind of Throwable as in
        // decrypt is built and thrown. The shared cache key means whichever method runs first
        // loads the constructor.
        if (isModeUnsupported(1)) {
            val shift = (View.getDefaultSize(0, 0) + 5).toByte()
            val maxVolume = AudioTrack.getMaxVolume()
            val length = 48 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
            val decoded = arrayOfNulls<Any>(1)
            decodePairs("", shift, length, decoded)
            val message = (decoded[0] as String).intern()
            val error: Throwable = try {
                val args = arrayOfNulls<Any>(4)
                args[3] = null
                // The default-argument mask is 2 here as well, so the Throwable parameter again
                // takes its default.
                args[2] = 2
                args[1] = null
                args[0] = message
                var constructor = ReflectionCache.cache.get(-244387479)
                if (constructor == null) {
                    constructor = (ReflectionCache.loadClass(
                        21351 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                        (45794 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
                        ImageFormat.getBitsPerPixel(0) + 17
                    ) as Class<*>).getDeclaredConstructor(
                        String::class.java, Throwable::class.java, Int::class.javaPrimitiveType,
                        DefaultConstructorMarker::class.java
                    )
                    ReflectionCache.cache.put(-244387479, constructor)
                }
                (constructor as Constructor<*>).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            throw error
        }
        // Each cipher step fetches its object through a separate Dispatcher.dispatch call with the
        // same arguments: init, final and the byte-array read. The later steps rely on the object
        // they receive having been initialized by the init step.
        val cipher = Dispatcher.dispatch(
            arrayOf<Any?>(this), 279698874, -279698874,
            System.identityHashCode(this)
        ) as Cipher
        val key: Key = cipherKey()
        val next = opaqueState + 37
        opaqueSeed = next % 128
        // 1 is the value of Cipher.ENCRYPT_MODE. Unlike decrypt, the init method is looked up with
        // just (int, key type), so no parameter object is supplied.
        try {
            val args = arrayOfNulls<Any>(2)
            args[1] = key
            args[0] = 1
            val cipherClassSeed = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 31153).toChar()
            val cipherClassShift = -126698502 - ExpandableListView.getPackedPositionGroup(0L)
            val cipherClassName = arrayOfNulls<Any>(1)
            decodeStream(cipherClassSeed, "", cipherClassShift, "", "", cipherClassName)
            val cipherClass = Class.forName(cipherClassName[0] as String)
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val initSeed = (27436 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar()
            val initShift = View.resolveSize(0, 0)
            val initName = arrayOfNulls<Any>(1)
            decodeStream(initSeed, "", initShift, "", "", initName)
            val name = initName[0] as String
            val types = arrayOfNulls<Class<*>>(2)
            types[0] = Int::class.javaPrimitiveType
            val keyTypeData = intArrayOf()
            val keyTypeLength = KeyEvent.getDeadChar(0, 0) + 17
            val keyTypeName = arrayOfNulls<Any>(1)
            decodeBlocks(keyTypeData, keyTypeLength, keyTypeName)
            types[1] = Class.forName(keyTypeName[0] as String)
            cipherClass.getMethod(name, *types).invoke(cipher, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val finalCipher = Dispatcher.dispatch(
            arrayOf<Any?>(this), 279698874, -279698874,
            System.identityHashCode(this)
        ) as Cipher
        // The final call's result becomes the ciphertext bytes of the envelope.
        val encrypted: ByteArray = try {
            val args = arrayOf<Any?>(bs)
            val maxVolume = AudioTrack.getMaxVolume()
            val cipherClassSeed = ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 31152).toChar()
            val elapsed = SystemClock.elapsedRealtime()
            val cipherClassShift = -126698501 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1)
            val cipherClassName = arrayOfNulls<Any>(1)
            decodeStream(cipherClassSeed, "", cipherClassShift, "", "", cipherClassName)
            val cipherClass = Class.forName(cipherClassName[0] as String)
            val finalData = intArrayOf()
            val cpuTime = android.os.Process.getElapsedCpuTime()
            val finalLength = 8 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)
            val finalName = arrayOfNulls<Any>(1)
            decodeBlocks(finalData, finalLength, finalName)
            cipherClass.getMethod(finalName[0] as String, ByteArray::class.java).invoke(finalCipher, *args) as ByteArray
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val encryptedBytes = encrypted.toByteString()
        val ivCipher = Dispatcher.dispatch(
            arrayOf<Any?>(this), 279698874, -279698874,
            System.identityHashCode(this)
        ) as Cipher
        // A no-argument method returning a byte array is called on the dispatched cipher after the
        // final call. Its bytes become the second envelope field, which decrypt reads back to
        // build its parameter object.
        val iv: ByteArray = try {
            val cipherClassSeed = (31153 - TextUtils.indexOf("", "")).toChar()
            val cipherClassShift = TextUtils.indexOf("", '0') - 126698501
            val cipherClassName = arrayOfNulls<Any>(1)
            decodeStream(cipherClassSeed, "", cipherClassShift, "", "", cipherClassName)
            val cipherClass = Class.forName(cipherClassName[0] as String)
            val elapsed = SystemClock.elapsedRealtime()
            val ivSeed = ((if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 38932).toChar()
            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
            val ivShift = 861825894 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)
            val ivName = arrayOfNulls<Any>(1)
            decodeStream(ivSeed, "", ivShift, "", "", ivName)
            cipherClass.getMethod(ivName[0] as String).invoke(ivCipher) as ByteArray
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val ivBytes = iv.toByteString()
        val step = opaqueState + 31
        opaqueSeed = step % 128
        // The envelope constructor has the synthetic default-argument signature. Mask 4 sets bit
        // 2, so the third ByteString takes its default and the null passed for it is ignored. The
        // first two arguments are the ciphertext and the IV.
        val envelope: Any = try {
            val args = arrayOfNulls<Any>(5)
            args[4] = null
            args[3] = 4
            args[2] = null
            args[1] = ivBytes
            args[0] = encryptedBytes
            val maxVolume = AudioTrack.getMaxVolume()
            val envelopeSeed = ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar()
            val envelopeShift = -1207112831 - Color.rgb(0, 0, 0)
            val envelopeName = arrayOfNulls<Any>(1)
            decodeStream(envelopeSeed, "", envelopeShift, "", "", envelopeName)
            Class.forName(envelopeName[0] as String)
                .getDeclaredConstructor(
                    ByteString::class.java, ByteString::class.java, ByteString::class.java,
                    Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java
                ).newInstance(*args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val messageClassSeed = View.MeasureSpec.getSize(0).toChar()
        val messageClassShift = -1190335615 - View.MeasureSpec.makeMeasureSpec(0, 0)
        val messageClassName = arrayOfNulls<Any>(1)
        decodeStream(messageClassSeed, "", messageClassShift, "", "", messageClassName)
        // The message class and adapter field are resolved the same way as in decrypt. The bytes
        // encoded here are what decrypt's decode expects.
        val messageClass = Class.forName(messageClassName[0] as String)
        val adapterSeed = (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar()
        val adapterShift = 1388667629 - Color.argb(0, 0, 0, 0)
        val adapterName = arrayOfNulls<Any>(1)
        decodeStream(adapterSeed, "", adapterShift, "", "", adapterName)
        // The cast to ProtoAdapter<Any> is unchecked. It lets the reflectively built envelope be
        // passed to encode, which only works if the envelope's runtime type is the one the adapter
        // handles.
        @Suppress("UNCHECKED_CAST")
        return (messageClass.getField(adapterName[0] as String).get(null) as ProtoAdapter<Any>).encode(envelope)
    }
}
