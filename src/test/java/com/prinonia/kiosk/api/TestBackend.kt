package com.prinonia.kiosk.api

import com.prinonia.stubs.backend.BackendServer
import java.nio.file.Path

/** Starts the backend stand-in on a free port, with the trust store the tests run with, and points the app at it. */
fun startTestBackend(): BackendServer {
    val stubs = Path.of(System.getProperty("stubs.dir"), "backend")
    val backend = BackendServer.start(0, stubs.resolve("orgs.json"), stubs.resolve("files"),
        Path.of(System.getProperty("javax.net.ssl.trustStore")).parent)
    System.setProperty("kiosk.api.url", backend.url())
    return backend
}
