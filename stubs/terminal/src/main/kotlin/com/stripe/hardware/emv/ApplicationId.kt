package com.stripe.hardware.emv

/** Stand-in for the payment SDK's EMV application id, which the app only names. */
class ApplicationId
