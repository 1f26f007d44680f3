/*
 * Stand-in for the payment SDK's batch dispatcher: the parts that the app's observability module wires together,
 * with only what the app calls.
 */
package com.stripe.jvmcore.batchdispatcher

import com.stripe.logwriter.LogWriter

/** Holds the items waiting to be sent. */
interface Collector<T>

/** Sends a batch of items; [Result] tells what became of it. */
interface Dispatcher<T> {
    sealed class Result {
        object Success : Result()
        data class Retry(val reason: RetryReason) : Result()

        enum class RetryReason { NO_NETWORK, RPC_ERROR }
    }
}

/** Decides when the next batch goes. */
interface Scheduler

class BatchDispatcher<T>(
    val collector: Collector<T>,
    val dispatcher: Dispatcher<T>,
    val scheduler: Scheduler,
    val logWriter: LogWriter,
)
