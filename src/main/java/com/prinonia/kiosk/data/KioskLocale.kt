package com.prinonia.kiosk.data

/**
 * Languages the kiosk can display.
 */
enum class KioskLocale { EN, HE }
