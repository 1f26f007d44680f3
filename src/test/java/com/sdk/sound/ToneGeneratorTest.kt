/*
 * Checks the tone generator under Robolectric by capturing the PCM bytes a Sound writes to its
 * AudioTrack through ShadowAudioTrack. written registers a listener, builds the track and removes
 * the listener even when building fails. sample reads one little-endian 16-bit sample from those
 * bytes. The tests check the rate, encoding, length and wave shape, and that a volume above 1 or
 * appending a sound in another format is refused.
 */
package com.sdk.sound

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import javax.inject.Provider
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ToneGeneratorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val generator = ToneGeneratorFactory.create(Provider { context.getSystemService(AudioManager::class.java) }).provide()

    private fun written(sound: Sound): Pair<ByteArray, AudioFormat> {
        var written: Pair<ByteArray, AudioFormat>? = null
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format -> written = data to format }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            sound.toAudioTrack()
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        return written!!
    }

    /**
     * The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0xFF then 0x7F
     * give 255 + 127 * 256 = 32767.
     */
    private fun sample(bytes: ByteArray, index: Int) =
        ((bytes[index * 2].toInt() and 0xff) or (bytes[index * 2 + 1].toInt() shl 8)).toShort()

    @Test
    fun tonesAreSineSamplesAtTheOutputRateAndAppendInOrder() {
        val tone = generator.generateTone(10.milliseconds, 1102.5, 0.5f)
        val silence = generator.generateTone(20.milliseconds, 0.0, 0f)
        val (bytes, format) = written(tone.append(silence))
        assertEquals(44100, format.sampleRate)
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.encoding)
        // At 44100 Hz, 10 ms is 441 samples and 20 ms is 882, two bytes each.
        assertEquals((441 + 882) * 2, bytes.size)
        // 40 samples a period: a quarter period in is the peak, half a period in crosses zero.
        assertEquals((32767 * 0.5).toInt().toShort(), sample(bytes, 10))
        // Only closeness to zero is required: integer division by 10 passes any value from -9 to
        // 9.
        assertEquals(0, sample(bytes, 20).toInt() / 10)
        // Sample 541 lies inside the appended silence, which starts after the 441 tone samples.
        assertEquals(0.toShort(), sample(bytes, 441 + 100))
        AlertPlayerFactory.newPlayer(generator, context)
    }

    @Test
    fun volumeOutsideZeroToOneAndMismatchedFormatsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { generator.generateTone(10.milliseconds, 440.0, 1.5f) }
        val stereo = AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        val other = Sound(stereo, 10.milliseconds, ByteArray(4))
        assertThrows(IllegalArgumentException::class.java) { generator.generateTone(10.milliseconds, 440.0, 1f).append(other) }
    }
}
