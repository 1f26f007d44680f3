/*
 * Plays one of two prebuilt tone clips for a given AudioAlertType. At construction, the injected
 * ToneGenerator builds a single tone and a three-segment sequence joined with Sound.append. play()
 * looks up the type's slot in AlertTypeMapping.switchMap, picks the clip for slot 1 or 2, and
 * starts a fresh AudioTrack from it. The two private decode helpers produce the method names that
 * play() and the mapping's initializer call on AudioAlertType by reflection. Each helper Method
 * they use is fetched from ReflectionCache.cache under a fixed integer key, loaded through
 * ReflectionCache.loadClass only on a miss, and stored for later calls.
 */
package com.sdk.sound

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.sdk.reflect.ReflectionCache
import com.sdk.strings.ByteCipherState
import com.sdk.strings.CharCipherState
import com.stripe.hardware.status.AudioAlertType
import com.stripe.jvmcore.dagger.ForApplication
import java.lang.reflect.Method
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Scoped as a singleton, so the clips below are generated once per injector and shared by every
 * caller of play().
 */
@Singleton
internal class AlertPlayer @Inject constructor(
    sampleBuilder: ToneGenerator,
    @ForApplication private val context: Context
) : AudioAlertPlayer {
    /**
     * Its init block runs initTable when the class is initialized, before any decode call can read
     * table.
     */
    companion object {
        /**
         * Source chars for decode; when non-null, every char is first remapped into a fresh array,
         * so table itself is never changed by decoding.
         */
        private var table: CharArray? = null

        init {
            initTable()
        }

        private val TAG = AlertPlayer::class.simpleName

        @JvmStatic
        fun initTable() {
            table = charArrayOf()
        }

        // Resolves an obfuscated string through helpers that are looked up reflectively and cached.
        @JvmStatic
        private fun decode(text: String?, reverse: Boolean, params: IntArray): String {
            // A null text skips the chained per-character pass below and leaves the sliced chars
            // as they are.
            val bytes = text?.toByteArray(charset(""))
            val state = ByteCipherState()
            // params is read in fixed order: start offset into the table, result length,
            // subtractive shift, then rotation count.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var source = table
            if (source != null) {
                val mapped = CharArray(source.size)
                for (index in source.indices) {
                    mapped[index] = try {
                        // The Method is looked up in ReflectionCache.cache first and only loaded
                        // and stored on a miss; every helper below follows the same pattern.
                        var method = ReflectionCache.cache[1537573807]
                        if (method == null) {
                            method = (ReflectionCache.loadClass(
                                (KeyEvent.getMaxKeyCode() shr 16) + 818,
                                ExpandableListView.getPackedPositionGroup(0L).toChar(),
                                View.combineMeasuredStates(0, 0) + 15
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            ReflectionCache.cache[1537573807] = method
                        }
                        (method as Method).invoke(null, source[index].code) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps a thrown exception in InvocationTargetException;
                        // rethrowing its cause surfaces the helper's own exception, falling back
                        // to e when there is no cause.
                        throw e.cause ?: e
                    }
                }
                source = mapped
            }
            // Slices length chars starting at offset out of the possibly remapped table; offset
            // plus length must stay within it or arraycopy throws IndexOutOfBoundsException.
            var chars = CharArray(length)
            System.arraycopy(source, offset, chars, 0, length)
            if (bytes != null) {
                val decoded = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                // Each byte of text chooses a helper: a byte equal to 1 selects the first
                // two-argument helper, any other value the second, and both receive the current
                // char and the previously decoded one; text must have at least length bytes.
                while (state.index < length) {
                    if (bytes[state.index].toInt() == 1) {
                        val position = state.index
                        val current = chars[state.index]
                        decoded[position] = try {
                            var method = ReflectionCache.cache[1219040658]
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    KeyEvent.normalizeMetaState(0) + 37081,
                                    (41897 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar(),
                                    View.MeasureSpec.getMode(0) + 21
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.cache[1219040658] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        val position = state.index
                        val current = chars[state.index]
                        decoded[position] = try {
                            var method = ReflectionCache.cache[-539299562]
                            if (method == null) {
                                val classId = TextUtils.lastIndexOf("", '0') + 25456
                                val minVolume = AudioTrack.getMinVolume()
                                val threadTime = SystemClock.currentThreadTimeMillis()
                                method = (ReflectionCache.loadClass(
                                    classId,
                                    (30061 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)).toChar(),
                                    28 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                                ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                ReflectionCache.cache[-539299562] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    // The freshly decoded char becomes the chaining input for the next position.
                    previous = decoded[state.index]
                    // No increment of state.index appears in this loop; the index changes only
                    // through this reflected call, which receives state as both arguments.
                    try {
                        var method = ReflectionCache.cache[1247452285]
                        if (method == null) {
                            val classId = 14827 - ImageFormat.getBitsPerPixel(0)
                            val classKey = ((ViewConfiguration.getKeyRepeatDelay() shr 16) + 57399).toChar()
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            method = (ReflectionCache.loadClass(
                                classId,
                                classKey,
                                34 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
                            ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                            ReflectionCache.cache[1247452285] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                chars = decoded
            }
            // Rotates left by rotation, e.g. "abcde" with rotation 2: split is 3, "ab" moves to
            // the end and "cde" to the front, giving "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Copies back to front into a new array, e.g. "abc" becomes "cba".
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    state.index++
                }
                chars = reversed
            }
            // Subtracts params[2], the same value as shift, from every char code, e.g. 'd' (100)
            // with shift 3 becomes 'a' (97).
            if (shift > 0) {
                state.index = 0
                while (state.index < length) {
                    chars[state.index] = (chars[state.index].code - params[2]).toChar()
                    state.index++
                }
            }
            return String(chars)
        }
    }

    /**
     * A single 500 ms tone, built once and reused by every play() that resolves to slot 1.
     */
    private val successSound = sampleBuilder
        .generateTone(500.toDuration(DurationUnit.MILLISECONDS), 1500.0, 1f)

    /**
     * Three 200 ms segments, 600 ms in all through Sound.append's duration sum; the middle one
     * uses 0.0 and 0f where the outer two use 750.0 and 1f, and append throws if the generator
     * returns differing formats.
     */
    private val alertSound = sampleBuilder
        .generateTone(200.toDuration(DurationUnit.MILLISECONDS), 750.0, 1f)
        .append(sampleBuilder.generateTone(200.toDuration(DurationUnit.MILLISECONDS), 0.0, 0f))
        .append(sampleBuilder.generateTone(200.toDuration(DurationUnit.MILLISECONDS), 750.0, 1f))

    override fun play(type: AudioAlertType) {
        // The first read of switchMap triggers AlertTypeMapping's init block, which fills the
        // table before it is indexed.
        val mapping = AlertTypeMapping.switchMap
        val ordinal = try {
            // Invokes a no-argument method on type, named by decode, and uses its Int result as
            // the index into mapping.
            AudioAlertType::class.java.getMethod(decode("", false, intArrayOf())).invoke(type) as Int
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // Slots left at 0, whether never mapped or skipped when a constant was missing, fall to
        // else and throw NoWhenBranchMatchedException.
        val sound: Sound = when (mapping[ordinal]) {
            1 -> successSound
            2 -> alertSound
            else -> throw NoWhenBranchMatchedException()
        }
        // Each call builds a new static AudioTrack holding the whole clip and starts it at once,
        // so overlapping calls play on separate tracks.
        sound.toAudioTrack().play()
    }

    // Maps alert type ordinals to the sound slot used in play().
    object AlertTypeMapping {
        /**
         * Key fields read by decode; they start at zero and are set by initKeys, which the init
         * block calls before its first decode.
         */
        private var keyLong: Long = 0L
        private var keyInt: Int = 0
        private var keyChar: Char = '\u0000'

        /**
         * Indexed by the Int that the reflected AudioAlertType method returns: 1 selects
         * successSound, 2 alertSound, 0 is unmapped.
         */
        @JvmField
        val switchMap: IntArray

        init {
            initKeys()
            // Sized to the count of AudioAlertType constants, with every slot starting at 0.
            val mapping = IntArray(AudioAlertType.values().size)
            // NoSuchFieldError arises when the referenced enum constant is absent at runtime;
            // catching it leaves that slot at 0 instead of failing class initialization.
            try {
                val type = AudioAlertType.SUCCESS
                val ordinal = try {
                    val mask = Color.blue(0).toChar()
                    // mask and offset come from platform calls and are passed to decode as the
                    // salt mask and key offset.
                    val offset = (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 513046066
                    AudioAlertType::class.java.getMethod(decode("", "", "", mask, offset)).invoke(type) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // SUCCESS gets slot 1, which play() maps to successSound.
                mapping[ordinal] = 1
            } catch (e: NoSuchFieldError) {
            }
            try {
                val type = AudioAlertType.ALERT
                val ordinal = try {
                    val mask = Color.argb(0, 0, 0, 0).toChar()
                    val offset = AndroidCharacter.getMirror('0').code + 513046018
                    AudioAlertType::class.java.getMethod(decode("", "", "", mask, offset)).invoke(type) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // ALERT gets slot 2, which play() maps to alertSound.
                mapping[ordinal] = 2
            } catch (e: NoSuchFieldError) {
            }
            switchMap = mapping
        }

        @JvmStatic
        fun initKeys() {
            // Fixed values; inside decode each is xored with the same 64-bit constant before it
            // takes part in the result.
            keyLong = 4319673541256117269L
            keyInt = 387265845
            keyChar = '\u3535'
        }

        // Resolves an obfuscated string through helpers that are looked up reflectively and cached.
        private fun decode(key: String, data: String, salt: String, mask: Char, offset: Int): String {
            // Works on copies of salt and key, so the arguments are never modified; salt needs at
            // least one char and key at least three for the adjustments below.
            val saltChars = salt.toCharArray()
            val dataChars = data.toCharArray()
            val keyChars = key.toCharArray()
            val state = CharCipherState()
            val saltTable = CharArray(saltChars.size)
            val keyTable = CharArray(keyChars.size)
            System.arraycopy(saltChars, 0, saltTable, 0, saltChars.size)
            System.arraycopy(keyChars, 0, keyTable, 0, keyChars.size)
            saltTable[0] = (saltTable[0].code xor mask.code).toChar()
            // offset.toChar() keeps only the low 16 bits of offset before they are added to the
            // third key char.
            keyTable[2] = (keyTable[2].code + offset.toChar().code).toChar()
            val result = CharArray(dataChars.size)
            state.index = 0
            while (state.index < dataChars.size) {
                // keyIndex and saltIndex come from two one-argument reflected helpers given state;
                // they index keyTable and saltTable directly, so they must fall inside those
                // arrays.
                val keyIndex = try {
                    var method = ReflectionCache.cache[-960220239]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            ExpandableListView.getPackedPositionChild(0L) + 28447,
                            (TextUtils.indexOf("", '0', 0, 0) + 1).toChar(),
                            32 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache[-960220239] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val saltIndex = try {
                    var method = ReflectionCache.cache[-935421739]
                    if (method == null) {
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        method = (ReflectionCache.loadClass(
                            15851 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                            Color.alpha(0).toChar(),
                            Color.green(0) + 37
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache[-935421739] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Cycles through the first four salt slots, e.g. position 5 reads slot 1, and
                // scales the char by 32718; salt therefore needs four chars once data reaches
                // four.
                val mixed = saltTable[state.index % 4].code * 32718
                val keyChar1 = keyTable[keyIndex]
                try {
                    var method = ReflectionCache.cache[627531266]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            View.combineMeasuredStates(0, 0) + 38791,
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            28 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                        ) as Class<*>).getMethod("", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache[627531266] = method
                    }
                    (method as Method).invoke(null, state, mixed, keyChar1.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixed2 = saltTable[saltIndex].code * 32718
                val keyChar2 = keyTable[keyIndex]
                // The Char this helper returns from mixed2 and the key char overwrites keyTable at
                // saltIndex just below.
                val replaced = try {
                    var method = ReflectionCache.cache[-1548294075]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            11670 - View.resolveSizeAndState(0, 0, 0),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                            38 - ExpandableListView.getPackedPositionChild(0L)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache[-1548294075] = method
                    }
                    (method as Method).invoke(null, mixed2, keyChar2.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Both tables are updated in place, so later positions see the changes: keyTable
                // takes replaced at saltIndex, and saltTable takes state.current at the same slot.
                keyTable[saltIndex] = replaced
                saltTable[saltIndex] = state.current
                val position = state.index
                val dataChar = dataChars[state.index]
                // The output char is saltTable[saltIndex] xor the data char, further xored with
                // three key terms, each unmasked by the shared constant and narrowed;
                // toInt().toChar() keeps the low 16 bits.
                result[position] = ((saltTable[saltIndex].code xor dataChar.code).toLong()
                        xor (keyLong xor 0x51b9e4ad17153535L)
                        xor (keyInt.toLong() xor 0x51b9e4ad17153535L).toInt().toLong()
                        xor (keyChar.code.toLong() xor 0x51b9e4ad17153535L).toInt().toChar().code.toLong())
                    .toInt().toChar()
                // Advanced only at the end of each pass, after the helpers above have read state
                // for this position.
                state.index++
            }
            return String(result)
        }
    }
}
