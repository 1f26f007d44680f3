/*
 * Serializable cadence choice; OneTime and Monthly are encoded as snake_case names.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Cadence {
    @SerialName("one_time")
    OneTime,

    @SerialName("monthly")
    Monthly,
}
