/* Stand-in for the payment SDK's tap-to-pay collection parameters and their TLV entries. */
package com.stripe.cots.common

import com.stripe.currency.Amount
import com.stripe.stripeterminal.external.models.RoutingPriority

class CotsCollectionParameters(
    val amount: Amount,
    val routingPriority: RoutingPriority?,
    val readerProfile: String?,
    val tlvEntries: List<CotsTlvEntry>,
)

class CotsTlvEntry
