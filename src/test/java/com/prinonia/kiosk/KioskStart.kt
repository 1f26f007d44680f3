package com.prinonia.kiosk

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.startTestBackend
import com.prinonia.stubs.hebcal.HebcalServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command's runner, not a test (surefire runs it only when named; see README): starts the backend and
 * Hebcal stand-ins, launches the manifest's application and launcher activity in Robolectric as a device would,
 * and prints the texts that the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class KioskStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = startTestBackend()
        val hebcal = HebcalServer.start(0)
        System.setProperty("kiosk.hebcal.url", hebcal.url())
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
            val shown = compose.onAllNodes(texts).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            println("First screen (backend ${backend.url()}, Hebcal ${hebcal.url()}):")
            shown.forEach { println("  $it") }
        } finally {
            hebcal.stop()
            backend.stop()
        }
    }
}
