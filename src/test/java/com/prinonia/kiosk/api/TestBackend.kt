package com.prinonia.kiosk.api

import com.prinonia.stubs.backend.BackendServer
import java.nio.file.Path
import org.junit.rules.ExternalResource

/** Starts the backend stand-in on a free port, with the trust store the tests run with, and points the app at it. */
fun startTestBackend(): BackendServer {
    val stubs = Path.of(System.getProperty("stubs.dir"), "backend")
    val backend = BackendServer.start(0, stubs.resolve("orgs.json"), stubs.resolve("files"),
        Path.of(System.getProperty("javax.net.ssl.trustStore")).parent)
    System.setProperty("kiosk.api.url", backend.url())
    return backend
}

/** A test class's backend stand-in, started before its tests and stopped after them: a class rule. */
class TestBackendRule : ExternalResource() {
    lateinit var server: BackendServer
        private set

    override fun before() {
        server = startTestBackend()
    }

    override fun after() = server.stop()
}
