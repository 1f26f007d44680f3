/*
 * Wires the observability-data upload pipeline for Dagger. A collector persists ObservabilityData
 * protos to a queue file, and a dispatcher sends batches through ClientLoggerApi.
 * provideBatchDispatcher combines the two with a @ClientLogger Scheduler from the graph. The
 * @ClientLogger qualifier is how it selects this collector and dispatcher, and all three bindings
 * are singletons per component.
 */
package com.stripe.jvmcore.clientlogger.dagger

import com.stripe.jvmcore.batchdispatcher.BatchDispatcher
import com.stripe.jvmcore.batchdispatcher.Collector
import com.stripe.jvmcore.batchdispatcher.Dispatcher
import com.stripe.jvmcore.batchdispatcher.Scheduler
import com.stripe.jvmcore.batchdispatcher.collectors.QueueFileCollector
import com.stripe.jvmcore.batchdispatcher.collectors.QueueFileProtoSerializer
import com.stripe.jvmcore.clientlogger.observabilitydata.ClientLoggerObservabilityDataDispatcher
import com.stripe.jvmcore.clientlogger.observabilitydata.WireLogger
import com.stripe.jvmcore.dagger.ClientLogger
import com.stripe.jvmcore.dagger.ForApplication
import com.stripe.jvmcore.dagger.IO
import com.stripe.jvmcore.dagger.IsNetworkAvailable
import com.stripe.jvmcore.dagger.lazilyMap
import com.stripe.loggingmodels.LoggerExceptionListener
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.ClientLoggerApi
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData

import dagger.Lazy
import dagger.Module
import dagger.Provides

import java.io.File

import javax.inject.Provider
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher

/**
 * eventsFile is both the queue file name under the application files directory and the name passed
 * to WireLogger. With the default, the queue file is <filesDir>/observabilitydata_wire.
 */
@Module
public class ObservabilityDataModule(
    private val eventsFile: String = "observabilitydata_wire",
) {
    /**
     * The API arrives as a Lazy, so it is only built when it is first used. Network availability
     * arrives as a Provider, so it is read again on each get() rather than fixed at injection.
     */
    @ClientLogger
    @Provides
    @Singleton
    public fun providesClientLoggerObservabilityDataDispatcher(
        api: Lazy<ClientLoggerApi>,
        @IO io: CoroutineDispatcher,
        @IsNetworkAvailable isNetworkAvailable: Provider<Boolean>,
        monitorLogSystem: MonitorLogSystem,
    ): Dispatcher<ObservabilityData> = ClientLoggerObservabilityDataDispatcher(
        io,
        api,
        isNetworkAvailable,
        monitorLogSystem,
    )

    /**
     * Records are encoded through QueueFileProtoSerializer with ObservabilityData.ADAPTER, which
     * also gets an empty ObservabilityData(). lazilyMap turns the Lazy filesDir into the queue
     * file.
     */
    @ClientLogger
    @Provides
    @Singleton
    public fun provideClientLoggerObservabilityDataCollector(
        logWriter: LogWriter,
        @ForApplication filesDir: Lazy<File>,
        loggerExceptionListener: LoggerExceptionListener,
        monitorLogSystem: MonitorLogSystem,
    ): Collector<ObservabilityData> =
        QueueFileCollector(
            QueueFileProtoSerializer(
                ObservabilityData.ADAPTER,
                ObservabilityData(),
                WireLogger(logWriter, eventsFile),
            ),
            lazilyMap(filesDir) { File(it, eventsFile) },
            loggerExceptionListener,
            logWriter,
            monitorLogSystem,
            protobufType = ProtobufType.OBSERVABILITY_DATA
        )

    @Provides
    @Singleton
    public fun provideBatchDispatcher(
        logWriter: LogWriter,
        @ClientLogger collector: Collector<ObservabilityData>,
        @ClientLogger dispatcher: Dispatcher<ObservabilityData>,
        @ClientLogger scheduler: Scheduler,
    ): BatchDispatcher<ObservabilityData> = BatchDispatcher(collector, dispatcher, scheduler, logWriter)
}
