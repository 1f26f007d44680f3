package com.prinonia.kiosk.data

import kotlinx.serialization.Serializable

/**
 * Typed representation of the kiosk settings.
 *
 * Fields without a default are required when deserializing.
 */
@Serializable
data class KioskSettings(
    /** Organization display name. */
    val orgName: String,

    /**
     * Headline text shown above the amount chips.
     * May contain `*emphasis*` markers.
     */
    val headline: String,

    /** Heading for the sidebar info card. */
    val sidebarHeadline: String,

    /** Body text for the sidebar info card. */
    val sidebarBody: String,

    /**
     * Pre-set donation chip amounts in cents.
     * Default: $18, $36, $54, $108, $180, $360.
     */
    val chipAmountsCents: List<Int>,

    /**
     * Optional subtitles for the chips (Chai, Double Chai, Triple Chai).
     * Documents that lack this field deserialize to an empty list via the default below.
     */
    val chipSubtitles: List<String> = emptyList(),

    /** Seconds of inactivity before resetting to the home screen. */
    val idleTimeoutSeconds: Int,

    /** URL to the organization logo. Null when unset. */
    val logoUrl: String? = null,

    /** Stripe Terminal location ID. Blank = not configured. */
    val stripeLocationId: String = "",

    /** How the kiosk collects payment. */
    val paymentMethod: PaymentMethod = PaymentMethod.BLUETOOTH_READER,

    /** Brand primary color as a hex string, e.g. `"#871A39"`. */
    val primaryColor: String = "#871A39",

    /** Brand accent color as a hex string, e.g. `"#F27730"`. */
    val accentColor: String = "#F27730",

    /** When true, the donor's email is collected before payment. */
    val collectEmailFirst: Boolean = false,

    /** Master enable for the Shabbat block. */
    val shabbatBlockEnabled: Boolean = false,

    /** City label for the Shabbat block. */
    val shabbatCity: String = "",

    /** Geoname id of the location used for Shabbat times. Blank = not configured. */
    val shabbatGeonameid: String = "",

    /** Locale used while the Shabbat block is active. */
    val shabbatLockLocale: String = "en",

    // ── Self-update ─────────────────────────────────────────────────────────
    /** The newest released kiosk version name (e.g. "1.0.5"), for display. */
    val latestAppVersion: String = "",

    /** The newest released versionCode. 0 = not configured. */
    val latestAppVersionCode: Int = 0,

    /** Download URL for the release APK. Blank = no update available. */
    val apkUrl: String = "",
) {
    /**
     * Defaults supplies the six fields that have no constructor default (orgName, headline,
     * sidebarHeadline, sidebarBody, chipAmountsCents, idleTimeoutSeconds) and restates every other
     * default by name, so a changed constructor default does not reach Defaults unless it is also
     * edited here. Chip amounts are in cents, so 1_800 is $18.00 and 36_000 is $360.00.
     * chipSubtitles is kept at six entries, the same length as chipAmountsCents, with blank
     * strings filling the last three. An idleTimeoutSeconds of 60 resets to the home screen after
     * one minute of inactivity. Defaults is one shared instance of a data class with read-only
     * properties, so variants can be made with copy().
     */
    companion object {
        /** Default settings. */
        val Defaults = KioskSettings(
            orgName              = "Acme Giving",
            headline             = "Make a *difference* today.",
            sidebarHeadline      = "Every gift fuels real change.",
            sidebarBody          = "Your generosity powers the work we do every day. Tap an amount to see where your donation goes.",
            chipAmountsCents = listOf(1_800, 3_600, 5_400, 10_800, 18_000, 36_000),
            chipSubtitles    = listOf("Chai", "Double Chai", "Triple Chai", "", "", ""),
            idleTimeoutSeconds   = 60,
            logoUrl              = null,
            stripeLocationId     = "",
            paymentMethod        = PaymentMethod.BLUETOOTH_READER,
            primaryColor         = "#871A39",
            accentColor          = "#F27730",
            collectEmailFirst    = false,
            shabbatBlockEnabled  = false,
            shabbatCity          = "",
            shabbatGeonameid     = "",
            shabbatLockLocale    = "en",
            latestAppVersion     = "",
            latestAppVersionCode = 0,
            apkUrl               = "",
        )
    }
}
