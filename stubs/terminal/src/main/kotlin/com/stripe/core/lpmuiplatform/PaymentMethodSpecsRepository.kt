/*
 * Stand-in for the payment SDK's store of payment-method specs, with the one path that the app reads: where a
 * mobile payment link's QR image URL stands in a confirm response.
 */
package com.stripe.core.lpmuiplatform

import com.stripe.stripeterminal.external.models.PaymentMethodType

interface PaymentMethodSpecsRepository {
    suspend fun load(type: PaymentMethodType): PaymentMethodSpec?
}

class PaymentMethodSpec(val next_action_spec: NextActionSpec?)

class NextActionSpec(val confirm_response_status_specs: ConfirmResponseStatusSpecs?)

class ConfirmResponseStatusSpecs(val confirm_on_mobile_device: ConfirmOnMobileDevice?)

class ConfirmOnMobileDevice(val mobile_payment_link: MobilePaymentLink?)

class MobilePaymentLink(val qr_image_url_png: IntentPathSpec?)

class IntentPathSpec(val intent_path: String?)
