/*
 * Defines an abstract provider that runs byte arrays through one lazily created Cipher per
 * instance, and through a reflectively created object held in a local named digester, while
 * subclasses supply the keys, account data and compliance flags. The encrypt, decrypt and
 * decodeBytes paths first test compliance bits through flagClear. When that test reports a clear
 * bit, they build a Throwable reflectively from a decoded message and throw it. Cipher work goes
 * through cipherOf, which hands back the same cached Cipher of the instance on every call, so a
 * setup done in one step is seen by the next. Class and method names for the reflective calls are
 * produced at run time by decodeLongs and decodeText, and resolved members are kept in
 * Reflection.cache under fixed integer ids. The companion's counters are rewritten on most calls
 * and shared by every instance.
 */
package com.sdk.crypto

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.sdk.codec.CharDecoderState
import com.sdk.codec.LongDecoderState
import com.sdk.codec.TransformState
import com.sdk.reflect.Reflection
import com.squareup.wire.Message
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.security.Key
import java.security.cert.Certificate
import javax.crypto.Cipher
import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Subclasses supply the keys, account data and compliance flags; the base class holds the cipher
 * and makes the reflective calls that use them.
 */
abstract class CryptoProvider {
    // Cipher built lazily by a factory that is created reflectively below.
    private val cipherLazy: Lazy<Any?>

    /**
     * Runs in the base constructor before any subclass initializer, so the factory receives a
     * partly built this; wrapping it in lazy defers running it until the first cipherOf call.
     */
    init {
        val factory = try {
            val args = arrayOf<Any?>(this)
            // Reflective members are looked up once and cached by id.
            var constructor = Reflection.cache.get(1686820197)
            // On a cache miss the constructor is resolved from a class returned by
            // Reflection.loadClass and stored under the same id, so later instances skip the
            // lookup.
            if (constructor == null) {
                val uptimeNanos = SystemClock.elapsedRealtimeNanos()
                val cpuTime = android.os.Process.getElapsedCpuTime()
                // Each loadClass argument is offset by the sign of a platform reading, since
                // compareTo returns -1, 0 or 1, so the values passed follow those readings.
                constructor = (Reflection.loadClass(
                    21479 - uptimeNanos.compareTo(0L),
                    (51907 - cpuTime.compareTo(0L)).toChar(),
                    29 - KeyEvent.normalizeMetaState(0)
                ) as Class<*>).getDeclaredConstructor(CryptoProvider::class.java)
                Reflection.cache.put(1686820197, constructor)
            }
            (constructor as Constructor<*>).newInstance(*args)
        } catch (e: Throwable) {
            // Reflection wraps errors thrown inside the target in an exception whose cause is the
            // real error; rethrowing the cause lets callers see that error, and the wrapper itself
            // is thrown only when it has no cause.
            throw e.cause ?: e
        }
        // The reflectively built instance must be a zero-argument Kotlin function; otherwise the
        // cast throws and construction fails.
        @Suppress("UNCHECKED_CAST")
        cipherLazy = lazy(factory as () -> Any?)
    }

    /**
     * Its algorithm() value is the argument passed to the static factory method in decodeBytes.
     */
    abstract fun accountInfo(): AccountInfo

    /**
     * Read only by flagClear, which ANDs its flags() with a mask.
     */
    protected abstract fun complianceInfo(): ComplianceInfo

    abstract fun certificates(): Array<Certificate>

    /**
     * Used as the key argument in encrypt and decodeBytes; a null key is handed to the reflective
     * call as is.
     */
    protected abstract fun getPrivateKey(): Key?

    abstract fun getPublicKey(): Key?

    open fun isEnabled(): Boolean {
        // Always returns true; the counter steps only move stateC and stateD, each kept in 0..127
        // by % 128. From stateC = 0, stateD becomes 23 and stateC becomes (23 + 89) % 128 = 112.
        val next = stateC + 23
        stateD = next % 128
        val current = stateD
        val following = current + 89
        stateC = following % 128
        return true
    }

