/*
 * Tests UartService's WebSocket handling against FakeRig. Frequency frames tune the rig, are
 * relayed to other clients and reach MainActivity. MODE frames become rigctl mode commands. Send
 * failures show in a toast and in the notification. The headset-button media session is active
 * only while SDR++ or this app is in front. Each test resets FakeRig and creates the service, then
 * afterwards closes its clients and destroys the service.
 */
package com.cylelor.livewaveaio

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioTrack
import android.media.session.MediaSession
import android.view.KeyEvent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UartServiceTest {

    private val service = Robolectric.buildService(UartService::class.java)
    /**
     * Every client connect() made, closed in stop().
     */
    private val clients = mutableListOf<WsClient>()

    @Before
    fun start() {
        FakeRig.reset()
        service.create()
    }

    @After
    fun stop() {
        clients.forEach { it.close() }
        service.destroy()
    }

    private fun connect(): WsClient {
        val client = WsClient()
        clients += client
        // サーバ側の onOpen（トースト）まで待ってから使う
        assertTrue(idleUntil { ShadowToast.shownToastCount() >= clients.size + 1 })
        return client
    }

    /**
     * Reads notification id 1, the one the service posts.
     */
    private fun notificationText(): String? =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .getNotification(1).extras.getString("android.text")

    @Test
    fun frequencyFrameTunesRelaysAndReachesMainActivity() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val freqText = screen.findViewById<TextView>(R.id.freq_text)
        // FakeRig's default 118000000 Hz appears as "118.000 MHz" after the resume query.
        assertTrue(idleUntil { freqText.text == "118.000 MHz" })
        val sender = connect()
        val other = connect()

        sender.send("118.1")
        // 118.1 MHz goes to the rig as 118100000 Hz.
        assertEquals("F 118100000", FakeRig.next())
        // The other client receives the frame verbatim.
        assertEquals("118.1", other.received.poll(5, TimeUnit.SECONDS))
        assertTrue(idleUntil { freqText.text == "118.100 MHz" })
        // The sender gets no echo of its own frame within 200 ms.
        assertNull(sender.received.poll(200, TimeUnit.MILLISECONDS))

        sender.send("abc")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "不正な周波数: abc" })
        // A 1 s wait shows that nothing reached the rig for the bad frame.
        assertNull(FakeRig.next(1))
    }

    @Test
    fun modeFramesSetTheMode() {
        val sender = connect()
        val other = connect()
        sender.send("MODE:AM")
        sender.send("MODE:nfm")
        // Mode names are matched case-insensitively, so "nfm" sends NFM. Each command ends in -1.
        assertEquals("M AM -1", FakeRig.next())
        assertEquals("M NFM -1", FakeRig.next())
        sender.send("MODE:FMS")
        // FMS is sent to the rig as WFM_STEREO.
        assertEquals("M WFM_STEREO -1", FakeRig.next())
        // The other client's first relayed frame is the first one sent.
        assertEquals("MODE:AM", other.received.poll(5, TimeUnit.SECONDS))

        sender.send("MODE:XYZ")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "不正なモード: XYZ" })
        // An unknown mode is rejected before anything reaches the rig.
        assertNull(FakeRig.next(1))
    }

    @Test
    fun sendFailureIsToldInToastAndNotification() {
        // 127.0.0.2:4532 では何も待ち受けていない
        TargetPrefs.setHost(RuntimeEnvironment.getApplication(), "127.0.0.2")
        connect().send("118.1")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast().startsWith("送信失敗(127.0.0.2:4532): ") })
        // The notification shows the same failure text as the toast.
        assertEquals(ShadowToast.getTextOfLatestToast(), notificationText())
    }

    @Test
    fun headsetButtonsAreCaughtOnlyWhileSdrppOrTheAppIsInFront() {
        // Reads the private session by reflection.
        val session = ReflectionHelpers.getField<MediaSession>(service.get(), "playStopSession")
        // Android と同じく、セッションのコールバックへメディアボタンのイベントを渡す
        val callback = ReflectionHelpers.getField<MediaSession.Callback>(
            ReflectionHelpers.getField<Any>(session, "mCallback"), "mCallback")
        // Wraps the key in an ACTION_MEDIA_BUTTON intent, the form the callback receives on a
        // device.
        fun press(keyCode: Int) = callback.onMediaButtonEvent(
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
        // Nullable, and null once the track is released.
        fun silentAudio() = ReflectionHelpers.getField<AudioTrack?>(service.get(), "silentAudioTrack")

        // With SDR++ in front, the session becomes active and silentAudioTrack is playing.
        UartService.setSdrppForeground(true)
        assertTrue(session.isActive)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, silentAudio()?.playState)

        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        press(KeyEvent.KEYCODE_HEADSETHOOK)
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        // PLAY starts and PAUSE stops. PLAY_PAUSE and HEADSETHOOK toggle, so after a stop they
        // give start then stop. The last PLAY and STOP give start and stop again.
        assertEquals(listOf("\\start", "\\stop", "\\start", "\\stop", "\\start", "\\stop"), List(6) { FakeRig.next() })

        // With this app in front, the session stays active after SDR++ leaves.
        UartService.setLiveWaveForeground(true)
        UartService.setSdrppForeground(false)
        assertTrue(session.isActive)
        UartService.setLiveWaveForeground(false)
        // With neither app in front, the session goes inactive and the track is cleared.
        assertFalse(session.isActive)
        assertNull(silentAudio())
    }
}
