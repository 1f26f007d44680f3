/* Stand-in for the payment SDK's client-logger RPC service and its report request (field 1: the records). */
package com.stripe.proto.terminal.clientlogger.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.stripe.jvmcore.crpcclient.CrpcResponse
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData

interface ClientLoggerApi {
    suspend fun reportObservabilityData(request: ReportObservabilityDataRequest): CrpcResponse<Unit>
}

class ReportObservabilityDataRequest(val observability_data: List<ObservabilityData>) {
    companion object {
        private val RECORDS = ObservabilityData.ADAPTER.asRepeated()

        @JvmField
        val ADAPTER: ProtoAdapter<ReportObservabilityDataRequest> = object : ProtoAdapter<ReportObservabilityDataRequest>(
            FieldEncoding.LENGTH_DELIMITED, ReportObservabilityDataRequest::class, null, Syntax.PROTO_3,
        ) {
            override fun encodedSize(value: ReportObservabilityDataRequest) =
                RECORDS.encodedSizeWithTag(1, value.observability_data)

            override fun encode(writer: ProtoWriter, value: ReportObservabilityDataRequest) =
                RECORDS.encodeWithTag(writer, 1, value.observability_data)

            override fun decode(reader: ProtoReader): ReportObservabilityDataRequest {
                val records = mutableListOf<ObservabilityData>()
                // Unknown tags are read and dropped, while a Wire-generated decode keeps them as
                // the message's unknown fields, so re-encoding here loses them.
                reader.forEachTag { if (it == 1) records += ObservabilityData.ADAPTER.decode(reader) else reader.readUnknownField(it) }
                return ReportObservabilityDataRequest(records)
            }

            override fun redact(value: ReportObservabilityDataRequest) = value
        }
    }
}
