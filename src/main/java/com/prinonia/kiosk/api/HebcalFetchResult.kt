package com.prinonia.kiosk.api

/**
 * Result of a geonameid date-range fetch: the filtered items and the
 * range start as epoch millis.
 */
data class HebcalFetchResult(
    val items: List<HebcalItem>,
    val rangeStartEpochMs: Long
)
