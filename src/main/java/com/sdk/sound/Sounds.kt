@file:JvmName("Sounds")

package com.sdk.sound

import android.media.AudioFormat
import kotlin.time.Duration

// What ToneGenerator (Java) calls of Duration and Sound, whose members that take a Duration Java cannot name.

@JvmName("inWholeMilliseconds")
fun inWholeMilliseconds(duration: Duration?): Long = duration!!.inWholeMilliseconds

@JvmName("sound")
fun sound(format: AudioFormat, duration: Duration?, bytes: ByteArray): Sound = Sound(format, duration!!, bytes)
