package com.stripe.currency

/** Stand-in for the payment SDK's amount, in the currency's smallest unit. */
data class Amount(val value: Long)
