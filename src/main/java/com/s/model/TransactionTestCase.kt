/*
 * Holds one transaction test case read by Gson and gives it value equality, hashing and a labelled
 * text form. Field labels and the defaults for name and type come from two companion decoders that
 * build strings character by character. Each decoding step hands work to methods resolved
 * reflectively through ClassDecoder and memoized in ClassDecoder.methodCache under fixed integer
 * keys. Two pairs of companion counters are stepped by several methods, and their parity picks
 * branches, some of which throw, so a call's outcome can depend on which calls came before it.
 * sendTiming, invokeVoid and invokeChar are public static entry points that forward their
 * arguments to reflectively resolved methods.
 */
package com.s.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.s.l.CharState
import com.s.cipher.ShiftState
import com.s.runtime.ClassDecoder
import java.lang.reflect.Method

/**
 * Test case definition deserialized with Gson.
 */
data class TransactionTestCase(
    @SerializedName("name") private val name: String = run {
        /**
         * The decoder writes its result into out[0] and returns nothing, so the slot is read only
         * after the call; intern() makes every default built this way share one String instance.
         */
        val out = arrayOfNulls<Any>(1)
        decryptString("", 28325 - AndroidCharacter.getMirror('0').code, out)
        (out[0] as String).intern()
    },
    @SerializedName("type") private val type: String = run {
        // The second argument to decryptString becomes the CharState key, and here part of it
        // comes from comparing the boot clock with zero.
        val realtime = SystemClock.elapsedRealtimeNanos()
        val out = arrayOfNulls<Any>(1)
        decryptString("", realtime.compareTo(0L) + 36012, out)
        (out[0] as String).intern()
    },
    @SerializedName("initReaderData") private val initReaderData: String = run {
        // The default asks TerminalConfig.provider for a TerminalConfig through a reflectively
        // resolved no-argument method and uses that object's initReaderData(); any failure in that
        // chain propagates out of the constructor.
        val provider = TerminalConfig.provider
        val terminal = try {
            // Cache first: decodeClass and getMethod run only on a miss, and the result is stored
            // under the same key so later constructions skip the resolution.
            var method = ClassDecoder.methodCache.get(1315342402)
            if (method == null) {
                val lastIndex = 18698 - TextUtils.lastIndexOf("", '0', 0)
                val maxVolume = AudioTrack.getMaxVolume()
                method = (ClassDecoder.decodeClass(
                    lastIndex,
                    (maxVolume.compareTo(0.0f) + 871).toChar(),
                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 28
                ) as Class<*>).getMethod("")
                ClassDecoder.methodCache.put(1315342402, method)
            }
            (method as Method).invoke(provider) as TerminalConfig
        } catch (e: Throwable) {
            // Reflection wraps a target's exception in InvocationTargetException, so rethrowing
            // the cause surfaces the original exception; a Throwable without a cause is rethrown
            // unchanged.
            throw e.cause ?: e
        }
        terminal.initReaderData()
    },
    @SerializedName("transactionData") private val transactionData: List<TransactionEntry>,
    @SerializedName("contactProfile") private val contactProfile: String? = null,
    @SerializedName("contactlessMCProfile") private val contactlessMcProfile: String? = null,
    @SerializedName("contactlessMSProfile") private val contactlessMsProfile: String? = null,
    @SerializedName("basedOn") private val basedOn: String? = null,
    @SerializedName("terminalTags") private val terminalTags: List<String>? = null
) {
    // Compares all nine properties in declaration order and returns at the first difference; some
    // of the mismatch branches also step the shared instance counters.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TransactionTestCase) {
            // Worked case: with evenCounter at 0 the step is 103, which is odd, so the method
            // returns false; only when evenCounter + 103 is even does it throw
            // NullPointerException instead of returning.
            val step = evenCounter + 103
            oddCounter = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return false
        }
        if (name != other.name) {
            return false
        }
        if (type != other.type) {
            // These updates only advance both counters; the result is false regardless of their
            // values.
            val step = evenCounter + 109
            oddCounter = step % 128
            val next = oddCounter + 61
            evenCounter = next % 128
            return false
        }
        if (initReaderData != other.initReaderData) {
            return false
        }
        if (transactionData != other.transactionData) {
            return false
        }
        if (contactProfile != other.contactProfile) {
            return false
        }
        if (contactlessMcProfile != other.contactlessMcProfile) {
            return false
        }
        if (contactlessMsProfile != other.contactlessMsProfile) {
            // Only oddCounter moves here, and the result is false either way.
            val step = evenCounter + 89
            oddCounter = step % 128
            return false
        }
        if (basedOn != other.basedOn) {
            // Same parity guard as the type check above: an even step throws NullPointerException,
            // an odd one returns false.
            val step = evenCounter + 47
            oddCounter = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return false
        }
        if (terminalTags != other.terminalTags) {
            return false
        }
        return true
    }

    // Folds the properties with the multiply-by-31 scheme in the same order equals compares them,
    // so the four required values form the starting sum.
    override fun hashCode(): Int {
        val base = (((name.hashCode() * 31 + type.hashCode()) * 31 + initReaderData.hashCode()) * 31 +
                transactionData.hashCode()) * 31
        val contact = contactProfile
        val contactHash: Int
        // A null contactProfile contributes step % 2 rather than a fixed zero. With oddCounter at
        // 1 the step is 100 and the term is 0, but an odd step makes it 1, so the hash of a case
        // without a contact profile depends on counter state at the time of the call.
        if (contact == null) {
            val step = oddCounter + 99
            evenCounter = step % 128
            contactHash = if (step % 2 != 0) 1 else 0
        } else {
            contactHash = contact.hashCode()
        }
        val withContact = (base + contactHash) * 31
        // For the remaining optional values an absent value adds 0, the usual convention.
        val withMc = (withContact + (contactlessMcProfile?.hashCode() ?: 0)) * 31
        val ms = contactlessMsProfile
        val msHash: Int
        if (ms == null) {
            // Both writes derive from the same snapshot, so only the second value assigned to
            // oddCounter survives; the hash term for a null profile is 0 whatever the counters
            // hold.
            val snapshot = evenCounter
            oddCounter = (snapshot + 91) % 128
            oddCounter = (snapshot + 17) % 128
            msHash = 0
        } else {
            msHash = ms.hashCode()
        }
        val withMs = (withMc + msHash) * 31
        val withBasedOn = (withMs + (basedOn?.hashCode() ?: 0)) * 31
        return withBasedOn + (terminalTags?.hashCode() ?: 0)
    }

    // Builds label, value, label, value and so on, with each label produced by a decoder call;
    // values go through StringBuilder.append, so a null profile or tag list appears as the text
    // null.
    override fun toString(): String {
        // 303 is only the initial capacity; the builder grows if the text is longer.
        val builder = StringBuilder(303)

        val nameLabel = arrayOfNulls<Any>(1)
        decryptChars(
            false,
            112 - TextUtils.getOffsetBefore("", 0),
            20 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
            "",
            20 - AudioTrack.getMaxVolume().compareTo(0.0f),
            nameLabel
        )
        builder.append((nameLabel[0] as String).intern()).append(name)

        val typeLabel = arrayOfNulls<Any>(1)
        // A false first argument leaves the decoded label in rotated order without reversal.
        decryptChars(
            false,
            TextUtils.indexOf("", "", 0, 0) + 100,
            7 - MotionEvent.axisFromString(""),
            "",
            View.resolveSize(0, 0) + 7,
            typeLabel
        )
        builder.append((typeLabel[0] as String).intern()).append(type)

        val readerDataLabel = arrayOfNulls<Any>(1)
        // A true first argument makes decryptChars reverse the label after any rotation.
        decryptChars(
            true,
            (Process.myPid() shr 22) + 107,
            View.MeasureSpec.getSize(0) + 18,
            "",
            ExpandableListView.getPackedPositionChild(0L) + 9,
            readerDataLabel
        )
        builder.append((readerDataLabel[0] as String).intern()).append(initReaderData)

        val transactionLabel = arrayOfNulls<Any>(1)
        decryptChars(
            false,
            KeyEvent.getModifierMetaStateMask().toByte() + 111,
            19 - AudioTrack.getMinVolume().compareTo(0.0f),
            "",
            2 - Color.green(0),
            transactionLabel
        )
        builder.append((transactionLabel[0] as String).intern()).append(transactionData)

        val contactLabel = arrayOfNulls<Any>(1)
        // Two labels come from decryptString instead of decryptChars; both decoders leave their
        // result in the first array slot.
        decryptString("", (ViewConfiguration.getPressedStateDuration() shr 16) + 37087, contactLabel)
        builder.append((contactLabel[0] as String).intern()).append(contactProfile)

        val mcLabel = arrayOfNulls<Any>(1)
        decryptChars(
            true,
            111 - (KeyEvent.getMaxKeyCode() shr 16),
            SystemClock.elapsedRealtimeNanos().compareTo(0L) + 23,
            "",
            52 - AndroidCharacter.getMirror('0').code,
            mcLabel
        )
        builder.append((mcLabel[0] as String).intern()).append(contactlessMcProfile)

        val msLabel = arrayOfNulls<Any>(1)
        decryptChars(
            true,
            111 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
            TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 24,
            "",
            9 - TextUtils.getCapsMode("", 0, 0),
            msLabel
        )
        builder.append((msLabel[0] as String).intern()).append(contactlessMsProfile)

        val basedOnLabel = arrayOfNulls<Any>(1)
        decryptString("", View.resolveSizeAndState(0, 0, 0) + 27299, basedOnLabel)
        builder.append((basedOnLabel[0] as String).intern()).append(basedOn)

        val tagsLabel = arrayOfNulls<Any>(1)
        decryptChars(
            false,
            ExpandableListView.getPackedPositionType(0L) + 109,
            16 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
            "",
            Gravity.getAbsoluteGravity(0, 0) + 11,
            tagsLabel
        )
        builder.append((tagsLabel[0] as String).intern()).append(terminalTags)

        // The closing text is appended last, and then the whole string is built.
        val closing = arrayOfNulls<Any>(1)
        decryptChars(
            false,
            ExpandableListView.getPackedPositionGroup(0L) + 58,
            1 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
            "",
            (ViewConfiguration.getWindowTouchSlop() shr 8) + 1,
            closing
        )
        val result = builder.append((closing[0] as String).intern()).toString()
        // With oddCounter at 1 the step is 126, which is even, so the text is returned; an odd
        // step throws ArithmeticException even though the string has already been built.
        val step = oddCounter + 125
        evenCounter = step % 128
        if (step % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return result
    }

    companion object {
        // Counters of the string decoders; their parity steers the guarded branches.
        private var cipherEvenCounter: Int = 0
        private var cipherOddCounter: Int = 1
        /**
         * decodeKey is combined with a constant in decryptString to form the mask applied to every
         * decoded value.
         */
        private var decodeKey: Long = 2653395748251921297L

        // Counters of the instance methods; their parity steers the guarded branches.
        private var evenCounter: Int = 0
        private var oddCounter: Int = 1
        /**
         * charKey is passed with each character to the per-character mapping call in decryptChars.
         */
        private var charKey: Int = 749053541

        /**
         * Forwards a long derived from both arguments to a method taking an object and a long,
         * called on an object read from a static field; counter parity picks how the long is
         * built.
         */
        @JvmStatic
        fun sendTiming(
            receipt: Long,
            measuredValue: Long
        ) {
            // This method itself never writes oddCounter, so the same oddCounter value picks the
            // branch here and the outcome of the tail check below.
            val step = oddCounter + 15
            evenCounter = step % 128
            val methodKey = -1676546814
            if (step % 2 != 0) {
                // Odd branch: measuredValue shifted right without sign by 9, times receipt;
                // measuredValue 1024 with receipt 3 gives 2 * 3 = 6.
                val value = (measuredValue ushr 9) * receipt
                val childPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                // target and argument are read with get(null), so both fields are static; these
                // reads sit outside the try, so their failures propagate without unwrapping.
                val target = (ClassDecoder.decodeClass(
                    15156 - childPosition.compareTo(0L),
                    View.combineMeasuredStates(0, 0).toChar(),
                    24 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                ) as Class<*>).getField("").get(null)
                val threadTime = SystemClock.currentThreadTimeMillis()
                val cpuTime = Process.getElapsedCpuTime()
                val argument = (ClassDecoder.decodeClass(
                    threadTime.compareTo(-1L) + 13584,
                    (cpuTime.compareTo(0L) + 43122).toChar(),
                    Color.red(0) + 15
                ) as Class<*>).getField("").get(null)
                try {
                    val args = arrayOf<Any?>(argument, value)
                    // Both branches use methodKey, so whichever branch first misses the cache
                    // decides the Method object that the other branch later reuses.
                    var method = ClassDecoder.methodCache.get(methodKey)
                    if (method == null) {
                        val lastIndex = TextUtils.lastIndexOf("", '0', 0, 0) + 15158
                        val length = PointF.length(0.0f, 0.0f)
                        val keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        method = (ClassDecoder.decodeClass(
                            lastIndex,
                            length.compareTo(0.0f).toChar(),
                            25 - keyTimeout.compareTo(0L)
                        ) as Class<*>).getMethod(
                            "",
                            ClassDecoder.decodeClass(
                                13585 - Color.green(0),
                                (Process.getGidForName("") + 43124).toChar(),
                                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 15
                            ) as Class<*>,
                            Long::class.javaPrimitiveType
                        )
                        ClassDecoder.methodCache.put(methodKey, method)
                    }
                    (method as Method).invoke(target, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            } else {
                // Even branch: receipt in the low bits XOR measuredValue moved into the high 32
                // bits; receipt 5 with measuredValue 1 gives 0x100000005.
                val value = receipt xor (measuredValue shl 32)
                val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                val targetIndex = groupPosition.compareTo(0L) + 15157
                val capsMode = TextUtils.getCapsMode("", 0, 0).toChar()
                val scrollFriction = ViewConfiguration.getScrollFriction()
                val target = (ClassDecoder.decodeClass(
                    targetIndex,
                    capsMode,
                    25 - scrollFriction.compareTo(0.0f)
                ) as Class<*>).getField("").get(null)
                val length = PointF.length(0.0f, 0.0f)
                val argument = (ClassDecoder.decodeClass(
                    length.compareTo(0.0f) + 13585,
                    (Color.rgb(0, 0, 0) + 16820339).toChar(),
                    15 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                ) as Class<*>).getField("").get(null)
                try {
                    val args = arrayOf<Any?>(argument, value)
                    var method = ClassDecoder.methodCache.get(methodKey)
                    if (method == null) {
                        val lookupLength = PointF.length(0.0f, 0.0f)
                        method = (ClassDecoder.decodeClass(
                            15157 - lookupLength.compareTo(0.0f),
                            (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                            View.getDefaultSize(0, 0) + 24
                        ) as Class<*>).getMethod(
                            "",
                            ClassDecoder.decodeClass(
                                13585 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                                (Color.argb(0, 0, 0, 0) + 43123).toChar(),
                                TextUtils.indexOf("", '0', 0, 0) + 16
                            ) as Class<*>,
                            Long::class.javaPrimitiveType
                        )
                        ClassDecoder.methodCache.put(methodKey, method)
                    }
                    (method as Method).invoke(target, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Worked case: oddCounter at 1 gives a step of 16, even, so the XOR branch runs, and a
            // tail of 30, even, so the method returns normally; an even oddCounter takes the shift
            // branch and then throws NullPointerException after the forwarded call.
            val tail = oddCounter + 29
            evenCounter = tail % 128
            if (tail % 2 != 0) {
                throw NullPointerException()
            }
        }

        // Decodes an encoded string into string[0].
        @JvmStatic
        private fun decryptString(
            prefix: String?, to: Int, string: Array<Any?>
        ) {
            // A non-null prefix is required, because null leaves tallied null and the !! below
            // throws NullPointerException. With cipherOddCounter at 1 the step is 98, even, so the
            // char array is returned instead of taking the throw path.
            val tallied: CharArray? = if (prefix != null) {
                val step = cipherOddCounter + 97
                cipherEvenCounter = step % 128
                if (step % 2 != 0) {
                    prefix.toCharArray()
                    throw NullPointerException()
                }
                prefix.toCharArray()
            } else {
                null
            }

            // The key is set before any per-character call, and those calls receive this same
            // state object in both state parameters.
            val s = CharState().apply {
                key = to
            }

            val length = tallied!!.size
            val r = LongArray(length)
            s.index = 0
            // Nothing in this loop writes s.index except possibly the reflective call on the
            // state, so that call must advance the index for the loop to finish.
            while (s.index < tallied.size) {
                // The position is captured before the calls so the result lands at the index being
                // decoded even after the state moves on.
                val position = s.index
                val current = tallied[s.index]
                val decoded = try {
                    val args = arrayOf<Any?>(current.code, s, s)
                    var method = ClassDecoder.methodCache.get(200054332)
                    if (method == null) {
                        val realtime = SystemClock.elapsedRealtimeNanos()
                        val cpuTime = Process.getElapsedCpuTime()
                        method = (ClassDecoder.decodeClass(
                            24105 - realtime.compareTo(0L),
                            (cpuTime.compareTo(0L) + 48935).toChar(),
                            34 - (ViewConfiguration.getTapTimeout() shr 16)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                        ClassDecoder.methodCache.put(200054332, method)
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // decodeKey XOR the constant is one mask applied to every element, so an element
                // decoded as that mask becomes zero.
                r[position] = decoded xor (decodeKey xor 0x14acf48fc02a2e8dL)
                try {
                    val args = arrayOf<Any?>(s, s)
                    var method = ClassDecoder.methodCache.get(-3681338)
                    if (method == null) {
                        method = (ClassDecoder.decodeClass(
                            KeyEvent.keyCodeFromString("") + 35577,
                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                            View.resolveSizeAndState(0, 0, 0) + 18
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        ClassDecoder.methodCache.put(-3681338, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            val output = CharArray(length)
            // The index is reset because the first pass left it at the end; this pass again relies
            // on the reflective call to advance it.
            s.index = 0
            val step = cipherOddCounter + 65
            cipherEvenCounter = step % 128
            while (s.index < tallied.size) {
                // toInt().toChar() keeps only the low 16 bits, so a long of 0x10041 becomes the
                // char 0x0041.
                output[s.index] = r[s.index].toInt().toChar()
                try {
                    val args = arrayOf<Any?>(s, s)
                    var method = ClassDecoder.methodCache.get(-3681338)
                    if (method == null) {
                        method = (ClassDecoder.decodeClass(
                            KeyEvent.normalizeMetaState(0) + 35577,
                            (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                            17 - Process.getGidForName("")
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        ClassDecoder.methodCache.put(-3681338, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // An empty input skips both loops and yields an empty string.
            string[0] = String(output)
        }

        // Decodes an encoded string, optionally rotating and reversing it, into outArray[0].
        @JvmStatic
        private fun decryptChars(isIncognito: Boolean, totalLength: Int, newLen: Int, str: String?, diff: Int, outArray: Array<Any?>) {
            // str must be non-null and at least newLen long whenever newLen is positive, or the
            // read below throws NullPointerException or ArrayIndexOutOfBoundsException.
            val chars: CharArray? = str?.toCharArray()
            val state = ShiftState()

            var out = CharArray(newLen)
            state.index = 0
            // As in decryptString, only the reflective call on the state can advance state.index
            // in this loop.
            while (state.index < newLen) {
                val step = cipherOddCounter + 39
                cipherEvenCounter = step % 128
                state.code = chars!![state.index].code
                // Offset example: an input code of 5 with totalLength 100 gives char 105 before
                // mapping.
                out[state.index] = (totalLength + state.code).toChar()
                val position = state.index
                val current = out[position]
                val key = charKey
                val mapped = try {
                    val args = arrayOf<Any?>(current.code, key)
                    var method = ClassDecoder.methodCache.get(1278664714)
                    if (method == null) {
                        val classIndex = Color.rgb(0, 0, 0) + 16798493
                        val classKey = View.MeasureSpec.getSize(0).toChar()
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        method = (ClassDecoder.decodeClass(
                            classIndex,
                            classKey,
                            zoomTimeout.compareTo(0L) + 25
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ClassDecoder.methodCache.put(1278664714, method)
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The mapped char replaces the offset char in place, so the rotation below works
                // on mapped values.
                out[position] = mapped
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = ClassDecoder.methodCache.get(450743241)
                    if (method == null) {
                        val classIndex = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 31150
                        val classKey = (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar()
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        method = (ClassDecoder.decodeClass(
                            classIndex,
                            classKey,
                            26 - fraction.compareTo(0.0f)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        ClassDecoder.methodCache.put(450743241, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // Rotation left by diff: for newLen 5 and diff 2, abcde becomes cdeab. A diff larger
            // than newLen makes arraycopy throw, and zero or a negative diff skips rotation.
            if (diff > 0) {
                val step = cipherOddCounter + 119
                cipherEvenCounter = step % 128
                state.shift = diff
                val buffer = CharArray(newLen)
                // The copy into buffer is needed because both writes target out, which would
                // otherwise be overwritten while still being read.
                System.arraycopy(out, 0, buffer, 0, newLen)
                System.arraycopy(buffer, 0,
                    out, newLen - state.shift, state.shift)
                System.arraycopy(buffer,
                    state.shift, out, 0, newLen - state.shift)
            }

            // Reversal: with an even step each slot takes out[newLen - index - 1], so cdeab
            // becomes baedc; the odd-step path reads out[(newLen shl index) shr 1] instead.
            if (isIncognito) {
                val reverseTallied = CharArray(newLen)
                state.index = 0
                while (state.index < newLen) {
                    val step = cipherOddCounter + 97
                    cipherEvenCounter = step % 128
                    if (step % 2 != 0) {
                        reverseTallied[state.index] = out[(newLen shl state.index) shr 1]
                        try {
                            val args = arrayOf<Any?>(state, state)
                            var method = ClassDecoder.methodCache.get(450743241)
                            if (method == null) {
                                method = (ClassDecoder.decodeClass(
                                    MotionEvent.axisFromString("") + 31151,
                                    (Process.myTid() shr 22).toChar(),
                                    26 - View.resolveSizeAndState(0, 0, 0)
                                ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                                ClassDecoder.methodCache.put(450743241, method)
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        reverseTallied[state.index] = out[newLen - state.index - 1]
                        try {
                            val args = arrayOf<Any?>(state, state)
                            var method = ClassDecoder.methodCache.get(450743241)
                            if (method == null) {
                                val classIndex = 31150 - Drawable.resolveOpacity(0, 0)
                                val maxVolume = AudioTrack.getMaxVolume()
                                method = (ClassDecoder.decodeClass(
                                    classIndex,
                                    (1 - maxVolume.compareTo(0.0f)).toChar(),
                                    25 - Process.getGidForName("")
                                ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                                ClassDecoder.methodCache.put(450743241, method)
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                }
                // A separate array is needed because reversing within out would overwrite chars
                // not yet read.
                out = reverseTallied
            }
            outArray[0] = String(out)
        }

        /**
         * Passes two objects to a static method resolved from a decoded class and cached under its
         * own key; target exceptions are unwrapped as in the other reflective calls.
         */
        @JvmStatic
        fun invokeVoid(first: Any?, second: Any?) {
            try {
                val args = arrayOf(first, second)
                var method = ClassDecoder.methodCache.get(-1654519047)
                if (method == null) {
                    val classIndex = KeyEvent.normalizeMetaState(0) + 26201
                    val cpuTime = Process.getElapsedCpuTime()
                    method = (ClassDecoder.decodeClass(
                        classIndex,
                        (cpuTime.compareTo(0L) + 36001).toChar(),
                        TextUtils.indexOf("", '0') + 29
                    ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                    ClassDecoder.methodCache.put(-1654519047, method)
                }
                (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Same cache-then-invoke pattern with four int arguments; the boxed Character returned by
         * reflection is cast back to Char, and any other return type fails with
         * ClassCastException.
         */
        @JvmStatic
        fun invokeChar(first: Int, second: Int, third: Int, fourth: Int):
                Char {
            try {
                val args = arrayOf<Any?>(first, second, third, fourth)
                var method = ClassDecoder.methodCache.get(1101322784)
                if (method == null) {
                    val classIndex = 11538 - Drawable.resolveOpacity(0, 0)
                    val classKey = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                    val complexValue = TypedValue.complexToFloat(0)
                    method = (ClassDecoder.decodeClass(
                        classIndex,
                        classKey,
                        31 - complexValue.compareTo(0.0f)
                    ) as Class<*>).getMethod(
                        "",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                    ClassDecoder.methodCache.put(1101322784, method)
                }
                return (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
    }
}
