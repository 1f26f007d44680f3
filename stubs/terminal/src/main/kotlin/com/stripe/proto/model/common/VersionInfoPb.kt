package com.stripe.proto.model.common

/** Stand-in for the payment SDK's VersionInfoPb message, which the app only names. */
class VersionInfoPb
