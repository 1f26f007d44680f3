package com.stripe.stripeterminal.internal.common.terminalsession.lpmuiplatform

/** Stand-in for the payment SDK's parsing helpers. */
object ParsingUtils {
    /** Splits an intent path such as `display_details[qr_code][image_url_png]` into its keys. */
    fun parseIntentPath(intentPath: String): List<String> = intentPath.split('[', ']').filter { it.isNotEmpty() }
}
