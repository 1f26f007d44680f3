/*
 * Checks how NonCardPaymentMethodNextActionParser picks the image URL for a non-card method's next
 * action, using fakes for the enabled-method list and for a spec with a chosen intent path. When
 * the method is enabled and its spec gives a path, the parser reads the value at that path inside
 * the next action, and a path that leads nowhere throws. When the method is not enabled or the
 * path is null, it returns the next action's own nonCardPaymentMethodTypeAndImageUrl unchanged.
 */
package com.stripe.stripeterminal.internal.common.terminalsession.lpmuiplatform

import com.stripe.core.lpmuiplatform.ConfirmOnMobileDevice
import com.stripe.core.lpmuiplatform.ConfirmResponseStatusSpecs
import com.stripe.core.lpmuiplatform.IntentPathSpec
import com.stripe.core.lpmuiplatform.MobilePaymentLink
import com.stripe.core.lpmuiplatform.NextActionSpec
import com.stripe.core.lpmuiplatform.PaymentMethodSpec
import com.stripe.core.lpmuiplatform.PaymentMethodSpecsRepository
import com.stripe.stripeterminal.external.models.NextAction
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.transaction.LpmConfig
import com.stripe.transaction.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NonCardPaymentMethodNextActionParserTest {
    private val wechat = PaymentMethodType("wechat_pay")
    private val nextAction = NextAction(
        type = "wechat_pay_display_qr_code",
        nonCardPaymentMethodTypeAndImageUrl = "wechat_pay:https://pay.example/own.png",
        display_details = mapOf("qr_code" to mapOf("image_url_png" to "https://pay.example/qr.png")),
    )

    private fun parser(enabled: List<String>, intentPath: String?) = NonCardPaymentMethodNextActionParser(
        object : SettingsRepository {
            // Only method types in this list count as enabled; the empty list below forces the
            // fallback.
            override suspend fun getLpmConfig() = LpmConfig(enabled)
        },
        object : PaymentMethodSpecsRepository {
            override suspend fun load(type: PaymentMethodType) = PaymentMethodSpec(NextActionSpec(ConfirmResponseStatusSpecs(
                ConfirmOnMobileDevice(MobilePaymentLink(IntentPathSpec(intentPath))),
            )))
        },
    )

    @Test
    fun anEnabledMethodWithASpecReadsTheImageUrlAtItsIntentPath() = runBlocking<Unit> {
        // The bracketed path walks display_details, then qr_code, then image_url_png through the
        // nested maps.
        val url = parser(listOf("wechat_pay"), "display_details[qr_code][image_url_png]")
            .getNonCardPaymentMethodTypeAndImageUrl(nextAction, wechat)
        assertEquals("https://pay.example/qr.png", url)
        assertThrows(IllegalArgumentException::class.java) {
            // svg is not a key under qr_code, and the parser throws IllegalArgumentException
            // instead of falling back to the next action's own value.
            runBlocking { parser(listOf("wechat_pay"), "display_details[qr_code][svg]").getNonCardPaymentMethodTypeAndImageUrl(nextAction, wechat) }
        }
    }

    @Test
    fun otherwiseTheNextActionsOwnValueIsUsed() = runBlocking<Unit> {
        val own = "wechat_pay:https://pay.example/own.png"
        assertEquals(own, parser(emptyList(), "display_details[qr_code][image_url_png]").getNonCardPaymentMethodTypeAndImageUrl(nextAction, wechat))
        assertEquals(own, parser(listOf("wechat_pay"), null).getNonCardPaymentMethodTypeAndImageUrl(nextAction, wechat))
    }
}
