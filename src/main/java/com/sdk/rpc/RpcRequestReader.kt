/*
 * Builds an RpcRequestEnvelope from an RpcRequest by reading seven public fields of the request
 * through reflection, plus the caller's label. Every class and field name is produced at runtime
 * by one of two private decoders, decodeWithKey or decodeFromTable, and each writes its result
 * into a one-element out array. Both decoders hand their per-character or per-value work to static
 * methods that are looked up once through MethodRegistry.loadClass and then kept in
 * MethodRegistry.methodCache under fixed integer keys. The seed fields and tables are object-level
 * vars read by both decoders. When the request has no device or version record, read builds a
 * default one through a synthetic constructor.
 */
package com.sdk.rpc

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.sdk.bridge.MethodRegistry
import com.sdk.codec.DecodeCursor
import com.sdk.codec.KeyedDecoder
import com.stripe.proto.model.common.DeviceInfo
import com.stripe.proto.model.common.VersionInfoPb
import com.stripe.proto.net.rpc.base.RpcRequest
import java.lang.reflect.Method
import kotlin.jvm.internal.DefaultConstructorMarker
import okio.ByteString

/**
 * Copies the fields of an [RpcRequest] into an [RpcRequestEnvelope]. Class and field
 * names are stored encoded and resolved at runtime through reflection.
 */
object RpcRequestReader {
    /**
     * Read by decodeFromTable and passed unchanged to the cached builder call as its seed.
     */
    private var builderSeed = -551501173
    /**
     * Passed to the cached length transform. When a table supplies the length instead, it is xored
     * with TABLE_MASK and added to the table entry.
     */
    private var lengthSeed = 1418968240
    /**
     * Xored with TABLE_MASK, it offsets indexKey when locating shortTable entries and when setting
     * the cursor start. Its raw value also seeds the byte-table position lookup.
     */
    private var indexSeed = -231128383
    /**
     * Feeds decodeWithKey twice: xored with a constant for KeyedDecoder.prepare, and unchanged as
     * the third argument of every per-char transform.
     */
    private var charKey = 5889538231148518820L
    /**
     * Read only on decodeFromTable paths where byteTable is null.
     */
    private var shortTable: ShortArray? = null
    /**
     * Starts non-null, so decodeFromTable takes its byte-table branches unless this field is set
     * to null.
     */
    private var byteTable: ByteArray? = byteArrayOf()

    /**
     * Every table entry and seed is xored with this mask and then truncated to the width it needs,
     * so only the mask's low bits affect any one value.
     */
    private val TABLE_MASK = 0x8d0172e85493bce2uL.toLong()

