/*
 * Wraps decoded entries; a missing items field decodes as an empty list.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.Serializable

@Serializable
data class HebcalResponse(
    val items: List<HebcalItem> = emptyList()
)
