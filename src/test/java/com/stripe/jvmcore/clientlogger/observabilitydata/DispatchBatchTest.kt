/*
 * Checks dispatchBatch with ClientLoggerObservabilityDataDispatcher built on recording fakes. The
 * API fake always succeeds and keeps each request, the network check returns a fixed online flag,
 * and the monitor fake keeps each upload start and completion. Offline, the upload is still
 * opened, then closed as network-unavailable with nothing sent, and the result asks for a retry.
 * Online, the batch is sent in one request, its size is recorded and the upload is closed as Ok.
 */
package com.stripe.jvmcore.clientlogger.observabilitydata

import com.stripe.jvmcore.batchdispatcher.Dispatcher
import com.stripe.jvmcore.crpcclient.CrpcResponse
import com.stripe.loggingmodels.Outcome
import com.stripe.monitorlogsystem.BatchedLogRpcEndpoint
import com.stripe.monitorlogsystem.BatchedLogUploadSize
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.PendingLogUpload
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.ClientLoggerApi
import com.stripe.proto.terminal.clientlogger.pub.api.ReportObservabilityDataRequest
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DispatchBatchTest {
    /**
     * These lists are fresh for each test, since JUnit makes a new instance of the class per test
     * method.
     */
    private val started = mutableListOf<PendingLogUpload>()
    private val completed = mutableListOf<Pair<Outcome, PendingLogUpload>>()
    private val sent = mutableListOf<ReportObservabilityDataRequest>()
    private val batch = listOf(ObservabilityData(), ObservabilityData())

    /**
     * Dispatchers.Unconfined starts the work in the calling thread, so the fakes' records are in
     * place when dispatchBatch returns.
     */
    private fun dispatcher(online: Boolean) = ClientLoggerObservabilityDataDispatcher(
        Dispatchers.Unconfined,
        {
            object : ClientLoggerApi {
                override suspend fun reportObservabilityData(request: ReportObservabilityDataRequest) =
                    CrpcResponse.Success(Unit).also { sent += request }
            }
        },
        { online },
        object : MonitorLogSystem {
            override fun onLogUploadStart(
                framework: LoggingFramework,
                type: ProtobufType,
                endpoint: BatchedLogRpcEndpoint,
                size: BatchedLogUploadSize,
            ) = PendingLogUpload(framework, type, endpoint, size).also { started += it }

            override fun onLogUploadComplete(outcome: Outcome, upload: PendingLogUpload) {
                completed += outcome to upload
            }
        },
    )

    @Test
    fun offlineTheUploadIsClosedUnsentAndRetried() = runBlocking<Unit> {
        val result = dispatchBatch(batch, dispatcher(online = false))
        assertEquals(Dispatcher.Result.Retry(Dispatcher.Result.RetryReason.NO_NETWORK), result)
        // The upload is opened even offline, and it is closed with an upload equal to the one
        // onLogUploadStart returned.
        assertEquals(listOf(Outcome.RpcTransportError.NetworkUnavailable to started.single()), completed)
        assertEquals(emptyList<ReportObservabilityDataRequest>(), sent)
    }

    @Test
    fun onlineTheBatchIsReportedAndItsOutcomeRecorded() = runBlocking<Unit> {
        val result = dispatchBatch(batch, dispatcher(online = true))
        assertEquals(Dispatcher.Result.Success, result)
        assertEquals(batch, sent.single().observability_data)
        // Each empty record takes its tag and length byte in the encoded request.
        assertEquals(BatchedLogUploadSize(4), started.single().size)
        assertEquals(listOf(Outcome.Ok to started.single()), completed)
    }
}