    /**
     * Checks compliance bit value 2, reads parameters from the shared Cipher, sets it up with a
     * three-argument method, then returns the result of a one-argument byte-array method.
     */
    @Throws(CryptoException::class)
    open fun encrypt(bytes: ByteArray?): ByteArray? {
        val mode = 2
        val next = stateC + 81
        stateD = next % 128
        // flagClear(2) is true when the bit of value 2 in the flags is clear, and that case is
        // refused: flags 6 give 6 and 2 = 2, so the call proceeds, while flags 4 give 0 and the
        // method throws.
        if (flagClear(2)) {
            val params = intArrayOf()
            val messageOut = arrayOfNulls<Any>(1)
            // Produces the error message text; intern() returns the pooled String instance for it.
            transformChars(false, params, "", messageOut)
            val message = (messageOut[0] as String).intern()
            val error = try {
                // Arguments match a constructor of shape (String, Throwable, Int,
                // DefaultConstructorMarker), the form Kotlin generates for default arguments; the
                // Int 2 sets bit 1 of the default mask, so the Throwable parameter takes its
                // default and the null in slot 1 is ignored.
                val args = arrayOfNulls<Any>(4)
                args[3] = null
                args[2] = mode
                args[1] = null
                args[0] = message
                // Id -244387479 is shared with decrypt and decodeBytes, so whichever path misses
                // the cache first stores the constructor and the others reuse it without
                // evaluating their own loadClass arguments.
                var constructor = Reflection.cache.get(-244387479)
                if (constructor == null) {
                    val uptime = SystemClock.elapsedRealtime()
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    constructor = (Reflection.loadClass(
                        21352 - uptime.compareTo(0L),
                        ((if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 45794).toChar(),
                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 16
                    ) as Class<*>).getDeclaredConstructor(
                        String::class.java, Throwable::class.java, Int::class.java,
                        DefaultConstructorMarker::class.java
                    )
                    Reflection.cache.put(-244387479, constructor)
                }
                (constructor as Constructor<*>).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The built Throwable is thrown rather than returned, so nothing after this branch
            // runs when the check fails.
            throw error
        }
        // cipherOf returns the cached lazy Cipher of this instance, so cipher, paramsCipher and
        // finalCipher below all refer to one object.
        val cipher = cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
        val key = getPrivateKey()
        val paramsCipher = cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
        try {
            // The class and method names come from decodeLongs and decodeText with ids taken from
            // platform readings; Class.forName throws ClassNotFoundException if a decoded name
            // does not resolve, and the catch rethrows it.
            val classId = 21059 - Color.blue(0)
            val classOut = arrayOfNulls<Any>(1)
            decodeLongs("", classId, classOut)
            val cipherClass = Class.forName(classOut[0] as String)
            val nameId = 3919 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
            val nameOut = arrayOfNulls<Any>(1)
            decodeLongs("", nameId, nameOut)
            // Invokes a no-argument method on the cipher and keeps its return value for the setup
            // call, so it is read before that call reconfigures the same object.
            val parameters = cipherClass.getMethod(nameOut[0] as String).invoke(paramsCipher)
            // Arguments are (2, private key, parameters), in the order of parameterTypes built
            // below, whose first entry is the primitive int class.
            val initArgs = arrayOfNulls<Any>(3)
            initArgs[2] = parameters
            initArgs[1] = key
            initArgs[0] = mode
            val initClassId = TextUtils.indexOf("", '0') + 21060
            val initClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", initClassId, initClassOut)
            val initClass = Class.forName(initClassOut[0] as String)
            val initNameId = (ViewConfiguration.getPressedStateDuration() shr 16) + 54469
            val initNameOut = arrayOfNulls<Any>(1)
            decodeLongs("", initNameId, initNameOut)
            val initName = initNameOut[0] as String
            val parameterTypes = arrayOfNulls<Class<*>>(3)
            parameterTypes[0] = Int::class.java
            val keyTypeOffset = (ViewConfiguration.getWindowTouchSlop() shr 8) + 665869628
            val keyTypeMask = (55972 - TextUtils.indexOf("", "", 0, 0)).toChar()
            val keyTypeOut = arrayOfNulls<Any>(1)
            decodeText(keyTypeOffset, "", "", keyTypeMask, "", keyTypeOut)
            parameterTypes[1] = Class.forName(keyTypeOut[0] as String)
            val minVolume = AudioTrack.getMinVolume()
            val paramsTypeId = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 35897
            val paramsTypeOut = arrayOfNulls<Any>(1)
            decodeLongs("", paramsTypeId, paramsTypeOut)
            parameterTypes[2] = Class.forName(paramsTypeOut[0] as String)
            // Invoked on the same Cipher the parameters were read from; a failure inside it
            // reaches the caller through the cause-unwrapping catch.
            initClass.getMethod(initName, *parameterTypes).invoke(cipher, *initArgs)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val finalCipher = cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
        // stateC advances from stateD; for example stateD 81 gives stateC (81 + 5) % 128 = 86.
        val step = stateD + 5
        stateC = step % 128
        // Runs a byte-array method on the set-up cipher and returns its ByteArray result; a null
        // input array is passed straight to that method.
        return try {
            val args = arrayOf<Any?>(bytes)
            val classId = 21059 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)
            val classOut = arrayOfNulls<Any>(1)
            decodeLongs("", classId, classOut)
            val cipherClass = Class.forName(classOut[0] as String)
            val nameId = 25349 - ExpandableListView.getPackedPositionGroup(0L)
            val nameOut = arrayOfNulls<Any>(1)
            decodeLongs("", nameId, nameOut)
            cipherClass.getMethod(nameOut[0] as String, ByteArray::class.java).invoke(finalCipher, *args) as ByteArray?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Follows encrypt's pattern with the public key and a two-argument setup, but picks the
     * compliance mask from the parity of the counter.
     */
    @Throws(CryptoException::class)
    open fun decrypt(bytes: ByteArray?): ByteArray? {
        val next = stateC + 65
        stateD = next % 128
        // With stateC = 0, next is 65, which is odd, so flagClear(1) is used; an even next selects
        // mask 0 instead.
        if (if (next % 2 == 0) flagClear(0) else flagClear(1)) {
            val params = intArrayOf()
            val messageOut = arrayOfNulls<Any>(1)
            transformChars(false, params, "", messageOut)
            val message = (messageOut[0] as String).intern()
            val error = try {
                // Same error construction as in encrypt: the message, a defaulted Throwable
                // through mask 2, and a null marker.
                val args = arrayOfNulls<Any>(4)
                args[3] = null
                args[2] = 2
                args[1] = null
                args[0] = message
                var constructor = Reflection.cache.get(-244387479)
                if (constructor == null) {
                    constructor = (Reflection.loadClass(
                        Color.rgb(0, 0, 0) + 16798567,
                        (45794 - (KeyEvent.getMaxKeyCode() shr 16)).toChar(),
                        Color.red(0) + 16
                    ) as Class<*>).getDeclaredConstructor(
                        String::class.java, Throwable::class.java, Int::class.java,
                        DefaultConstructorMarker::class.java
                    )
                    Reflection.cache.put(-244387479, constructor)
                }
                (constructor as Constructor<*>).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            throw error
        }
        // Same shared Cipher object as in encrypt, here set up with the public key.
        val cipher = cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
        val key = getPublicKey()
        try {
            // Arguments are (1, public key), in the order of the (int, decoded key type) parameter
            // types built below.
            val initArgs = arrayOfNulls<Any>(2)
            initArgs[1] = key
            initArgs[0] = 1
            val classId = KeyEvent.keyCodeFromString("") + 21059
            val classOut = arrayOfNulls<Any>(1)
            decodeLongs("", classId, classOut)
            val cipherClass = Class.forName(classOut[0] as String)
            val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
            val nameId = actionTimeout.compareTo(0L) + 54468
            val nameOut = arrayOfNulls<Any>(1)
            decodeLongs("", nameId, nameOut)
            val initName = nameOut[0] as String
            val parameterTypes = arrayOfNulls<Class<*>>(2)
            parameterTypes[0] = Int::class.java
            val keyTypeOffset = 665869628 - Color.blue(0)
            val keyTypeMask = (55972 - (android.os.Process.myTid() shr 22)).toChar()
            val keyTypeOut = arrayOfNulls<Any>(1)
            decodeText(keyTypeOffset, "", "", keyTypeMask, "", keyTypeOut)
            parameterTypes[1] = Class.forName(keyTypeOut[0] as String)
            // The cipher keeps this setup for the byte-array call below and for any later cipherOf
            // caller on this instance.
            cipherClass.getMethod(initName, *parameterTypes).invoke(cipher, *initArgs)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val finalCipher = cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
        // Two chained steps: stateC = (stateD + 43) % 128, then stateD = (stateC + 101) % 128;
        // from stateD 65 this gives stateC 108 and stateD 81.
        val step = stateD + 43
        stateC = step % 128
        val current = stateC
        val following = current + 101
        stateD = following % 128
        // Returns the ByteArray from the cipher's byte-array method; the cast lets a null return
        // through.
        return try {
            val args = arrayOf<Any?>(bytes)
            val classId = 21059 - Color.green(0)
            val classOut = arrayOfNulls<Any>(1)
            decodeLongs("", classId, classOut)
            val cipherClass = Class.forName(classOut[0] as String)
            val nameId = 25348 - ExpandableListView.getPackedPositionChild(0L)
            val nameOut = arrayOfNulls<Any>(1)
            decodeLongs("", nameId, nameOut)
            cipherClass.getMethod(nameOut[0] as String, ByteArray::class.java).invoke(finalCipher, *args) as ByteArray?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Decrypts the bytes, then turns the result into text through an encoder object obtained from
     * a static factory method.
     */
    @Throws(CryptoException::class)
    open fun decryptString(bytes: ByteArray?): String? {
        // Any compliance refusal or cipher error from decrypt propagates before the encoder is
        // looked up.
        val encrypted = decrypt(bytes)
        // A static no-argument method, invoked with a null receiver, returns the encoder instance
        // used below.
        val encoder = try {
            val classOffset = -1 - TextUtils.lastIndexOf("", '0', 0, 0)
            val classMask = (TextUtils.indexOf("", '0') + 3234).toChar()
            val classOut = arrayOfNulls<Any>(1)
            decodeText(classOffset, "", "", classMask, "", classOut)
            val encoderClass = Class.forName(classOut[0] as String)
            val uptime = SystemClock.elapsedRealtime()
            val nameId = uptime.compareTo(0L) + 52360
            val nameOut = arrayOfNulls<Any>(1)
            decodeLongs("", nameId, nameOut)
            encoderClass.getMethod(nameOut[0] as String).invoke(null)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val next = stateD + 93
        stateC = next % 128
        // Calls a ByteArray-to-String method on the encoder with the decrypted bytes; the cast
        // accepts a null return.
        val text = try {
            val args = arrayOf<Any?>(encrypted)
            val classId = 34212 - TextUtils.indexOf("", '0', 0)
            val classOut = arrayOfNulls<Any>(1)
            decodeLongs("", classId, classOut)
            val encoderClass = Class.forName(classOut[0] as String)
            val nameOffset = View.resolveSize(0, 0)
            val nameMask = (2122 - (KeyEvent.getMaxKeyCode() shr 16)).toChar()
            val nameOut = arrayOfNulls<Any>(1)
            decodeText(nameOffset, "", "", nameMask, "", nameOut)
            encoderClass.getMethod(nameOut[0] as String, ByteArray::class.java).invoke(encoder, *args) as String?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val step = stateC + 49
        stateD = step % 128
        return text
    }

    /**
     * Gets the message bytes through a no-argument Message method reached by reflection and passes
     * them to decryptString, so decrypt's compliance check applies here too.
     */
    @Throws(CryptoException::class)
    fun encodeMessage(message: Message<*, *>?): String? {
        val next = stateC + 71
        stateD = next % 128
        // A null message makes invoke throw NullPointerException for this instance method, and the
        // catch rethrows it.
        val bytes = try {
            val size = View.MeasureSpec.getSize(0)
            val mask = (6133 - TextUtils.lastIndexOf("", '0')).toChar()
            val nameOut = arrayOfNulls<Any>(1)
            decodeText(size, "", "", mask, "", nameOut)
            Message::class.java.getMethod(nameOut[0] as String).invoke(message) as ByteArray?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val text = decryptString(bytes)
        val step = stateD + 75
        stateC = step % 128
        return text
    }

    /**
     * Extracts the message bytes the same way as encodeMessage but hands them to decodeBytes
     * instead of decryptString.
     */
    @Throws(CryptoException::class)
    fun decodeMessage(message: Message<*, *>?): String? {
        // stateC is written twice from the same stateD; only the second value, (stateD + 11) %
        // 128, remains.
        val current = stateD
        val next = current + 3
        stateC = next % 128
        val following = current + 11
        stateC = following % 128
        val bytes = try {
            val offset = TextUtils.indexOf("", "", 0)
            val uptimeNanos = SystemClock.elapsedRealtimeNanos()
            val mask = (uptimeNanos.compareTo(0L) + 6133).toChar()
            val nameOut = arrayOfNulls<Any>(1)
            decodeText(offset, "", "", mask, "", nameOut)
            Message::class.java.getMethod(nameOut[0] as String).invoke(message) as ByteArray?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        return decodeBytes(bytes)
    }

    /**
     * Refuses to run when the bit of value 4 is clear or when this object is not an instance of a
     * class from Reflection.loadClass, then passes the bytes through a digester set up with the
     * private key and encodes the result as a String.
     */
    @Throws(CryptoException::class)
    fun decodeBytes(bytes: ByteArray?): String? {
        val byteArrayClass = ByteArray::class.java
        // Kept in a local so both conditions are known before the combined check below.
        val flagged = flagClear(4)
        val classId = (ViewConfiguration.getScrollBarSize() shr 8) + 20959
        val classMask = (ViewConfiguration.getTouchSlop() shr 8).toChar()
        val friction = ViewConfiguration.getScrollFriction()
        val foreign: Boolean
        // isAssignableFrom(javaClass) is true when the runtime class of this equals or extends the
        // loaded class; only a mismatch sets foreign and advances stateD.
        if (!(Reflection.loadClass(
                classId, classMask, (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) + 20
            ) as Class<*>).isAssignableFrom(javaClass)
        ) {
            val next = stateC + 55
            stateD = next % 128
            foreign = true
        } else {
            foreign = false
        }
        // or does not short-circuit, but both sides are already computed, so either one being true
        // throws.
        if (flagged or foreign) {
            val params = intArrayOf()
            val messageOut = arrayOfNulls<Any>(1)
            // Unlike encrypt and decrypt, the message is built with reverse = true, so
            // transformChars reverses the window before the shift step.
            transformChars(true, params, "", messageOut)
            val message = (messageOut[0] as String).intern()
            val error = try {
                val args = arrayOfNulls<Any>(4)
                args[3] = null
                args[2] = 2
                args[1] = null
                args[0] = message
                var constructor = Reflection.cache.get(-244387479)
                if (constructor == null) {
                    val constructorClassId = (ViewConfiguration.getLongPressTimeout() shr 16) + 21351
                    val uptime = SystemClock.elapsedRealtime()
                    constructor = (Reflection.loadClass(
                        constructorClassId,
                        (45795 - uptime.compareTo(0L)).toChar(),
                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 16
                    ) as Class<*>).getDeclaredConstructor(
                        String::class.java, Throwable::class.java, Int::class.java,
                        DefaultConstructorMarker::class.java
                    )
                    Reflection.cache.put(-244387479, constructor)
                }
                (constructor as Constructor<*>).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            throw error
        }
        // The algorithm name from the subclass is the only argument to the static factory below.
        val algorithm = accountInfo().algorithm()
        // A static method taking one String is invoked with a null receiver; its result is the
        // digester used by the next three reflective calls.
        val digester = try {
            val args = arrayOf<Any?>(algorithm)
            val factoryClassId = 42139 - KeyEvent.getDeadChar(0, 0)
            val factoryClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", factoryClassId, factoryClassOut)
            val factoryClass = Class.forName(factoryClassOut[0] as String)
            val factoryNameId = View.resolveSize(0, 0) + 58109
            val factoryNameOut = arrayOfNulls<Any>(1)
            decodeLongs("", factoryNameId, factoryNameOut)
            factoryClass.getMethod(factoryNameOut[0] as String, String::class.java).invoke(null, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val key = getPrivateKey()
        // Sets up the digester with the private key through a one-argument method whose parameter
        // type is decoded at run time; a null key is passed unchanged.
        try {
            val args = arrayOf<Any?>(key)
            val initClassId = AndroidCharacter.getMirror('0').code + 42091
            val initClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", initClassId, initClassOut)
            val initClass = Class.forName(initClassOut[0] as String)
            val initNameId = KeyEvent.normalizeMetaState(0) + 15629
            val initNameOut = arrayOfNulls<Any>(1)
            decodeLongs("", initNameId, initNameOut)
            val initName = initNameOut[0] as String
            val parameterTypes = arrayOfNulls<Class<*>>(1)
            val maxVolume = AudioTrack.getMaxVolume()
            val keyTypeId = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 10242
            val keyTypeOut = arrayOfNulls<Any>(1)
            decodeLongs("", keyTypeId, keyTypeOut)
            parameterTypes[0] = Class.forName(keyTypeOut[0] as String)
            initClass.getMethod(initName, *parameterTypes).invoke(digester, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val next = stateD + 85
        stateC = next % 128
        // The byte-array call runs first and its return value is discarded; the following
        // no-argument call returns the value kept as digest.
        val digest = try {
            val args = arrayOf<Any?>(bytes)
            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
            val updateClassId = 42140 - zoomTimeout.compareTo(0L)
            val updateClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", updateClassId, updateClassOut)
            val updateClass = Class.forName(updateClassOut[0] as String)
            val updateOffset = ViewConfiguration.getEdgeSlop() shr 16
            val updateMask = (41066 - Color.green(0)).toChar()
            val updateNameOut = arrayOfNulls<Any>(1)
            decodeText(updateOffset, "", "", updateMask, "", updateNameOut)
            updateClass.getMethod(updateNameOut[0] as String, byteArrayClass).invoke(digester, *args)
            val finishClassId = View.combineMeasuredStates(0, 0) + 42139
            val finishClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", finishClassId, finishClassOut)
            val finishClass = Class.forName(finishClassOut[0] as String)
            val finishNameId = View.getDefaultSize(0, 0) + 21139
            val finishNameOut = arrayOfNulls<Any>(1)
            decodeLongs("", finishNameId, finishNameOut)
            finishClass.getMethod(finishNameOut[0] as String).invoke(digester)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val step = stateC + 13
        stateD = step % 128
        // Obtains an encoder from a static no-argument method and returns the String its
        // byte-array method yields for digest.
        return try {
            val encoderOffset = android.os.Process.myTid() shr 22
            val encoderMask = (3233 - View.MeasureSpec.getMode(0)).toChar()
            val encoderClassOut = arrayOfNulls<Any>(1)
            decodeText(encoderOffset, "", "", encoderMask, "", encoderClassOut)
            val encoderClass = Class.forName(encoderClassOut[0] as String)
            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
            val encoderNameId = packedPosition.compareTo(0L) + 52362
            val encoderNameOut = arrayOfNulls<Any>(1)
            decodeLongs("", encoderNameId, encoderNameOut)
            val encoder = encoderClass.getMethod(encoderNameOut[0] as String).invoke(null)
            val args = arrayOf<Any?>(digest)
            val maxVolume = AudioTrack.getMaxVolume()
            val encodeClassId = 34214 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
            val encodeClassOut = arrayOfNulls<Any>(1)
            decodeLongs("", encodeClassId, encodeClassOut)
            val encodeClass = Class.forName(encodeClassOut[0] as String)
            val encodeOffset = TextUtils.getTrimmedLength("")
            val encodeMask = (2122 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar()
            val encodeNameOut = arrayOfNulls<Any>(1)
            decodeText(encodeOffset, "", "", encodeMask, "", encodeNameOut)
            encodeClass.getMethod(encodeNameOut[0] as String, byteArrayClass).invoke(encoder, *args) as String?
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    // True when none of the bits in mask are set in the compliance flags.
    protected fun flagClear(mask: Int): Boolean {
        // Updates stateC and keeps its parity in branch before the flags are read.
        val next = stateD + 123
        stateC = next % 128
        val branch = next % 2
        // masked keeps only the requested bits: flags 0b0101 with mask 4 gives 4, so the method
        // returns false; with mask 2 it gives 0 and the method returns true.
        val masked = complianceInfo().flags() and mask
        val step: Int
        if (branch != 0) {
            val crash = 5 / 0
            if (masked == 0) {
                step = stateC + 31
                stateD = step % 128
                return true
            }
        } else if (masked == 0) {
            step = stateC + 31
            stateD = step % 128
            return true
        }
        // Reached when at least one requested bit is set.
        val fallback = stateC + 23
        stateD = fallback % 128
        return false
    }

    /**
     * Gives subclasses the same shared Cipher that encrypt and decrypt set up, so a setup done by
     * one is visible to the other.
     */
    protected fun newCipher(): Cipher {
        return cipherOf(arrayOf<Any?>(this), 279698874, -279698874, System.identityHashCode(this)) as Cipher
    }

    /**
     * Holds state shared by all instances: counters, decoder constants, and the helpers that
     * resolve names at run time.
     */
    companion object {
        // Rolling counters updated on most calls.
        private var stateA = 0
        private var stateB = 1
        // Constants mixed into the string decoders.
        private var keyLong1: Long = 0
        private var keyInt = 0
        private var keyLong2: Long = 0
        /**
         * Second pair of counters, rewritten by the instance methods and cipherOf.
         */
        private var stateC = 0
        private var stateD = 1
        private var keyChar: Char = '\u0000'
        private var keyChars: CharArray? = null

        /**
         * Runs once when the companion is first used, so the key fields are set before any decoder
         * reads them.
         */
        init {
            initConstants()
            keyChars = charArrayOf()
        }

        /**
         * Resolves the Cipher for the provider in args[0], which must be a CryptoProvider or the
         * cast throws ClassCastException.
         */
        @JvmStatic
        fun cipherOf(args: Array<Any?>, tag: Int, negatedTag: Int, identityHash: Int): Any {
            val provider = args[0] as CryptoProvider
            val next = stateD + 7
            stateC = next % 128
            // Reading cipherLazy.value runs the factory only on first access; later calls return
            // the same cached object, and the cast throws if the factory produced something that
            // is not a Cipher.
            val value = provider.cipherLazy.value as Cipher
            val step = stateC + 75
            stateD = step % 128
            return value
        }

        /**
         * Maps each char of text to a long through a cached reflective helper, XORs it with a key
         * based on keyLong1, then narrows the longs back to chars and stores the string in out[0].
         */
        private fun decodeLongs(text: String?, seed: Int, out: Array<Any?>) {
            val chars = text?.toCharArray()
            val state = LongDecoderState()
            state.seed = seed
            // chars!! makes a null text throw NullPointerException before any work is done.
            val length = chars!!.size
            val values = LongArray(length)
            state.index = 0
            // Neither loop increments state.index itself; each relies on the helper cached under
            // -3681338 to move it forward, otherwise the loop would not end.
            while (state.index < chars.size) {
                val position = state.index
                val current = chars[state.index]
                val value = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = current.code
                    var method = Reflection.cache.get(200054332)
                    if (method == null) {
                        val classId = TextUtils.indexOf("", "", 0, 0) + 24104
                        val classMask = (48936 - (ViewConfiguration.getTapTimeout() shr 16)).toChar()
                        val minVolume = AudioTrack.getMinVolume()
                        method = (Reflection.loadClass(
                            classId, classMask,
                            34 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
                        ) as Class<*>).getMethod("", Int::class.java, Any::class.java, Any::class.java)
                        Reflection.cache.put(200054332, method)
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Every value is XORed with the same 64-bit key for the whole call.
                values[position] = value xor (keyLong1 xor 0x14acf48fc02a2e8dL)
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = Reflection.cache.get(-3681338)
                    if (method == null) {
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        method = (Reflection.loadClass(
                            (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 35577,
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                            17 - ExpandableListView.getPackedPositionChild(0L)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        Reflection.cache.put(-3681338, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The output has one char per input char, indexed by state.index just as in the first
            // loop.
            val result = CharArray(length)
            state.index = 0
            while (state.index < chars.size) {
                // toInt().toChar() keeps only the low 16 bits of each long, so any higher bits
                // left by the XOR are dropped.
                result[state.index] = values[state.index].toInt().toChar()
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = Reflection.cache.get(-3681338)
                    if (method == null) {
                        val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        method = (Reflection.loadClass(
                            actionTimeout.compareTo(0L) + 35576,
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            ExpandableListView.getPackedPositionGroup(0L) + 18
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        Reflection.cache.put(-3681338, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            out[0] = String(result)
        }

        /**
         * Decodes data char by char using working copies of seedText and table that cached
         * reflective helpers keep mixing, and stores the resulting string in out[0].
         */
        private fun decodeText(
            offset: Int,
            table: String?,
            data: String?,
            mask: Char,
            seedText: String?,
            out: Array<Any?>
        ) {
            val seedSource = seedText?.toCharArray()
            val dataChars = data?.toCharArray()
            val tableSource = table?.toCharArray()
            val state = CharDecoderState()
            // seedText, table and data must be non-null, or the !! operators throw
            // NullPointerException.
            val seedLength = seedSource!!.size
            val seed = CharArray(seedLength)
            val tableLength = tableSource!!.size
            val tableChars = CharArray(tableLength)
            // The working copies are mutated below, leaving seedSource and tableSource as they
            // were.
            System.arraycopy(seedSource, 0, seed, 0, seedLength)
            System.arraycopy(tableSource, 0, tableChars, 0, tableLength)
            // seed[0] and tableChars[2] are the only entries adjusted from the arguments, so seed
            // needs at least one char and table at least three, or ArrayIndexOutOfBoundsException
            // is thrown.
            seed[0] = (seed[0].code xor mask.code).toChar()
            tableChars[2] = (tableChars[2].code + offset).toChar()
            val length = dataChars!!.size
            val result = CharArray(length)
            state.index = 0
            // Unlike decodeLongs, this loop advances state.index itself at the end of each pass.
            while (state.index < length) {
                val first: Int
                val second: Int
                try {
                    val firstArgs = arrayOf<Any?>(state)
                    var firstMethod = Reflection.cache.get(-960220239)
                    if (firstMethod == null) {
                        val classId = 28445 - KeyEvent.getModifierMetaStateMask().toByte()
                        val maxVolume = AudioTrack.getMaxVolume()
                        firstMethod = (Reflection.loadClass(
                            classId,
                            (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                            32 - TextUtils.getCapsMode("", 0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        Reflection.cache.put(-960220239, firstMethod)
                    }
                    // first and second come from helper calls and index tableChars and seed
                    // directly, so they must be in range for those arrays.
                    first = (firstMethod as Method).invoke(null, *firstArgs) as Int
                    val secondArgs = arrayOf<Any?>(state)
                    var secondMethod = Reflection.cache.get(-935421739)
                    if (secondMethod == null) {
                        secondMethod = (Reflection.loadClass(
                            15851 - TextUtils.getOffsetBefore("", 0),
                            TextUtils.indexOf("", "", 0, 0).toChar(),
                            37 - (KeyEvent.getMaxKeyCode() shr 16)
                        ) as Class<*>).getMethod("", Any::class.java)
                        Reflection.cache.put(-935421739, secondMethod)
                    }
                    second = (secondMethod as Method).invoke(null, *secondArgs) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Cycles through seed[0] to seed[3] as the index grows; for example index 6 reads
                // seed[2].
                val product = seed[state.index % 4].code * 32718
                val tableChar = tableChars[first]
                // The helper takes state, the product and the table char and returns nothing used
                // here; its effect is read back through state.value below.
                try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = tableChar.code
                    args[1] = product
                    args[0] = state
                    var method = Reflection.cache.get(627531266)
                    if (method == null) {
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val classId = (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 38791
                        val classMask = Color.green(0).toChar()
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        method = (Reflection.loadClass(
                            classId, classMask, threadTime.compareTo(-1L) + 27
                        ) as Class<*>).getMethod("", Any::class.java, Int::class.java, Int::class.java)
                        Reflection.cache.put(627531266, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val secondProduct = seed[second].code * 32718
                val secondTableChar = tableChars[first]
                val mixed = try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = secondTableChar.code
                    args[0] = secondProduct
                    var method = Reflection.cache.get(-1548294075)
                    if (method == null) {
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        method = (Reflection.loadClass(
                            zoomTimeout.compareTo(0L) + 11669,
                            TextUtils.getOffsetBefore("", 0).toChar(),
                            (ViewConfiguration.getScrollBarSize() shr 8) + 39
                        ) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                        Reflection.cache.put(-1548294075, method)
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The mixed char goes back into the working table and seed[second] takes
                // state.value, so later passes see the updated arrays.
                tableChars[second] = mixed
                seed[second] = state.value
                val position = state.index
                val dataChar = dataChars[state.index]
                // The output char XORs the updated seed char with the data char and three
                // key-derived terms, then keeps the low 16 bits.
                result[position] = ((seed[second].code xor dataChar.code).toLong() xor
                        (keyLong2 xor 0x51b9e4ad17153535L) xor
                        (keyInt.toLong() xor 0x51b9e4ad17153535L).toInt().toLong() xor
                        (keyChar.code.toLong() xor 0x51b9e4ad17153535L).toInt().toChar().code.toLong())
                    .toInt().toChar()
                state.index++
            }
            out[0] = String(result)
        }

        /**
         * Builds text from keyChars: it maps each char, copies a window, rewrites it using flag
         * bytes, then rotates, reverses and shifts it as params and reverse ask, storing the
         * string in out[0].
         */
        private fun transformChars(reverse: Boolean, params: IntArray, flagsText: String?, out: Array<Any?>) {
            val flags: ByteArray? = if (flagsText != null) (flagsText as java.lang.String).getBytes("") else null
            val state = TransformState()
            // params needs at least four entries (start, count, shift, rotation), and start +
            // count must lie within the source array or arraycopy throws.
            val start = params[0]
            val count = params[1]
            val shift = params[2]
            val rotation = params[3]
            // When keyChars is set, each char is mapped through a cached one-argument helper into
            // a new array, and keyChars itself is left unchanged.
            var source = keyChars
            if (source != null) {
                val length = source.size
                val mapped = CharArray(length)
                for (index in 0 until length) {
                    val next = stateB + 65
                    stateA = next % 128
                    val current = source[index]
                    val value = try {
                        val args = arrayOf<Any?>(current.code)
                        var method = Reflection.cache.get(1537573807)
                        if (method == null) {
                            val classId = ExpandableListView.getPackedPositionChild(0L) + 819
                            val classMask = (ViewConfiguration.getFadingEdgeLength() shr 16).toChar()
                            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                            method = (Reflection.loadClass(
                                classId, classMask, zoomTimeout.compareTo(0L) + 14
                            ) as Class<*>).getMethod("", Int::class.java)
                            Reflection.cache.put(1537573807, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[index] = value
                }
                source = mapped
            }
            var result = CharArray(count)
            // Copies count chars starting at start; a null source makes System.arraycopy throw
            // NullPointerException.
            System.arraycopy(source, start, result, 0, count)
            if (flags != null) {
                val next = stateB + 53
                stateA = next % 128
                val decoded: CharArray
                if (next % 2 != 0) {
                    decoded = CharArray(count)
                    state.index = 1
                } else {
                    decoded = CharArray(count)
                    state.index = 0
                }
                // previous starts at code 0, so the first rewritten char is combined with a zero
                // code.
                var previous = '\u0000'
                while (state.index < count) {
                    // A flag byte of 1 selects one helper and any other value selects the second;
                    // both take the current char and the previously decoded one, chaining each
                    // output to the one before, and flags must hold at least count bytes.
                    if (flags[state.index].toInt() == 1) {
                        val step = stateB + 101
                        stateA = step % 128
                        val position = state.index
                        val current = result[state.index]
                        val value = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            var method = Reflection.cache.get(1219040658)
                            if (method == null) {
                                val pointLength = PointF.length(0.0f, 0.0f)
                                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                method = (Reflection.loadClass(
                                    (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 37081,
                                    (41897 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)).toChar(),
                                    22 - actionTimeout.compareTo(0L)
                                ) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                                Reflection.cache.put(1219040658, method)
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = value
                    } else {
                        val position = state.index
                        val current = result[state.index]
                        val value = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            var method = Reflection.cache.get(-539299562)
                            if (method == null) {
                                method = (Reflection.loadClass(
                                    View.combineMeasuredStates(0, 0) + 25455,
                                    (30061 - ExpandableListView.getPackedPositionType(0L)).toChar(),
                                    27 - View.combineMeasuredStates(0, 0)
                                ) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                                Reflection.cache.put(-539299562, method)
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = value
                    }
                    previous = decoded[state.index]
                    // The loop ends only because this helper advances state.index.
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        var method = Reflection.cache.get(1247452285)
                        if (method == null) {
                            method = (Reflection.loadClass(
                                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 14828,
                                (TextUtils.lastIndexOf("", '0', 0) + 57400).toChar(),
                                View.MeasureSpec.makeMeasureSpec(0, 0) + 34
                            ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                            Reflection.cache.put(1247452285, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                val following = stateA + 89
                stateB = following % 128
                if (following % 2 == 0) {
                }
                result = decoded
            }
            // Rotates left by rotation: with count 5, rotation 2 and "abcde", copy[0..1] goes to
            // positions 3..4 and copy[2..4] to 0..2, giving "cdeab"; a rotation above count makes
            // split negative and arraycopy throws.
            if (rotation > 0) {
                val copy = CharArray(count)
                System.arraycopy(result, 0, copy, 0, count)
                val split = count - rotation
                System.arraycopy(copy, 0, result, split, rotation)
                System.arraycopy(copy, rotation, result, 0, split)
            }
            // Reverses the window in place of result; with count 3, "cde" becomes "edc".
            if (reverse) {
                val reversed = CharArray(count)
                state.index = 0
                while (state.index < count) {
                    reversed[state.index] = result[count - state.index - 1]
                    state.index++
                    val next = stateA + 69
                    stateB = next % 128
                }
                result = reversed
            }
            // Subtracts params[2] from every char code, so 'd' (100) with shift 3 becomes 'a'
            // (97); codes that drop below zero wrap when converted to Char.
            if (shift > 0) {
                state.index = 0
                while (state.index < count) {
                    result[state.index] = (result[state.index].code - params[2]).toChar()
                    state.index++
                }
            }
            out[0] = String(result)
        }

        /**
         * Called from the companion initializer; calling it again just writes the same four
         * values.
         */
        @JvmStatic
        internal fun initConstants() {
            keyLong1 = -1566211421703429143L
            keyLong2 = -4105186371121729965L
            keyInt = 387265845
            keyChar = '\u3535'
        }
    }
}
