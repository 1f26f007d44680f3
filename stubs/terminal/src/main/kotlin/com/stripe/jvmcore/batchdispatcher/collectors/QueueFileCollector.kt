/* Stand-in for the payment SDK's file-backed collector and the serializer of its queue file's entries. */
package com.stripe.jvmcore.batchdispatcher.collectors

import com.squareup.wire.ProtoAdapter
import com.stripe.jvmcore.batchdispatcher.Collector
import com.stripe.jvmcore.clientlogger.observabilitydata.WireLogger
import com.stripe.loggingmodels.LoggerExceptionListener
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import dagger.Lazy
import java.io.File

class QueueFileProtoSerializer<T : Any>(val adapter: ProtoAdapter<T>, val default: T, val wireLogger: WireLogger)

class QueueFileCollector<T : Any>(
    val serializer: QueueFileProtoSerializer<T>,
    val file: Lazy<File>,
    val loggerExceptionListener: LoggerExceptionListener,
    val logWriter: LogWriter,
    val monitorLogSystem: MonitorLogSystem,
    val protobufType: ProtobufType,
) : Collector<T>
