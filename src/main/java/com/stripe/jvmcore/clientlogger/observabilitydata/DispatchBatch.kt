/*
 * Uploads a batch of ObservabilityData as one ReportObservabilityDataRequest and reports the
 * attempt to MonitorLogSystem. Each call opens a pending upload record with onLogUploadStart and
 * closes it with onLogUploadComplete, on both the no-network path and the API path.
 */
package com.stripe.jvmcore.clientlogger.observabilitydata

import com.stripe.jvmcore.batchdispatcher.Dispatcher
import com.stripe.jvmcore.clientlogger.toResult
import com.stripe.jvmcore.crpcclient.CrpcResponse
import com.stripe.loggingmodels.Outcome
import com.stripe.monitorlogsystem.BatchedLogRpcEndpoint
import com.stripe.monitorlogsystem.BatchedLogUploadSize
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.ReportObservabilityDataRequest
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData

internal suspend fun dispatchBatch(
    batch: List<ObservabilityData>,
    dispatcher: ClientLoggerObservabilityDataDispatcher,
): Dispatcher.Result {
    val request = ReportObservabilityDataRequest(batch)
    // The reported size is the proto-encoded byte length of the whole request, including its
    // wrapper, not the sum of the records' separate sizes.
    val batchedLogUploadSize = BatchedLogUploadSize.fromBytes(ReportObservabilityDataRequest.ADAPTER.encodedSize(request).toLong())
    val pendingLogUpload = dispatcher.monitorLogSystem.onLogUploadStart(
        LoggingFramework.TAPE,
        ProtobufType.PROXY_SPAN,
        BatchedLogRpcEndpoint.CLIENTLOGGER_REPORT_OBSERVABILITY_DATA,
        batchedLogUploadSize
    )

    // This check comes after onLogUploadStart, so a skipped upload is still recorded. When there
    // is no network, no request is sent and the result is Retry with NO_NETWORK.
    if (!dispatcher.isNetworkAvailable.get()) {
        dispatcher.monitorLogSystem.onLogUploadComplete(Outcome.RpcTransportError.NetworkUnavailable, pendingLogUpload)
        return Dispatcher.Result.Retry(Dispatcher.Result.RetryReason.NO_NETWORK)
    }

    // The response is first mapped to an Outcome for monitoring. toResult then turns the same
    // response into the Dispatcher.Result that is returned.
    return dispatcher.api.get().reportObservabilityData(request)
        .also { resp ->
            dispatcher.monitorLogSystem.onLogUploadComplete(CrpcResponse.toOutcome(resp), pendingLogUpload)
        }
        .toResult()
}
