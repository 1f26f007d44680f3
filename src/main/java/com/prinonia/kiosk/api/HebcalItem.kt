/*
 * One decoded entry; only date and category are required, other fields default when absent.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.Serializable

@Serializable
data class HebcalItem(
    val title: String = "",
    val date: String,
    val category: String,
    val hebrew: String = "",
    val yomtov: Boolean = false
)
