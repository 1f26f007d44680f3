/*
 * Resolves the image URL string shown for a non-card payment method's next action. If the method's
 * type name is in the configured luxe-enabled list and its loaded spec gives an intent path, the
 * path is split and followed through the NextAction's JSON form to a string leaf. Otherwise the
 * value already on the NextAction is returned. The entry point suspends because the path lookup
 * does.
 */
package com.stripe.stripeterminal.internal.common.terminalsession.lpmuiplatform

import com.stripe.core.lpmuiplatform.PaymentMethodSpecsRepository
import com.stripe.stripeterminal.external.models.NextAction
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.transaction.SettingsRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Singleton
internal class NonCardPaymentMethodNextActionParser @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val paymentMethodSpecsRepository: PaymentMethodSpecsRepository,
) {

    /**
     * Returns null only when no intent path applies and the NextAction's own field is null. When a
     * path applies, a missing key or a non-string leaf throws IllegalArgumentException rather than
     * returning null.
     */
    suspend fun getNonCardPaymentMethodTypeAndImageUrl(
        nextAction: NextAction,
        paymentMethodType: PaymentMethodType
    ): String? {
        val intentPath = maybeGetLuxeIntentPath(paymentMethodType)
        if (intentPath != null) {
            return getImageUrlFromLuxeIntentPath(
                nextAction,
                intentPath
            )
        }
        return nextAction.nonCardPaymentMethodTypeAndImageUrl
    }

    /**
     * Example: path elements [a, b, c] step into object a, then object b, then read c as a string.
     * If the parsed list is empty, last() throws NoSuchElementException.
     */
    private fun getImageUrlFromLuxeIntentPath(nextAction: NextAction, intentPath: String): String {
        val pathElements = ParsingUtils.parseIntentPath(intentPath)

        // Serializing to a JsonObject lets the path be followed by the serialized property names.
        var currentJsonObject: JsonObject = Json.encodeToJsonElement(NextAction.serializer(), nextAction).jsonObject

        // Navigate through the path except for the last element
        for (i in 0 until pathElements.size - 1) {
            // Each intermediate element must be present and be a JSON object
            currentJsonObject = requireNotNull(currentJsonObject[pathElements[i]]?.jsonObject)
        }

        // Get the final value and ensure it's a string
        val finalElement = requireNotNull(
            currentJsonObject[pathElements.last()]?.jsonPrimitive
        )

        // JSON numbers, booleans and null are also primitives, so isString is what makes content
        // return the text of a quoted string only.
        require(finalElement.isString) { "Expected a string for $intentPath, but got $finalElement" }
        return finalElement.content
    }

    /**
     * Returns null before loading any spec when the type isn't luxe-enabled. It also returns null
     * when any link in the spec chain is null.
     */
    private suspend fun maybeGetLuxeIntentPath(
        paymentMethodType: PaymentMethodType
    ): String? {
        if (paymentMethodType.typeName !in settingsRepository.getLpmConfig().luxe_enabled_payment_method_types) {
            return null
        }
        return paymentMethodSpecsRepository.load(paymentMethodType)?.next_action_spec?.confirm_response_status_specs?.confirm_on_mobile_device?.mobile_payment_link?.qr_image_url_png?.intent_path
    }
}
