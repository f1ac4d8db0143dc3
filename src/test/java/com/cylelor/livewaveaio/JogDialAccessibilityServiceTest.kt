/*
 * Checks that window events from the accessibility service switch UartService's playStopSession on
 * and off. Also checks that a frequency sent over WebSocket launches SDR++ only once the service
 * exists and the SDR++ package is installed. UartService is created when the test instance is
 * built, the accessibility service is created inside each test, and both are destroyed after it.
 */
package com.cylelor.livewaveaio

import android.media.session.MediaSession
import android.view.accessibility.AccessibilityEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class JogDialAccessibilityServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created at field initialization, so UartService always exists before the accessibility
     * service.
     */
    private val uart = Robolectric.buildService(UartService::class.java).create()
    private val accessibility = Robolectric.buildService(JogDialAccessibilityService::class.java)

    @After
    fun stop() {
        accessibility.destroy()
        uart.destroy()
    }

    /**
     * Sets only what onAccessibilityEvent reads: the event type and the package name.
     */
    private fun windowOf(packageName: String) = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        .also { it.packageName = packageName }

    @Test
    fun sdrppInFrontTurnsHeadsetInterceptOn() {
        // Reads the private session field by reflection.
        val session = ReflectionHelpers.getField<MediaSession>(uart.get(), "playStopSession")
        val service = accessibility.create().get()
        // Calls the handler directly, so the events do not go through the system.
        service.onAccessibilityEvent(windowOf("org.sdrpp.sdrpp"))
        assertTrue(session.isActive)
        service.onAccessibilityEvent(windowOf("com.example.other"))
        assertFalse(session.isActive)
    }

    @Test
    fun sendToThisPhoneBringsSdrppToFrontWhenInstalledAndEnabled() {
        val client = WsClient()
        try {
            // 無効のまま、または SDR++ 未インストールなら何も起動しない
            client.send("118.1")
            // Until this point the instance is null, so the 118.1 send only tunes the rig.
            accessibility.create()
            client.send("118.2")
            // The rig receives Hz, so 118.1 MHz becomes F 118100000.
            assertEquals("F 118100000", FakeRig.next())
            assertEquals("F 118200000", FakeRig.next())
            // Nothing has started yet, because the service is enabled but the SDR++ package is not
            // installed.
            assertNull(shadowOf(app).nextStartedActivity)

            val sdrpp = installSdrppStandIn(app)
            client.send("118.3")
            assertEquals("F 118300000", FakeRig.next())
            // peek leaves the activity queued. idleUntil is used because the launch need not have
            // happened by the time send returns.
            assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity()?.component == sdrpp })
        } finally {
            client.close()
        }
    }
}
