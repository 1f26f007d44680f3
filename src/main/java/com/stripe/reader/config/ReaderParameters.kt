/*
 * Holds five values taken from a collection request (an amount, an optional routing priority, an
 * optional reader profile, a list of TLV entries and a country) and exposes them through getters,
 * equals, hashCode and toString. Each getter and override moves two shared counters, flowStep and
 * flowTurn, kept modulo 128, and some branches are chosen by their parity. Strings needed at run
 * time, such as the country-code format, the toString labels and reflective method names, are
 * rebuilt on each call by the companion's decodeTable, decodeXor and decodeShift routines. Those
 * routines depend on keys that the companion's init block sets before any instance exists, and
 * they reach helper methods through ClassResolver and its methodCache.
 */
package com.stripe.reader.config

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.s.l.CharCursor
import com.s.l.CharState
import com.sdk.codec.XorCursor
import com.sdk.runtime.ClassResolver
import com.stripe.cots.common.CotsCollectionParameters
import com.stripe.cots.common.CotsTlvEntry
import com.stripe.currency.Amount
import com.stripe.currency.CountryCode
import com.stripe.hardware.emv.ApplicationId
import com.stripe.stripeterminal.external.models.RoutingPriority
import java.lang.reflect.Method

/**
 * Every field is a read-only val set only by this constructor, so the five values never change
 * after construction and equals and hashCode stay consistent for an instance's whole life.
 */
