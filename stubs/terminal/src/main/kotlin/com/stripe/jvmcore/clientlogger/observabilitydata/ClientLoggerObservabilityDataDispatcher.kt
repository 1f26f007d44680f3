/* Stand-in for the payment SDK's observability-data dispatcher, with what the app's dispatchBatch reads. */
package com.stripe.jvmcore.clientlogger.observabilitydata

import com.stripe.jvmcore.batchdispatcher.Dispatcher
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.proto.terminal.clientlogger.pub.api.ClientLoggerApi
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import dagger.Lazy
import javax.inject.Provider
import kotlinx.coroutines.CoroutineDispatcher

class ClientLoggerObservabilityDataDispatcher(
    val io: CoroutineDispatcher,
    val api: Lazy<ClientLoggerApi>,
    val isNetworkAvailable: Provider<Boolean>,
    val monitorLogSystem: MonitorLogSystem,
) : Dispatcher<ObservabilityData>

/** Logs the queue file's entries under [tag]. */
class WireLogger(val logWriter: LogWriter, val tag: String)
