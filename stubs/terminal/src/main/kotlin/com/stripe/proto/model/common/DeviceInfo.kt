package com.stripe.proto.model.common

/** Stand-in for the payment SDK's DeviceInfo message, which the app only names. */
class DeviceInfo