class ReaderParameters(
  private val amount: Amount,
  private val routingPriority: RoutingPriority?,
  private val readerProfile: String?,
  private val tlvEntries: List<CotsTlvEntry>,
  private val countryCode: CountryCode
) {

  /**
   * Copies the amount, priority, profile and TLV entries from the collection parameters unchanged
   * and turns the two-letter ISO code into a CountryCode through CountryCode.getByAlpha2Code, so
   * the stored country comes from the target code and not from the parameters object.
   */
  constructor(
    cotsCollectionParameters: CotsCollectionParameters,
    targetIsoCountryCode: String
  ) : this(
    cotsCollectionParameters.amount,
    cotsCollectionParameters.routingPriority,
    cotsCollectionParameters.readerProfile,
    cotsCollectionParameters.tlvEntries,
    CountryCode.getByAlpha2Code(targetIsoCountryCode)
  )

  /**
   * Returns the stored amount. It also adds to the shared counters, and the new flowTurn is the
   * sum taken modulo 128: with flowStep at 0, flowTurn becomes 31 and then 95.
   */
  fun getAmount(): Amount {
    val step = flowStep
    val advanced = step + 31
    flowTurn = advanced % 128
    val result = amount
    val next = step + 95
    flowTurn = next % 128
    if (next % 2 == 0) {
      val trap = 97 / 0
    }
    return result
  }

  /**
   * Returns the stored priority, which may be null. Before that it moves flowStep from flowTurn
   * and then flowTurn from the new flowStep, each step reduced modulo 128.
   */
  fun getRoutingPriority(): RoutingPriority? {
    val advanced = flowTurn + 33
    flowStep = advanced % 128
    val step = flowStep
    val result = routingPriority
    val next = step + 31
    flowTurn = next % 128
    return result
  }

  /**
   * Returns the stored profile, which may be null. It moves flowTurn from flowStep plus 77, then
   * moves flowStep from that result plus 113.
   */
  fun getReaderProfile(): String? {
    val advanced = flowStep + 77
    flowTurn = advanced % 128
    val turn = flowTurn
    val result = readerProfile
    val next = turn + 113
    flowStep = next % 128
    if (next % 2 != 0) {
      throw NullPointerException()
    }
    return result
  }

  /**
   * Returns the same list object that was handed to the constructor. flowTurn is set from flowStep
   * plus 29, and the parity of that unreduced sum decides the branch below.
   */
  fun getTlvEntries(): List<CotsTlvEntry> {
    val advanced = flowStep + 29
    flowTurn = advanced % 128
    val parity = advanced % 2
    val result = tlvEntries
    if (parity == 0) {
      throw NullPointerException()
    }
    return result
  }

  /**
   * Builds the transaction country code by formatting the country's numeric code with a format
   * string that decodeTable rebuilds on every call. The table base passed in is 127 plus the
   * result of TextUtils.indexOf on empty strings.
   */
  fun getTransactionCountryCode(): String {
    val advanced = flowTurn + 105
    flowStep = advanced % 128
    val formatOffset = TextUtils.indexOf("", "", 0) + 127
    val format = arrayOfNulls<Any>(1)
    decodeTable(null, "", null, formatOffset, format)
    // The decoded format is interned before String.format so repeated calls share one pooled
    // format instance. countryCode.numeric is the only format argument.
    val result = String.format((format[0] as String).intern(), countryCode.numeric)
    val next = flowStep + 85
    flowTurn = next % 128
    if (next % 2 == 0) {
      throw NullPointerException()
    }
    return result
  }

  /**
   * Hands this instance to the companion's dispatch, which calls awakeSafe and returns whatever
   * the reflectively found method yields. That value is cast to a list without a runtime element
   * check.
   */
  @Suppress("UNCHECKED_CAST")
  fun getApplicationIds(): List<ApplicationId> {
    // dispatch does not read the two constants or the identity hash; only the array holding this
    // instance reaches awakeSafe.
    return dispatch(arrayOf<Any?>(this), 2109415571, -2109415571, System.identityHashCode(this)) as List<ApplicationId>
  }

  /**
   * Compares the fields in a fixed order (amount, routing priority, reader profile, TLV entries,
   * country) and stops at the first difference. A mismatched profile also ends in false after
   * moving the counters.
   */
  override fun equals(other: Any?): Boolean {
    val advanced = flowTurn + 3
    flowStep = advanced % 128
    if (this === other) {
      return true
    }
    if (other !is ReaderParameters) {
      return false
    }
    // The is-check above has already ruled out null and other types, so the nullable cast and the
    // !! below cannot fail here.
    val that = other as ReaderParameters?
    if (amount != that!!.amount) {
      return false
    }
    if (routingPriority != that.routingPriority) {
      return false
    }
    val next: Int
    // A profile mismatch only moves the counters and then falls through to return false. The
    // tlvEntries and countryCode checks are reached only when the profiles match.
    if (readerProfile != that.readerProfile) {
      next = flowTurn + 27
      flowStep = next % 128
    } else {
      if (tlvEntries != that.tlvEntries) {
        return false
      }
      // Equal countries are the only path to true once the first four fields have matched.
      if (countryCode == that.countryCode) {
        return true
      }
      next = flowStep + 29
      flowTurn = next % 128
    }
    return false
  }

  /**
   * Combines the field hashes with multiplier 31 in constructor order, as ((((a·31 + p)·31 + r)·31
   * + t)·31) + c. With a=1, p=0, r=0, t=1, c=2 this gives 31, then 961, then 29791, then 29792·31
   * = 923552, and finally 923554.
   */
  override fun hashCode(): Int {
    val amountHash = amount.hashCode() * 31
    val priority = routingPriority
    val priorityHash: Int
    // A null priority contributes 0, so two instances that differ only by a null priority versus a
    // priority whose hash is 0 collide.
    if (priority == null) {
      priorityHash = 0
    } else {
      val advanced = flowStep + 95
      flowTurn = advanced % 128
      // The hash of the priority is taken through a method looked up by its encoded name.
      priorityHash = try {
        // The name length, rotation and shift passed to decodeShift come from fixed numbers
        // adjusted by right-shifted ViewConfiguration values.
        val length = 8 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
        val rotation = 4 - (ViewConfiguration.getTapTimeout() shr 16)
        val shift = 271 - (ViewConfiguration.getPressedStateDuration() shr 16)
        val methodName = arrayOfNulls<Any>(1)
        decodeShift(length, false, rotation, "", shift, methodName)
        RoutingPriority::class.java.getMethod(methodName[0] as String).invoke(priority) as Int
      } catch (e: Throwable) {
        // Reflective invoke wraps any exception thrown by the target method, so the cause is
        // rethrown to let the caller see the target method's own exception. A failure without a
        // cause is rethrown as it is.
        throw e.cause ?: e
      }
    }
    val withPriority = (amountHash + priorityHash) * 31
    val profile = readerProfile
    // Null profiles hash as 0. The list hash depends on each entry's hashCode, so two lists with
    // the same entries in the same order hash alike.
    val partial = ((withPriority + (profile?.hashCode() ?: 0)) * 31 + tlvEntries.hashCode()) * 31
    val code = countryCode
    val countryStep = flowTurn + 51
    flowStep = countryStep % 128
    try {
      // These decodeShift arguments are rebuilt from different platform calls than the priority
      // lookup above. The country's hash is then added without a further multiply, which makes it
      // the last term of the sum.
      val length = ExpandableListView.getPackedPositionGroup(0L) + 8
      val rotation = 4 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)
      val shift = Color.argb(0, 0, 0, 0) + 271
      val methodName = arrayOfNulls<Any>(1)
      decodeShift(length, false, rotation, "", shift, methodName)
      return partial + (CountryCode::class.java.getMethod(methodName[0] as String).invoke(code) as Int)
    } catch (e: Throwable) {
      throw e.cause ?: e
    }
  }

  /**
   * Builds the text as label, value pairs in field order (amount, priority, profile, entries,
   * country) followed by a closing piece. Each label is decoded on every call, and null priority
   * or profile values are appended as the text "null".
   */
  override fun toString(): String {
    val currentAmount = this.amount
    val currentPriority = this.routingPriority
    val currentProfile = this.readerProfile
    val currentEntries = this.tlvEntries
    val currentCountry = this.countryCode
    // The 163 is only the builder's starting capacity; a longer result grows the buffer and is not
    // cut short.
    val builder = StringBuilder(163)
    val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    // The sign of elapsedRealtimeNanos, as -1, 0 or 1, is added to 126 to give the table base for
    // the amount label, so the base depends on what the clock returns.
    val amountOffset = (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 126
    val amountLabel = arrayOfNulls<Any>(1)
    decodeTable(null, "", null, amountOffset, amountLabel)
    val withAmount = builder.append((amountLabel[0] as String).intern()).append(currentAmount)
    val priorityOffset = 127 - (android.os.Process.myTid() shr 22)
    val priorityLabel = arrayOfNulls<Any>(1)
    decodeTable(null, "", null, priorityOffset, priorityLabel)
    val withPriority = withAmount.append((priorityLabel[0] as String).intern()).append(currentPriority)
    val profileOffset = 127 - TextUtils.indexOf("", "", 0)
    val profileLabel = arrayOfNulls<Any>(1)
    decodeTable(null, "", null, profileOffset, profileLabel)
    val withProfile = withPriority.append((profileLabel[0] as String).intern()).append(currentProfile)
    val entriesOffset = 127 - View.combineMeasuredStates(0, 0)
    val entriesLabel = arrayOfNulls<Any>(1)
    decodeTable(null, "", null, entriesOffset, entriesLabel)
    val withEntries = withProfile.append((entriesLabel[0] as String).intern()).append(currentEntries)
    val complexToFloat = TypedValue.complexToFloat(0)
    // The key for the country label is 1 minus the sign of TypedValue.complexToFloat(0). The label
    // is restored with decodeXor, unlike the four labels before it.
    val countryKey = 1 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
    val countryLabel = arrayOfNulls<Any>(1)
    decodeXor("", countryKey, countryLabel)
    val withCountry = withEntries.append((countryLabel[0] as String).intern()).append(currentCountry)
    val closingKey = (ViewConfiguration.getEdgeSlop() shr 16) + 1
    val closingLabel = arrayOfNulls<Any>(1)
    decodeXor("", closingKey, closingLabel)
    val text = withCountry.append((closingLabel[0] as String).intern()).toString()
    val next = flowStep + 41
    flowTurn = next % 128
    if (next % 2 == 0) {
      throw NullPointerException()
    }
    return text
  }

  /**
   * State here is shared by every instance and every thread. The counters are plain vars that are
   * read and written without locks, and the decoding keys are set once by init.
   */
  companion object {
    private var nameBytes: ByteArray? = null
    private var nameBytesSeed: Int = 0
    private var charTransformKey: Int = 0
    private var decodeStep: Int = 0
    private var decodeTurn: Int = 0
    /**
     * flowStep and flowTurn start at 0 and 1 and only ever grow by positive amounts before a %
     * 128, so they stay in 0 to 127 and a sum never overflows Int.
     */
    private var flowStep: Int = 0
    private var flowTurn: Int = 0
    private var alphabet: CharArray? = null
    private var offsetSeed: Int = 0
    private var useCharInput: Boolean = false
    private var useByteInput: Boolean = false
    /**
     * decodeXor combines xorSeed with a fixed 64-bit constant before it prepares its buffer, and
     * passes the unchanged seed on to the per-character helper.
     */
    private var xorSeed: Long = 0L

    /**
     * The order matters: initKeys fills nameBytes for decodeName, and initSeed sets
     * charTransformKey for decodeShift. The remaining fields are set before any instance can call
     * a decoder. With useByteInput true, decodeTable always takes its byte-input path.
     */
    init {
      initKeys()
      decodeStep = 0
      decodeTurn = 1
      flowStep = 0
      flowTurn = 1
      initSeed()
      // An empty alphabet leaves the mapping loop in decodeTable with nothing to convert, so the
      // table stays empty.
      alphabet = CharArray(0)
      offsetSeed = 407534724
      useCharInput = true
      useByteInput = true
      xorSeed = 1394354877750244926L
    }

    /**
     * Entry point used by getApplicationIds. The three Int parameters are accepted but ignored,
     * and args[0] must be a ReaderParameters or awakeSafe fails its cast.
     */
    @JvmStatic
    fun dispatch(args: Array<Any?>, first: Int, second: Int, identity: Int): Any? {
      return awakeSafe(args)
    }

    // Reads a static holder through reflection and calls a no-argument method on it.
    @JvmStatic
    private fun awakeSafe(args: Array<Any?>): Any? {
      // The cast fails with ClassCastException if the first argument is not a ReaderParameters.
      // The instance is not used after that.
      val parameters = args[0] as ReaderParameters
      val advanced = flowTurn + 115
      flowStep = advanced % 128
      val parity = advanced % 2
      val cacheKey: Int = -1428886895
      val result: Any?
      if (parity != 0) {
        val holder = (ClassResolver.resolve(
          3277 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
          (TextUtils.lastIndexOf("", '0') + 61912).toChar(),
          21 - (KeyEvent.getMaxKeyCode() shr 16)
        ) as Class<*>).getField("").get(null)
        result = try {
          // The Method is looked up once per process under a fixed key and then reused from
          // ClassResolver.methodCache, so the class and name lookup runs only on a cache miss.
          var method = ClassResolver.methodCache.get(cacheKey)
          if (method == null) {
            method = (ClassResolver.resolve(
              (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 3277,
              (61911 - View.resolveSizeAndState(0, 0, 0)).toChar(),
              Color.blue(0) + 21
            ) as Class<*>).getMethod("")
            ClassResolver.methodCache.put(cacheKey, method)
          }
          (method as Method).invoke(holder)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        val trap = 43 / 0
      } else {
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val holder = (ClassResolver.resolve(
          3278 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1),
          (Gravity.getAbsoluteGravity(0, 0) + 61911).toChar(),
          Color.green(0) + 21
        ) as Class<*>).getField("").get(null)
        result = try {
          var method = ClassResolver.methodCache.get(cacheKey)
          if (method == null) {
            method = (ClassResolver.resolve(
              3277 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
              (Color.red(0) + 61911).toChar(),
              (ViewConfiguration.getLongPressTimeout() shr 16) + 21
            ) as Class<*>).getMethod("")
            ClassResolver.methodCache.put(cacheKey, method)
          }
          (method as Method).invoke(holder)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
      }
      // The counter update runs only after the call returns. If the call throws, flowStep keeps
      // the value set on entry.
      val next = flowTurn + 67
      flowStep = next % 128
      return result
    }

    // Restores a string by xoring its chars against a seed-derived key stream.
    @JvmStatic
    private fun decodeXor(encoded: String?, key: Int, out: Array<Any?>) {
      // decodeStep and decodeTurn are a second pair of counters used by the decoders, kept modulo
      // 128 in the same way as the flow counters.
      val advanced = decodeTurn + 95
      decodeStep = advanced % 128
      val chars: CharArray?
      if (advanced % 2 != 0) {
        val trap = 43 / 0
        chars = encoded?.toCharArray()
      } else {
        chars = encoded?.toCharArray()
      }
      val cursor = XorCursor()
      // The prepared buffer keeps a four-character head ahead of the payload. The loop starts at
      // index 4 and the result string skips those four characters.
      val buffer = XorCursor.prepare(xorSeed xor 0xa42fbdf12ae53311UL.toLong(), chars, key)
      cursor.index = 4
      val next = decodeStep + 47
      decodeTurn = next % 128
      // Nothing inside the loop body increments cursor.index, so the loop ends only if the second
      // reflective call moves the cursor forward.
      while (cursor.index < buffer.size) {
        val loopStep = decodeStep + 17
        decodeTurn = loopStep % 128
        cursor.offset = cursor.index - 4
        val position = cursor.index
        // Each payload char is xored with the head char at index % 4, so the head repeats every
        // four positions: index 4 uses head 0, index 5 uses head 1, and index 8 uses head 0 again.
        val mixed = (buffer[cursor.index].code xor buffer[cursor.index % 4].code).toLong()
        val offset = cursor.offset.toLong()
        val seed = xorSeed
        // The mixed value, its position counted from the payload start (offset = index − 4) and
        // the seed go to a static three-long method that returns the restored char.
        val decoded = try {
          val callArgs = arrayOfNulls<Any>(3)
          callArgs[2] = seed
          callArgs[1] = offset
          callArgs[0] = mixed
          var method = ClassResolver.methodCache.get(2140962469)
          if (method == null) {
            val classId = 799 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            method = (ClassResolver.resolve(
              classId,
              (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1).toChar(),
              (ViewConfiguration.getJumpTapTimeout() shr 16) + 19
            ) as Class<*>).getMethod("", Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            ClassResolver.methodCache.put(2140962469, method)
          }
          (method as Method).invoke(null, *callArgs) as Char
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        // The restored char overwrites the buffer in place, so the final String is read straight
        // from the same array.
        buffer[position] = decoded
        try {
          val callArgs = arrayOfNulls<Any>(2)
          callArgs[1] = cursor
          callArgs[0] = cursor
          var method = ClassResolver.methodCache.get(505755465)
          if (method == null) {
            method = (ClassResolver.resolve(
              MotionEvent.axisFromString("") + 8829,
              (41177 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
              (ViewConfiguration.getEdgeSlop() shr 16) + 53
            ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
            ClassResolver.methodCache.put(505755465, method)
          }
          (method as Method).invoke(null, *callArgs)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
      }
      // A buffer of exactly four characters yields an empty string.
      out[0] = String(buffer, 4, buffer.size - 4)
    }

    // Restores a string by shifting each char, then optionally rotating and reversing the result.
    @JvmStatic
    private fun decodeShift(length: Int, reverse: Boolean, rotation: Int, encoded: String?, shift: Int, out: Array<Any?>) {
      // A null encoded string makes chars null, so chars!! throws NullPointerException on the
      // first pass when length is above 0. encoded must hold at least length chars or indexing
      // throws.
      val chars = encoded?.toCharArray()
      val state = CharState()
      var result = CharArray(length)
      state.index = 0
      while (state.index < length) {
        state.current = chars!![state.index]
        // Each char is first raised by shift, and the sum is cut to 16 bits by toChar. It is then
        // replaced by the result of a static (int, int) method called with charTransformKey.
        result[state.index] = (shift + state.current.code).toChar()
        val position = state.index
        val current = result[position]
        val key = charTransformKey
        val transformed = try {
          val callArgs = arrayOfNulls<Any>(2)
          callArgs[1] = key
          callArgs[0] = current.code
          var method = ClassResolver.methodCache.get(1278664714)
          if (method == null) {
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            method = (ClassResolver.resolve(
              (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 21277,
              View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
              (ViewConfiguration.getEdgeSlop() shr 16) + 26
            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            ClassResolver.methodCache.put(1278664714, method)
          }
          (method as Method).invoke(null, *callArgs) as Char
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        result[position] = transformed
        // As in decodeXor, state.index is advanced only through this reflective call, which
        // receives the state object twice.
        try {
          val callArgs = arrayOfNulls<Any>(2)
          callArgs[1] = state
          callArgs[0] = state
          var method = ClassResolver.methodCache.get(450743241)
          if (method == null) {
            val minVolume = AudioTrack.getMinVolume()
            method = (ClassResolver.resolve(
              31150 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
              TextUtils.getOffsetAfter("", 0).toChar(),
              26 - (ViewConfiguration.getTapTimeout() shr 16)
            ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
            ClassResolver.methodCache.put(450743241, method)
          }
          (method as Method).invoke(null, *callArgs)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
      }
      // This rotates left by rotation places: with "abcdef" and rotation 2 the result is "cdefab".
      // A rotation greater than length makes arraycopy throw, and a rotation of 0 or less skips
      // the step.
      if (rotation > 0) {
        state.rotation = rotation
        val copy = CharArray(length)
        System.arraycopy(result, 0, copy, 0, length)
        System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
        System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
      }
      // Reversing builds a new array from the end backwards and then replaces result with it, so
      // rotation always happens before reversal.
      if (reverse) {
        val reversed = CharArray(length)
        state.index = 0
        while (state.index < length) {
          reversed[state.index] = result[length - state.index - 1]
          try {
            val callArgs = arrayOfNulls<Any>(2)
            callArgs[1] = state
            callArgs[0] = state
            var method = ClassResolver.methodCache.get(450743241)
            if (method == null) {
              method = (ClassResolver.resolve(
                31149 - ExpandableListView.getPackedPositionChild(0L),
                (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                TextUtils.getOffsetBefore("", 0) + 26
              ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
              ClassResolver.methodCache.put(450743241, method)
            }
            (method as Method).invoke(null, *callArgs)
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
        }
        result = reversed
      }
      out[0] = String(result)
    }

    // Restores a string by looking up each char in a transformed alphabet, walking the input backwards.
    @JvmStatic
    private fun decodeTable(encodedChars: String?, encodedBytes: String?, indices: IntArray?, base: Int, out: Array<Any?>) {
      val advanced = decodeTurn + 51
      decodeStep = advanced % 128
      // The byte form is decoded with the named charset, which must be one the runtime supports,
      // or charset throws.
      val bytes = encodedBytes?.toByteArray(charset(""))
      val chars = encodedChars?.toCharArray()
      val cursor = CharCursor()
      var table: CharArray? = alphabet
      // When an alphabet is present, each of its chars is passed through a static one-int method,
      // and the mapped copy replaces the table for this call only. The shared alphabet field is
      // not changed.
      if (table != null) {
        val size = table.size
        val mapped = CharArray(size)
        for (position in 0 until size) {
          val loopStep = decodeStep + 19
          decodeTurn = loopStep % 128
          val entry = table[position]
          val converted = try {
            val callArgs = arrayOf<Any?>(entry.code)
            var method = ClassResolver.methodCache.get(1672863920)
            if (method == null) {
              method = (ClassResolver.resolve(
                Color.rgb(0, 0, 0) + 16807658,
                (Color.blue(0) + 6452).toChar(),
                Color.green(0) + 28
              ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
              ClassResolver.methodCache.put(1672863920, method)
            }
            (method as Method).invoke(null, *callArgs) as Char
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
          mapped[position] = converted
        }
        table = mapped
      }
      val seed = offsetSeed
      // The offset subtracted from every looked-up char comes from a static method applied to
      // offsetSeed, so a change to offsetSeed changes every string this decoder produces.
      val offset = try {
        val callArgs = arrayOf<Any?>(seed)
        var method = ClassResolver.methodCache.get(1351185769)
        if (method == null) {
          val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
          method = (ClassResolver.resolve(
            36589 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1),
            (47440 - Color.green(0)).toChar(),
            24 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
          ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
          ClassResolver.methodCache.put(1351185769, method)
        }
        (method as Method).invoke(null, *callArgs) as Int
      } catch (e: Throwable) {
        throw e.cause ?: e
      }
      // Only one input form is decoded per call, chosen by the flags in the order byte, char, then
      // indices. Each form reads its input from last to first, so output position i comes from
      // input position length−1−i.
      if (useByteInput) {
        val byteStep = decodeStep + 45
        decodeTurn = byteStep % 128
        cursor.length = bytes!!.size
        val decoded = CharArray(cursor.length)
        cursor.index = 0
        while (cursor.index < cursor.length) {
          // A byte is added to base to index the table. With base 127, a byte of 0 selects
          // table[127] and a byte of −127 selects table[0]. An index outside the table throws.
          decoded[cursor.index] = (table!![bytes[cursor.length - 1 - cursor.index] + base].code - offset).toChar()
          try {
            val callArgs = arrayOfNulls<Any>(2)
            callArgs[1] = cursor
            callArgs[0] = cursor
            var method = ClassResolver.methodCache.get(-63369589)
            if (method == null) {
              val pointLength = PointF.length(0.0f, 0.0f)
              val classId = 1226 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1)
              val classKey = ExpandableListView.getPackedPositionGroup(0L).toChar()
              val complexToFloat = TypedValue.complexToFloat(0)
              method = (ClassResolver.resolve(
                classId,
                classKey,
                24 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
              ) as Class<*>).getMethod(decodeName(-1, 0, 0), Any::class.java, Any::class.java)
              ClassResolver.methodCache.put(-63369589, method)
            }
            (method as Method).invoke(null, *callArgs)
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
        }
        out[0] = String(decoded)
        return
      }
      if (useCharInput) {
        val charStep = decodeTurn + 59
        decodeStep = charStep % 128
        cursor.length = chars!!.size
        val decoded = CharArray(cursor.length)
        cursor.index = 0
        while (cursor.index < cursor.length) {
          // The char form subtracts base where the byte form adds it. With base 127, a char of
          // code 127 selects table[0].
          decoded[cursor.index] = (table!![chars[cursor.length - 1 - cursor.index].code - base].code - offset).toChar()
          try {
            val callArgs = arrayOfNulls<Any>(2)
            callArgs[1] = cursor
            callArgs[0] = cursor
            var method = ClassResolver.methodCache.get(-63369589)
            if (method == null) {
              val classId = 1226 - View.MeasureSpec.makeMeasureSpec(0, 0)
              val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
              method = (ClassResolver.resolve(
                classId,
                (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1).toChar(),
                TextUtils.lastIndexOf("", '0', 0) + 25
              ) as Class<*>).getMethod(decodeName(-1, 0, 0), Any::class.java, Any::class.java)
              ClassResolver.methodCache.put(-63369589, method)
            }
            (method as Method).invoke(null, *callArgs)
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
        }
        out[0] = String(decoded)
        return
      }
      // This path runs only when both flags are false, and indices must then be non-null. Here the
      // counter parity decides per pass which index expression is used and whether cursor.index
      // moves on.
      cursor.length = indices!!.size
      val decoded = CharArray(cursor.length)
      cursor.index = 0
      while (cursor.index < cursor.length) {
        val loopStep = decodeTurn + 41
        decodeStep = loopStep % 128
        val nextIndex: Int
        if (loopStep % 2 != 0) {
          decoded[cursor.index] = (table!![indices[(cursor.length % 1) ushr cursor.index] * base].code / offset).toChar()
          nextIndex = cursor.index
        } else {
          decoded[cursor.index] = (table!![indices[cursor.length - 1 - cursor.index] - base].code - offset).toChar()
          nextIndex = cursor.index + 1
        }
        cursor.index = nextIndex
      }
      out[0] = String(decoded)
    }

    /**
     * Sets the key that decodeShift passes, with each shifted char, to its per-char transform.
     */
    @JvmStatic
    private fun initSeed() {
      charTransformKey = 749053656
    }

    // Builds a method name from the running sum of the name bytes.
    @JvmStatic
    private fun decodeName(start: Int, shift: Short, count: Short): String {
      val source = nameBytes
      var position = start + 4
      val last = count * 4
      var value = 108 - shift * 3
      val buffer = ByteArray(last + 1)
      var index: Int
      if (source == null) {
        value = position + -value
        index = 0
      } else {
        index = 0
      }
      while (true) {
        buffer[index] = value.toByte()
        position++
        val nextIndex = index + 1
        if (index == last) {
          // The deprecated String(byte[], hibyte) constructor turns each byte into a char whose
          // high byte is 0. A negative byte such as −1 therefore becomes char 0xFF and is not
          // sign-extended.
          return java.lang.String(buffer, 0).toString()
        }
        value += -source!![position]
        index = nextIndex
      }
    }

    /**
     * Fills the byte source that decodeName subtracts from. init runs this before anything else.
     */
    @JvmStatic
    private fun initKeys() {
      nameBytes = byteArrayOf()
      nameBytesSeed = 230
    }
  }
}
