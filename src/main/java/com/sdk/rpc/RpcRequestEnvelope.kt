package com.sdk.rpc

import com.stripe.proto.model.common.DeviceInfo
import com.stripe.proto.model.common.VersionInfoPb

/** The fields that RpcRequestReader copies out of an RPC request, with the label it was read under. */
class RpcRequestEnvelope(
    val firstNumber: Long,
    val firstText: String?,
    val secondText: String?,
    val deviceInfo: DeviceInfo?,
    val versionInfo: VersionInfoPb?,
    val thirdText: String?,
    val secondNumber: Long,
    val label: String,
)
