package com.prinonia.kiosk.data

import kotlinx.serialization.Serializable

/**
 * One Shabbat or Yom Tov window, running from [startEpochMs] to [endEpochMs].
 */
@Serializable
data class ShabbatWindow(
    val startEpochMs: Long,
    val endEpochMs: Long,
    val title: String = "",
    val isYomTov: Boolean = false,
)
