package com.stripe.currency

import android.icu.util.Region

/** Stand-in for the payment SDK's country code: the ISO 3166 two-letter code and its numeric code. */
data class CountryCode(val alpha2: String, val numeric: Int) {
    companion object {
        fun getByAlpha2Code(code: String) = CountryCode(code, Region.getInstance(code).numericCode)
    }
}
