/*
 * Records encode empty and decode by skipping all fields; Wire-generated adapters instead encode
 * and decode declared fields.
 */
package com.stripe.proto.terminal.clientlogger.pub.message.observability_schema

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax

/** Stand-in for the payment SDK's observability record: a message whose fields the app never sets. */
class ObservabilityData {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ObservabilityData> = object : ProtoAdapter<ObservabilityData>(
            FieldEncoding.LENGTH_DELIMITED, ObservabilityData::class, null, Syntax.PROTO_3,
        ) {
            override fun encodedSize(value: ObservabilityData) = 0

            override fun encode(writer: ProtoWriter, value: ObservabilityData) {}

            override fun decode(reader: ProtoReader): ObservabilityData {
                reader.forEachTag { reader.readUnknownField(it) }
                return ObservabilityData()
            }

            override fun redact(value: ObservabilityData) = value
        }
    }
}
