package com.stripe.logwriter

/** Stand-in for the payment SDK's log writer, which the app only hands on. */
interface LogWriter
