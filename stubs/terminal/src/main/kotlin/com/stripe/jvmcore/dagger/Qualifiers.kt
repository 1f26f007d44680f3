package com.stripe.jvmcore.dagger

import javax.inject.Qualifier

/** Stand-in for the payment SDK's qualifier of the client logger's pipeline parts. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ClientLogger

/** Stand-in for the payment SDK's qualifier of its I/O coroutine dispatcher. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IO

/** Stand-in for the payment SDK's qualifier of the is-the-network-up provider. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IsNetworkAvailable
