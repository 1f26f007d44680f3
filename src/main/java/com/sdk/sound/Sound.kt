/*
 * Holds a clip of raw audio bytes with its AudioFormat and duration, joins same-format clips end
 * to end, and turns a clip into a static AudioTrack.
 */
package com.sdk.sound

import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.time.Duration

class Sound(
    private val format: AudioFormat,
    private val duration: Duration,
    private val bytes: ByteArray
) {
    fun append(other: Sound): Sound {
        // Differing formats throw IllegalArgumentException, because the concatenated bytes must
        // share one encoding.
        require(format == other.format) { "AudioFormat must match: $format != ${other.format}" }
        return Sound(format, duration + other.duration, bytes + other.bytes)
    }

    fun toAudioTrack(): AudioTrack =
        AudioTrack.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bytes.size)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
            .apply { write(bytes, 0, bytes.size) }
}
