package com.stripe.jvmcore.dagger

import dagger.Lazy

/** Stand-in for the payment SDK's Lazy mapping: [transform] runs once, on the first get. */
fun <T, R> lazilyMap(source: Lazy<T>, transform: (T) -> R): Lazy<R> {
    val mapped by lazy { transform(source.get()) }
    return Lazy { mapped }
}
