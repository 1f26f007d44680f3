package com.prinonia.kiosk.api

import com.prinonia.kiosk.data.PaymentMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded with kotlinx.serialization. Fields without a default (chip amounts, idle timeout, org
 * name, headline and both sidebar texts) are required, so a payload missing any of them fails to
 * decode. Every other field falls back to its default when absent. Nothing here ties the length of
 * chipSubtitles to chipAmountsCents.
 */
@Serializable
data class KioskSettingsResponse(
    @SerialName("chip_amounts_cents") val chipAmountsCents: List<Int>,
    // Optional captions for the preset amounts; a missing field decodes
    // to an empty list.
    @SerialName("chip_subtitles") val chipSubtitles: List<String> = emptyList(),
    @SerialName("idle_timeout_seconds") val idleTimeoutSeconds: Int,
    @SerialName("org_name") val orgName: String,
    @SerialName("headline") val headline: String,
    @SerialName("sidebar_headline") val sidebarHeadline: String,
    @SerialName("sidebar_body") val sidebarBody: String,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("stripe_location_id") val stripeLocationId: String = "",
    @SerialName("payment_method")
    val paymentMethod: PaymentMethod = PaymentMethod.BLUETOOTH_READER,
    @SerialName("primary_color") val primaryColor: String = "#871A39",
    @SerialName("accent_color") val accentColor: String = "#F27730",
    @SerialName("collect_email_first") val collectEmailFirst: Boolean = false,
    // Shabbat block settings.
    @SerialName("shabbat_block_enabled") val shabbatBlockEnabled: Boolean = false,
    @SerialName("shabbat_city") val shabbatCity: String = "",
    @SerialName("shabbat_geonameid") val shabbatGeonameid: String = "",
    // Defaults to "en" when the field is absent.
    @SerialName("shabbat_lock_locale") val shabbatLockLocale: String = "en",
    // Newest available app version and where to download its APK.
    @SerialName("latest_app_version") val latestAppVersion: String = "",
    @SerialName("latest_app_version_code") val latestAppVersionCode: Int = 0,
    @SerialName("apk_url") val apkUrl: String = "",
)
