/*
 * Decodes a JSON reply whose only field, shabbat_block_enabled, becomes shabbatBlockEnabled.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShabbatToggleResponse(
    @SerialName("shabbat_block_enabled") val shabbatBlockEnabled: Boolean,
)
