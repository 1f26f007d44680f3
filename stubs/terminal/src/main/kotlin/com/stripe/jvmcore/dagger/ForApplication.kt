package com.stripe.jvmcore.dagger

import javax.inject.Qualifier

/** Stand-in for the payment SDK's qualifier of the application's context. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ForApplication
