package com.prinonia.kiosk.data

/**
 * Adding a constant breaks every exhaustive when expression over this enum.
 */
enum class ShabbatGreeting {
    SHABBAT,
    YOM_TOV,
}
