/* Stand-in for the payment SDK's monitor of log uploads: each upload is opened, then closed with its outcome. */
package com.stripe.monitorlogsystem

import com.stripe.loggingmodels.Outcome

interface MonitorLogSystem {
    fun onLogUploadStart(
        framework: LoggingFramework,
        type: ProtobufType,
        endpoint: BatchedLogRpcEndpoint,
        size: BatchedLogUploadSize,
    ): PendingLogUpload

    fun onLogUploadComplete(outcome: Outcome, upload: PendingLogUpload)
}

data class PendingLogUpload(
    val framework: LoggingFramework,
    val type: ProtobufType,
    val endpoint: BatchedLogRpcEndpoint,
    val size: BatchedLogUploadSize,
)

enum class LoggingFramework { TAPE }

enum class ProtobufType { OBSERVABILITY_DATA, PROXY_SPAN }

enum class BatchedLogRpcEndpoint { CLIENTLOGGER_REPORT_OBSERVABILITY_DATA }

data class BatchedLogUploadSize(val bytes: Long) {
    companion object {
        fun fromBytes(bytes: Long) = BatchedLogUploadSize(bytes)
    }
}
