/* Stand-in for the payment SDK's settings repository, with the local-payment-method settings that the app reads. */
package com.stripe.transaction

interface SettingsRepository {
    suspend fun getLpmConfig(): LpmConfig
}

class LpmConfig(val luxe_enabled_payment_method_types: List<String>)