    /**
     * Each field read follows the same pattern: decode the class name, call Class.forName, decode
     * a field name, call getField, then call get or getLong on the request. Any failed lookup or
     * cast propagates to the caller. The platform and clock calls around each decode only supply
     * the integer keys passed to the decoders.
     */
    @JvmStatic
    fun read(label: String, request: RpcRequest): RpcRequestEnvelope {
        val length = PointF.length(0.0f, 0.0f)
        val classKey = 1 - signOf(length)
        val classOut = arrayOfNulls<Any>(1)
        decodeWithKey("", classKey, classOut)
        // The class name is decoded once and reused for every Class.forName call below, so every
        // field lookup targets the same class.
        val requestClassName = classOut[0] as String

        val firstNumberClass = Class.forName(requestClassName)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        val firstNumberOut = arrayOfNulls<Any>(1)
        // The five keys come first and the out array last. The decoded string names the first long
        // field.
        decodeFromTable(
            (1 - signOf(elapsedRealtime)).toShort(),
            (1 - signOf(zoomControlsTimeout)).toByte(),
            -81 - TextUtils.indexOf("", '0', 0),
            1951171071 - KeyEvent.getModifierMetaStateMask().toByte(),
            1498743261 - (ViewConfiguration.getEdgeSlop() shr 16),
            firstNumberOut
        )
        // getLong reads a primitive field widened to long. A reference-typed field makes it throw
        // IllegalArgumentException.
        val firstNumber = firstNumberClass.getField(firstNumberOut[0] as String).getLong(request)

        val firstTextClass = Class.forName(requestClassName)
        val firstTextKey = 1 - Color.green(0)
        val firstTextOut = arrayOfNulls<Any>(1)
        decodeWithKey("", firstTextKey, firstTextOut)
        // get returns the boxed field value. The nullable cast lets a missing string reach the
        // envelope as null.
        val firstText = firstTextClass.getField(firstTextOut[0] as String).get(request) as String?

        val secondTextClass = Class.forName(requestClassName)
        val deadChar = KeyEvent.getDeadChar(0, 0).toShort()
        val complexToFloat = TypedValue.complexToFloat(0)
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
        val secondTextOut = arrayOfNulls<Any>(1)
        decodeFromTable(
            deadChar,
            signOf(complexToFloat).toByte(),
            -65 - signOf(elapsedRealtimeNanos),
            1934393859 - Color.rgb(0, 0, 0),
            1498743261 - signOf(packedPositionForChild),
            secondTextOut
        )
        val secondText = secondTextClass.getField(secondTextOut[0] as String).get(request) as String?

        val deviceInfoClass = Class.forName(requestClassName)
        val deviceInfoKey = 1 - Color.argb(0, 0, 0, 0)
        val deviceInfoOut = arrayOfNulls<Any>(1)
        decodeWithKey("", deviceInfoKey, deviceInfoOut)
        // Unlike the text fields, a null device record is not passed on: the block below replaces
        // it with a default-constructed instance.
        var deviceInfo = deviceInfoClass.getField(deviceInfoOut[0] as String).get(request) as DeviceInfo?
        if (deviceInfo == null) {
            deviceInfo = try {
                // Default instance built through the synthetic constructor with an all-defaults mask.
                val arguments = arrayOfNulls<Any>(18)
                // Bit n of the mask marks parameter n as defaulted. 65535 sets bits 0 to 15,
                // covering the sixteen value parameters in types[0..15], so every null placed
                // there gives way to its default. Slot 17, the marker, stays null.
                arguments[16] = 65535
                val scrollFriction = ViewConfiguration.getScrollFriction()
                val maxVolume = AudioTrack.getMaxVolume()
                val infoClassOut = arrayOfNulls<Any>(1)
                decodeFromTable(
                    (signOf(scrollFriction) - 1).toShort(),
                    View.MeasureSpec.getMode(0).toByte(),
                    KeyEvent.keyCodeFromString("") - 42,
                    Color.red(0) + 1951171066,
                    signOf(maxVolume) + 1498743276,
                    infoClassOut
                )
                // The owning class and the non-String, non-ByteString parameter types are loaded
                // by decoded name. The types array must match the declared signature slot for
                // slot, or getDeclaredConstructor throws NoSuchMethodException.
                val infoClass = Class.forName(infoClassOut[0] as String)
                val types = arrayOfNulls<Class<*>>(18)
                val packedPositionForChild1 = ExpandableListView.getPackedPositionForChild(0, 0)
                val minVolume = AudioTrack.getMinVolume()
                val firstTypeOut = arrayOfNulls<Any>(1)
                decodeFromTable(
                    (signOf(packedPositionForChild1) + 1).toShort(),
                    signOf(minVolume).toByte(),
                    Drawable.resolveOpacity(0, 0) - 30,
                    1951171066 - Color.blue(0),
                    1498743316 - (KeyEvent.getMaxKeyCode() shr 16),
                    firstTypeOut
                )
                types[0] = Class.forName(firstTypeOut[0] as String)
                types[1] = String::class.java
                val secondTypeKey = (ViewConfiguration.getTapTimeout() shr 16) + 1
                val secondTypeOut = arrayOfNulls<Any>(1)
                decodeWithKey("", secondTypeKey, secondTypeOut)
                types[2] = Class.forName(secondTypeOut[0] as String)
                val thirdTypeOut = arrayOfNulls<Any>(1)
                decodeFromTable(
                    TextUtils.indexOf("", "", 0, 0).toShort(),
                    ExpandableListView.getPackedPositionType(0L).toByte(),
                    Drawable.resolveOpacity(0, 0) - 36,
                    1951171066 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    1498743367 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    thirdTypeOut
                )
                types[3] = Class.forName(thirdTypeOut[0] as String)
                types[4] = String::class.java
                types[5] = String::class.java
                types[6] = String::class.java
                types[7] = String::class.java
                val fourthTypeOut = arrayOfNulls<Any>(1)
                decodeFromTable(
                    (ViewConfiguration.getPressedStateDuration() shr 16).toShort(),
                    TextUtils.getTrimmedLength("").toByte(),
                    -28 - (Process.myTid() shr 22),
                    1951171066 - Color.red(0),
                    1498743411 - ExpandableListView.getPackedPositionChild(0L),
                    fourthTypeOut
                )
                types[8] = Class.forName(fourthTypeOut[0] as String)
                types[9] = String::class.java
                types[10] = String::class.java
                types[11] = String::class.java
                types[12] = String::class.java
                types[13] = String::class.java
                val maxVolume1 = AudioTrack.getMaxVolume()
                val fifthTypeKey = signOf(maxVolume1)
                val fifthTypeOut = arrayOfNulls<Any>(1)
                decodeWithKey("", fifthTypeKey, fifthTypeOut)
                types[14] = Class.forName(fifthTypeOut[0] as String)
                types[15] = ByteString::class.java
                types[16] = Int::class.javaPrimitiveType
                // The trailing int mask and DefaultConstructorMarker are the two extra parameters
                // of a Kotlin synthetic default constructor.
                types[17] = DefaultConstructorMarker::class.java
                infoClass.getDeclaredConstructor(*types).newInstance(*arguments) as DeviceInfo
            } catch (e: Throwable) {
                // Reflective failures arrive wrapped, for example in InvocationTargetException.
                // Rethrowing the cause surfaces the underlying exception, and the throwable itself
                // is rethrown when it has no cause.
                throw e.cause ?: e
            }
        }

        val versionInfoClass = Class.forName(requestClassName)
        val versionInfoKey = -KeyEvent.getModifierMetaStateMask().toByte()
        val versionInfoOut = arrayOfNulls<Any>(1)
        decodeWithKey("", versionInfoKey, versionInfoOut)
        var versionInfo = versionInfoClass.getField(versionInfoOut[0] as String).get(request) as VersionInfoPb?
        if (versionInfo == null) {
            versionInfo = try {
                // Default instance built through the synthetic constructor with an all-defaults mask.
                val arguments = arrayOfNulls<Any>(6)
                // Mask 15 sets bits 0 to 3, one per value parameter in types[0..3], so all four
                // take their defaults.
                arguments[4] = 15
                // Parameter 2 is a primitive int, and Constructor.newInstance cannot unbox null
                // into it. A placeholder 0 is therefore supplied even though the mask marks it as
                // defaulted.
                arguments[2] = 0
                val pbClassKey = View.getDefaultSize(0, 0) + 1
                val pbClassOut = arrayOfNulls<Any>(1)
                decodeWithKey("", pbClassKey, pbClassOut)
                val pbClass = Class.forName(pbClassOut[0] as String)
                val types = arrayOfNulls<Class<*>>(6)
                val firstTypeKey = Color.green(0) + 1
                val firstTypeOut = arrayOfNulls<Any>(1)
                decodeWithKey("", firstTypeKey, firstTypeOut)
                types[0] = Class.forName(firstTypeOut[0] as String)
                types[1] = String::class.java
                types[2] = Int::class.javaPrimitiveType
                types[3] = ByteString::class.java
                types[4] = Int::class.javaPrimitiveType
                types[5] = DefaultConstructorMarker::class.java
                pbClass.getDeclaredConstructor(*types).newInstance(*arguments) as VersionInfoPb
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        val thirdTextClass = Class.forName(requestClassName)
        val thirdTextKey = -KeyEvent.getModifierMetaStateMask().toByte()
        val thirdTextOut = arrayOfNulls<Any>(1)
        decodeWithKey("", thirdTextKey, thirdTextOut)
        val thirdText = thirdTextClass.getField(thirdTextOut[0] as String).get(request) as String?

        val secondNumberClass = Class.forName(requestClassName)
        val secondNumberOut = arrayOfNulls<Any>(1)
        decodeFromTable(
            (TextUtils.indexOf("", '0', 0, 0) + 1).toShort(),
            Color.alpha(0).toByte(),
            -73 - View.resolveSize(0, 0),
            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1951171079,
            1498743465 - (ViewConfiguration.getWindowTouchSlop() shr 8),
            secondNumberOut
        )
        val secondNumber = secondNumberClass.getField(secondNumberOut[0] as String).getLong(request)
        // Arguments follow the envelope's positional order. Swapping two values of the same type,
        // such as the three strings or the two longs, would still compile but would put data in
        // the wrong place.
        return RpcRequestEnvelope(
            firstNumber,
            firstText,
            secondText,
            deviceInfo,
            versionInfo,
            thirdText,
            secondNumber,
            label
        )
    }

    /** Decodes a string keyed by [charKey]; the first four chars of the decoded buffer are a header. */
    private fun decodeWithKey(source: String?, key: Int, out: Array<Any?>) {
        // A null source gives a null char array, which is handed to KeyedDecoder.prepare as is.
        val chars = source?.toCharArray()
        val state = KeyedDecoder()
        // prepare builds the working buffer from charKey (xored with a constant), the source chars
        // and the per-call key. The loop then rewrites that buffer in place.
        val decoded = KeyedDecoder.prepare(charKey xor 0xa42fbdf12ae53311uL.toLong(), chars, key)
        // Decoding starts after the four header chars, which serve only as mixing inputs.
        state.position = 4
        // The loop body never advances state.position itself. Progress depends on the second
        // cached method, which receives state and must move it forward; otherwise the same index
        // would repeat.
        while (state.position < decoded.size) {
            state.offset = state.position - 4
            val target = state.position
            // Each body char is xored with one header char, cycling by position. For example,
            // position 4 uses header 0, position 5 uses header 1, and position 8 uses header 0
            // again.
            val mixed = (decoded[state.position].code xor decoded[state.position % 4].code).toLong()
            val offset = state.offset.toLong()
            val seed = charKey
            val value: Char
            try {
                // The per-char transform is resolved once and cached under 2140962469. Later
                // iterations and later calls reuse the stored Method without loading its class
                // again.
                var method = MethodRegistry.methodCache[2140962469]
                if (method == null) {
                    val classKey = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 799
                    val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    method = (MethodRegistry.loadClass(
                        classKey,
                        signOf(complexToFraction).toChar(),
                        View.MeasureSpec.getMode(0) + 19
                    ) as Class<*>)
                        .getMethod("", Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
                    MethodRegistry.methodCache[2140962469] = method
                }
                // Called statically with the mixed value, the char's offset past the header
                // (position minus 4) and charKey. The result must be a Char, or the cast throws.
                value = (method as Method).invoke(null, mixed, offset, seed) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Only body positions are overwritten. Header slots 0 to 3 are never written, so every
            // char mixes with the original header values.
            decoded[target] = value
            // Invoked with state as both arguments, and its result is discarded. It is the only
            // call in the loop that can change state.position or state.offset before the next
            // pass.
            try {
                var method = MethodRegistry.methodCache[505755465]
                if (method == null) {
                    method = (MethodRegistry.loadClass(
                        8827 - TextUtils.indexOf("", '0', 0, 0),
                        ((ViewConfiguration.getJumpTapTimeout() shr 16) + 41177).toChar(),
                        Color.green(0) + 53
                    ) as Class<*>)
                        .getMethod("", Any::class.java, Any::class.java)
                    MethodRegistry.methodCache[505755465] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        // The header is dropped from the result. For example, a 10-char buffer yields the 6 chars
        // at positions 4 to 9.
        out[0] = String(decoded, 4, decoded.size - 4)
    }

    /** Decodes a string from [byteTable] or, when that is missing, from [shortTable]. */
    private fun decodeFromTable(shift: Short, flip: Byte, lengthKey: Int, builderKey: Int, indexKey: Int, out: Array<Any?>) {
        val cursor = DecodeCursor()
        val builder = StringBuilder()
        // lengthSeed is passed with lengthKey to the cached int transform, which returns either
        // the string length or -1.
        val seed = lengthSeed
        var length: Int
        try {
            // Key -331825826 is shared with the index lookup further down, so whichever of the two
            // resolves first fills the cache for both.
            var method = MethodRegistry.methodCache[-331825826]
            if (method == null) {
                val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                method = (MethodRegistry.loadClass(
                    signOf(packedPositionForGroup) + 13214,
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 27
                ) as Class<*>)
                    .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                MethodRegistry.methodCache[-331825826] = method
            }
            length = (method as Method).invoke(null, lengthKey, seed) as Int
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // tableFlag is 1 only when the transform returns -1. In that case the length is read from
        // a table instead, and the flag later shifts the start index by one.
        val tableFlag = if (length == -1) 1 else 0
        if (tableFlag != 0) {
            // byteTable is passed element by element through a cached byte transform. The result
            // is then only checked for null, and that check decides between the byte and short
            // tables.
            var bytes = byteTable
            if (bytes != null) {
                val decodedBytes = ByteArray(bytes.size)
                for (index in bytes.indices) {
                    val raw = bytes[index]
                    val decodedByte: Byte
                    try {
                        var method = MethodRegistry.methodCache[696321519]
                        if (method == null) {
                            val classKey = 30613 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                            val complexToFloat = TypedValue.complexToFloat(0)
                            val complexToFloat1 = TypedValue.complexToFloat(0)
                            method = (MethodRegistry.loadClass(
                                classKey,
                                (signOf(complexToFloat) + 49352).toChar(),
                                18 - signOf(complexToFloat1)
                            ) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType)
                            MethodRegistry.methodCache[696321519] = method
                        }
                        decodedByte = (method as Method).invoke(null, raw.toInt()) as Byte
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedBytes[index] = decodedByte
                }
                bytes = decodedBytes
            }
            // Taken whenever byteTable is non-null. shortTable is read only when byteTable is
            // null.
            if (bytes != null) {
                val table = byteTable
                val indexSeedValue = indexSeed
                val position: Int
                try {
                    var method = MethodRegistry.methodCache[-331825826]
                    if (method == null) {
                        method = (MethodRegistry.loadClass(
                            13214 - (Process.myTid() shr 22),
                            (Process.myTid() shr 22).toChar(),
                            (KeyEvent.getMaxKeyCode() shr 16) + 27
                        ) as Class<*>)
                            .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        MethodRegistry.methodCache[-331825826] = method
                    }
                    // position is an index into the raw byteTable, not into the transformed copy.
                    position = (method as Method).invoke(null, indexKey, indexSeedValue) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The stored entry and lengthSeed are each xored with TABLE_MASK and truncated,
                // and their sum is cut back to a signed byte. A length found this way therefore
                // lies between -128 and 127.
                length = ((table!![position].toLong() xor TABLE_MASK).toInt().toByte() +
                        (lengthSeed.toLong() xor TABLE_MASK).toInt()).toByte().toInt()
            } else {
                // The short-table variant offsets indexKey by the unmasked indexSeed and truncates
                // to a signed short, giving a range of -32768 to 32767.
                length = ((shortTable!![indexKey + (indexSeed.toLong() xor TABLE_MASK).toInt()].toLong() xor TABLE_MASK).toInt().toShort() +
                        (lengthSeed.toLong() xor TABLE_MASK).toInt()).toShort().toInt()
            }
        }
        // A zero or negative length skips decoding entirely, and out receives an empty string.
        if (length > 0) {
            // The start index is built from indexKey, length and the unmasked indexSeed, plus one
            // when the length came from a table. The loop below then reads the table counting down
            // from there.
            cursor.index = indexKey + length - 2 + (indexSeed.toLong() xor TABLE_MASK).toInt() + tableFlag
            val builderSeedValue = builderSeed
            val target: Any
            try {
                var method = MethodRegistry.methodCache[1603498399]
                if (method == null) {
                    method = (MethodRegistry.loadClass(
                        Color.green(0) + 20463,
                        TextUtils.getCapsMode("", 0, 0).toChar(),
                        25 - View.resolveSize(0, 0)
                    ) as Class<*>)
                        .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java)
                    MethodRegistry.methodCache[1603498399] = method
                }
                // The cached call receives the cursor, builderKey, builderSeed and the builder.
                // Its return value is cast to StringBuilder and then receives cursor.current, so
                // the call must leave cursor.current set to the first char.
                target = (method as Method).invoke(null, cursor, builderKey, builderSeedValue, builder)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            (target as StringBuilder).append(cursor.current)
            cursor.previous = cursor.current
            var bytes = byteTable
            if (bytes != null) {
                val decodedBytes = ByteArray(bytes.size)
                for (index in bytes.indices) {
                    decodedBytes[index] = (bytes[index].toLong() xor TABLE_MASK).toInt().toByte()
                }
                bytes = decodedBytes
            }
            // useBytes depends only on byteTable being non-null.
            val useBytes = if (bytes != null) 1 else 0
            cursor.counter = 1
            // counter starts at 1 because the first char is already appended. For example, length
            // 3 gives exactly two more appends and a 3-char result.
            while (cursor.counter < length) {
                if (useBytes != 0) {
                    // Each table value is unmasked and read as cursor.index steps down. The new
                    // char's code is the previous code plus (value + shift, truncated to a byte)
                    // xored with flip, so the chars form a running sum. Example: previous 'A'
                    // (65), value + shift of 3 and flip 0 give 'D' (68).
                    val value = (byteTable!![cursor.index--].toLong() xor TABLE_MASK).toInt().toByte()
                    cursor.current = (cursor.previous.code + ((value + shift).toByte().toInt() xor flip.toInt())).toChar()
                } else {
                    val value = (shortTable!![cursor.index--].toLong() xor TABLE_MASK).toInt().toShort()
                    cursor.current = (cursor.previous.code + ((value + shift).toShort().toInt() xor flip.toInt())).toChar()
                }
                builder.append(cursor.current)
                cursor.previous = cursor.current
                cursor.counter++
            }
        }
        // out[0] always receives a string, possibly empty, never null.
        out[0] = builder.toString()
    }

    /**
     * Returns -1, 0 or 1. NaN fails both comparisons and maps to -1.
     */
    private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

    /**
     * Long overload of the same three-way sign. For example, signOf(-5L) is -1 and signOf(0L) is
     * 0.
     */
    private fun signOf(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1
}
