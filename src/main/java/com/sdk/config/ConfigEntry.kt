/*
 * Holds one configuration record that Gson fills from JSON. It gives value equality and hashing
 * over all seven fields, plus a toString that labels each field. The labels are produced at call
 * time by decode, which unpacks int pairs into two 32-bit halves, runs sixteen rounds mixing them
 * with derived keys, and emits four chars per pair. Key derivation, the round step and the loop
 * advance are static methods reached by reflection through ClassRegistry, each looked up once and
 * then reused from ClassRegistry.methodCache. Every decode call uses its own CipherState and key
 * copy, so only that cache and the read-only ROUND_KEYS persist between calls.
 */
package com.sdk.config

import android.graphics.Color
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.s.l.CipherState
import com.sdk.loader.ClassRegistry
import java.lang.reflect.Method

/**
 * Gson sets the private fields reflectively, so a key missing from the JSON leaves its field null.
 */
class ConfigEntry {
    @SerializedName("tag")
    private var tag: String? = null
    @SerializedName("name")
    private var name: String? = null
    @SerializedName("implementations")
    private var implementations: List<ImplementationEntry>? = null
    @SerializedName("remove")
    private var remove: Boolean? = null
    @SerializedName("value")
    private var value: String? = null
    @SerializedName("update")
    private var update: String? = null
    @SerializedName("defaultValue")
    private var defaultValue: String? = null

    override fun equals(other: Any?): Boolean {
        // Identical references return true at once; a null or non-ConfigEntry argument returns
        // false.
        return if (this !== other) {
            if (other is ConfigEntry) {
                // Kotlin == is null-safe here: two nulls match, and null against a value does not.
                // The first mismatching field returns false.
                if (this.name != other.name)
                    return false

                if (this.tag != other.tag)
                    return false

                if (this.implementations != other.implementations)
                    return false

                if (this.update != other.update)
                    return false

                if (this.value != other.value)
                    return false

                if (this.defaultValue != other.defaultValue)
                    return false

                if (this.remove != other.remove)
                    return false

                return true
            }
            false
        } else
            true
    }

    /**
     * Like equals, accepts null in every field; a null field counts as 0.
     */
    override fun hashCode(): Int {
        // Fields are folded in the same order that equals checks them, multiplying by 31 at each
        // step, so any two entries that equals accepts get the same hash.
        var result = this.name?.hashCode() ?: 0
        result = 31 * result + (this.tag?.hashCode() ?: 0)
        result = 31 * result + (this.implementations?.hashCode() ?: 0)
        result = 31 * result + (this.update?.hashCode() ?: 0)
        result = 31 * result + (this.value?.hashCode() ?: 0)
        result = 31 * result + (this.defaultValue?.hashCode() ?: 0)
        return 31 * result + (this.remove?.hashCode() ?: 0)
    }

    override fun toString(): String {
        // 194 is only the starting capacity; the builder grows for longer values. Each label is
        // decoded and then interned, so repeated calls share one String per label text. For the
        // first label, Color.rgb(0, 0, 0) is 0xFF000000, or -16777216, so the length is -16777206
        // + 16777216 = 10 of the 12 chars that six ints yield.
        return StringBuilder(194)
            .append(
                decode(
                    intArrayOf(1031945089, -207975322, 308941633, 50554441, -1385679206, -25771538),
                    -16777206 - Color.rgb(0, 0, 0)
                ).intern()
            )
            .append(this.name)
            .append(
                decode(
                    intArrayOf(-2090432122, -270021237, -436085890, 2067675141),
                    ExpandableListView.getPackedPositionChild(0L) + 8
                ).intern()
            )
            .append(this.tag)
            .append(
                decode(
                    intArrayOf(
                        -1216910637, 84918263, -443564660, 853181950, 1081195298, 1413964402, 872238809,
                        -984739449, -651938692, -2021660575
                    ),
                    (ViewConfiguration.getTouchSlop() shr 8) + 19
                ).intern()
            )
            .append(this.implementations)
            .append(
                decode(
                    intArrayOf(-166998073, 539541193, 1418691543, -401079130, -1385679206, -25771538),
                    AndroidCharacter.getMirror('0').code - 38
                ).intern()
            )
            .append(this.update)
            .append(
                decode(
                    intArrayOf(1058629427, -446282180, 1525177628, 703555683, 1272049730, -203682686),
                    View.resolveSizeAndState(0, 0, 0) + 9
                ).intern()
            )
            .append(this.value)
            .append(
                decode(
                    intArrayOf(
                        -1009349738, 817206366, -1240543689, -1003157625, 91642193, 171940514, -378555810,
                        -1279387482
                    ),
                    16 - KeyEvent.getDeadChar(0, 0)
                ).intern()
            )
            .append(this.defaultValue)
            .append(
                decode(
                    intArrayOf(1421629952, 987580334, -2064357924, -1139602269, -1385679206, -25771538),
                    Color.green(0) + 10
                ).intern()
            )
            .append(this.remove)
            .append(
                decode(
                    intArrayOf(-938409994, -1948019832),
                    View.combineMeasuredStates(0, 0) + 1
                ).intern()
            )
            .toString()
    }

