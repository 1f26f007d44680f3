/*
 * Synthesises a sine tone as mono 16-bit PCM at the device output sample rate and wraps it in a
 * Sound together with its AudioFormat and duration. The rate is read once when the object is
 * built.
 */
package com.sdk.sound;

import android.media.AudioFormat;
import android.media.AudioManager;

import javax.inject.Inject;

import kotlin.time.Duration;

public final class ToneGenerator {
    private final int sampleRate;

    @Inject
    public ToneGenerator(AudioManager audioManager) {
        Integer parsed;
        String str = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
        Integer integer = null;
        if (str != null) {
            // A rate string that is not a number makes parseInt throw, so construction fails.
            parsed = Integer.parseInt(str);
        } else {
            parsed = null;
        }
        // A reported rate of 0 is treated as missing.
        if (parsed != null && parsed.intValue() != 0)
            integer = parsed;
        // Falls back to 44.1 kHz when the device reports no usable output rate.
        this.sampleRate = integer != null ? integer.intValue() : 44100;
    }

    public final Sound generateTone(Duration duration, double frequencyHz, float volume) {
        // NaN fails both comparisons and is rejected along with values outside 0..1.
        if (0.0F <= volume && volume <= 1.0F) {
            // Whole milliseconds times samples per millisecond, so 200 ms at 48000 Hz gives 9600
            // samples and 19200 bytes.
            int sampleCount = (int) (Sounds.inWholeMilliseconds(duration) * sampleRate / 1000.0F);
            byte[] samples = new byte[sampleCount * 2];
            int offset = 0;
            for (int i = 0; i < sampleCount; i++) {
                // Sample i is sin(2 * pi * frequency * i / rate) scaled by 32767 * volume, so a
                // volume of 1 reaches full scale.
                short sample = (short) (Math.sin(i * 6.283185307179586 * (frequencyHz / sampleRate)) * 32767.0 * volume);
                // 16-bit little-endian PCM
                samples[offset] = (byte) (sample & 0xff);
                // High byte of the sample.
                samples[offset + 1] = (byte) ((0xff00 & sample) >>> 8);
                offset += 2;
            }
            return Sounds.sound(new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(), duration, samples);
        }
        throw new IllegalArgumentException("Volume must be between 0 and 1");
    }
}
