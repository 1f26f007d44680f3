package com.sdk.sound

import com.stripe.hardware.status.AudioAlertType

/** Plays the reader's audio alerts. */
interface AudioAlertPlayer {
    fun play(type: AudioAlertType)
}