    private companion object {
        // 16 round keys followed by two output whitening keys
        private val ROUND_KEYS = IntArray(18)

        // Decrypts two chars per int of the encoded data and keeps the first `length` chars
        private fun decode(data: IntArray, length: Int): String {
            // state carries the two halves and the index into data; roundStep and advance read and
            // change it.
            val state = CipherState()
            val block = CharArray(4)
            // Each int yields two chars, so length must not exceed data.size * 2. data.size must
            // be even, because every pass reads two ints.
            val output = CharArray(data.size * 2)
            // The first transformed copy only sets the size of the working key array
            val sizedKeys = IntArray(ROUND_KEYS.size) { transformKey(ROUND_KEYS[it]) }
            val keys = IntArray(sizedKeys.size)
            val transformedKeys = IntArray(ROUND_KEYS.size) { transformKey(ROUND_KEYS[it]) }
            // keys is a per-call array, so permuteKeys can rearrange it without touching
            // ROUND_KEYS.
            System.arraycopy(transformedKeys, 0, keys, 0, sizedKeys.size)
            state.position = 0
            // The loop ends only because advance moves state.position. Each pass consumes
            // data[position] and data[position + 1] and writes four chars starting at position *
            // 2.
            while (state.position < data.size) {
                block[0] = (data[state.position] shr 16).toChar()
                block[1] = data[state.position].toChar()
                block[2] = (data[state.position + 1] shr 16).toChar()
                block[3] = data[state.position + 1].toChar()
                // Splitting an int into high and low chars and rejoining them restores the same
                // 32-bit value. For example, -1 gives 0xFFFF twice, and 0xFFFF0000 + 0xFFFF is -1
                // again. So left starts as data[position] and right as data[position + 1].
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // permuteKeys works on the same keys array before and after each block, so every
                // later block starts from the key order left by the one before.
                CipherState.permuteKeys(keys)
                for (round in 0 until 16) {
                    // Each round xors left with its round key and passes it through roundFunction
                    // and roundStep. The old right half then moves left and the step result goes
                    // right; reordering these assignments changes every output char.
                    state.left = state.left xor keys[round]
                    val mixed = CipherState.roundFunction(state.left)
                    val next = roundStep(state, mixed)
                    state.left = state.right
                    state.right = next
                }
                // The final swap undoes the exchange made by the last round, before keys[16] and
                // keys[17] are applied as output keys.
                val swap = state.left
                state.left = state.right
                state.right = swap
                state.right = state.right xor keys[16]
                state.left = state.left xor keys[17]
                // ushr keeps sign bits out of the high half; toChar keeps only the low 16 bits in
                // both cases.
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                CipherState.permuteKeys(keys)
                output[state.position * 2] = block[0]
                output[state.position * 2 + 1] = block[1]
                output[state.position * 2 + 2] = block[2]
                output[state.position * 2 + 3] = block[3]
                advance(state)
            }
            // Chars past length, left over from the last block, are dropped.
            return String(output, 0, length)
        }

        private fun transformKey(key: Int): Int {
            try {
                // The Method is looked up on the first call only and stored under a fixed key in
                // ClassRegistry.methodCache; later calls reuse it. The load arguments are computed
                // from platform calls.
                var method = ClassRegistry.methodCache[-778833248]
                if (method == null) {
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val uptime = SystemClock.uptimeMillis()
                    method = (ClassRegistry.load(
                        723 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                        (13202 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)).toChar(),
                        33 - (ViewConfiguration.getEdgeSlop() shr 16)
                    ) as Class<*>).getMethod("g", Int::class.javaPrimitiveType)
                    ClassRegistry.methodCache[-778833248] = method
                }
                // The target is static, so the receiver is null, and its boxed Integer result is
                // unboxed.
                return (method as Method).invoke(null, key) as Int
            } catch (e: Throwable) {
                // Reflection wraps failures of the invoked code in InvocationTargetException, so
                // its cause is rethrown; an error without a cause is rethrown unchanged.
                throw e.cause ?: e
            }
        }

        private fun roundStep(state: CipherState, value: Int): Int {
            try {
                var method = ClassRegistry.methodCache[756478215]
                if (method == null) {
                    method = (ClassRegistry.load(
                        10937 - TextUtils.indexOf("", '0'),
                        (ExpandableListView.getPackedPositionGroup(0L) + 33776).toChar(),
                        32 - KeyEvent.getDeadChar(0, 0)
                    ) as Class<*>).getMethod(
                        "f",
                        Any::class.java,
                        Int::class.javaPrimitiveType,
                        Any::class.java,
                        Any::class.java
                    )
                    ClassRegistry.methodCache[756478215] = method
                }
                // The same state object fills all three Any parameters; the returned Int becomes
                // the new right half in decode.
                return (method as Method).invoke(null, state, value, state, state) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Uses the same one-time lookup and unwrapping as transformKey. The call returns nothing
         * and acts only through state, which is how decode's loop moves forward.
         */
        private fun advance(state: CipherState) {
            try {
                var method = ClassRegistry.methodCache[-756737430]
                if (method == null) {
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    method = (ClassRegistry.load(
                        3937 - TextUtils.lastIndexOf("", '0'),
                        (-1 - TextUtils.indexOf("", '0')).toChar(),
                        60 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)
                    ) as Class<*>).getMethod("i", Any::class.java, Any::class.java)
                    ClassRegistry.methodCache[-756737430] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
    }

}
