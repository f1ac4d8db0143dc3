/*
 * Drives MainActivity through Robolectric against FakeRig. It checks the service start and
 * notification, play/stop commands, host and slot persistence, and frequency/mode display on
 * resume. The display checks cover late RPRT acknowledgements, dropped connections, bad replies
 * and timeouts. FakeRig.reset runs before each test, so replies default to 118000000 and FM.
 * pause().resume() is how a test runs the rigctl queries again.
 */
package com.cylelor.livewaveaio

import android.app.NotificationManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because not every test builds both a screen and a service.
     */
    private var screen: ActivityController<MainActivity>? = null
    private var service: ServiceController<UartService>? = null

    @Before
    fun reset() {
        FakeRig.reset()
    }

    @After
    fun stop() {
        // The ?. chain skips teardown for anything a test never created.
        screen?.pause()?.stop()?.destroy()
        service?.destroy()
    }

    private fun launch(): MainActivity {
        // setup() runs the lifecycle through resume, so onResume has already queried the rig by
        // the time this returns.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen!!.get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Slot buttons are added in slot order, so the child index equals the slot index.
     */
    private fun MainActivity.slot(index: Int) = findViewById<LinearLayout>(R.id.slot_row).getChildAt(index) as Button

    @Test
    fun launchStartsTheServiceInForeground() {
        val activity = launch()
        val started = shadowOf(activity).nextStartedService
        assertEquals(UartService::class.java.name, started.component?.className)
        // Builds the service from the intent the activity started. The notification is checked
        // after this.
        service = Robolectric.buildService(UartService::class.java, started).create()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Live!Wave AIO", notification.extras.getString("android.title"))
        assertEquals("待機中(送信先 127.0.0.1:4532)", notification.extras.getString("android.text"))
    }

    @Test
    fun playAndStopButtonsReachTheRig() {
        val activity = launch()
        // Creates a UartService so the play and stop calls have a running service.
        service = Robolectric.buildService(UartService::class.java).create()
        activity.findViewById<Button>(R.id.play_button).performClick()
        activity.findViewById<Button>(R.id.stop_button).performClick()
        // Commands arrive in click order: \start, then \stop.
        assertEquals("\\start", FakeRig.next())
        assertEquals("\\stop", FakeRig.next())
    }

    @Test
    fun hostFieldAndSlotsChooseTheTarget() {
        var activity = launch()
        val host = activity.findViewById<EditText>(R.id.host_edit)
        assertEquals("127.0.0.1", host.text.toString())
        host.setText("127.0.0.2")
        activity.findViewById<Button>(R.id.save_button).performClick()
        assertEquals("127.0.0.2", TargetPrefs.getHost(app))
        activity.slot(0).performLongClick()
        assertEquals("1: 127.0.0.2", activity.slot(0).text.toString())

        // 空のスロットをタップしても何も変わらない
        activity.slot(1).performClick()
        // Slot index 1 appears as "スロット2" because messages count from 1.
        assertEquals("スロット2は未登録です", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.2", TargetPrefs.getHost(app))

        // 保存した送信先へ問い合わせる
        screen!!.pause().resume()
        assertTrue(idleUntil { activity.text(R.id.freq_text).startsWith("取得失敗(127.0.0.2:4532): ") })

        TargetPrefs.setHost(app, "127.0.0.1")
        screen!!.pause().stop().destroy()
        activity = launch()
        assertEquals("1: 127.0.0.2", activity.slot(0).text.toString())
        activity.slot(0).performClick()
        assertEquals("127.0.0.2", TargetPrefs.getHost(app))
        assertEquals("127.0.0.2", activity.text(R.id.host_edit))
    }

    @Test
    fun resumeShowsTheRigsFrequencyAndMode() {
        FakeRig.replies = mapOf("f" to "145500000", "m" to "AM")
        val activity = launch()
        // 145500000 Hz displays as "145.500 MHz".
        assertTrue(idleUntil { activity.text(R.id.freq_text) == "145.500 MHz" && activity.text(R.id.mode_text) == "AM" })

        // 設定コマンドの確認応答 (RPRT 0) が問い合わせの後に届いても、問い合わせの答えとは取り違えない
        FakeRig.replies = mapOf("f" to "146000000", "m" to "NFM")
        // FakeRig holds its RPRT 0 for 200 ms, so it can arrive after the queries below are sent.
        // The asserts require the queries to still read 146000000 and NFM.
        RigctlSender.sendFrequency(app, 146.0)
        screen!!.pause().resume()
        assertTrue(idleUntil { activity.text(R.id.freq_text) == "146.000 MHz" && activity.text(R.id.mode_text) == "NFM" })

        // rigctl サーバが接続をリセットしたあと、問い合わせに失敗した接続は捨てて次の問い合わせでつなぎ直す
        FakeRig.dropConnections()
        screen!!.pause().resume()
        // The test uses any because at least one of the two queries runs into the reset
        // connection.
        assertTrue(idleUntil {
            listOf(R.id.freq_text, R.id.mode_text).any { activity.text(it).startsWith("取得失敗(127.0.0.1:4532): ") }
        })
        // The next resume must reconnect and succeed again.
        screen!!.pause().resume()
        assertTrue(idleUntil { activity.text(R.id.freq_text) == "146.000 MHz" && activity.text(R.id.mode_text) == "NFM" })

        // "abc" is not a number, and an empty mode reply shows as "(空)".
        FakeRig.replies = mapOf("f" to "abc", "m" to "")
        screen!!.pause().resume()
        assertTrue(idleUntil {
            activity.text(R.id.freq_text) == "不正な応答: abc" && activity.text(R.id.mode_text) == "不正な応答: (空)"
        })

        // With an empty map, FakeRig never answers f or m.
        FakeRig.replies = emptyMap()
        screen!!.pause().resume()
        // Waits 4 s before polling, so together with idleUntil's 5 s the timeout text has time to
        // appear.
        Thread.sleep(4000)
        assertTrue(idleUntil { activity.text(R.id.mode_text) == "応答タイムアウト(127.0.0.1:4532)" })
        // The frequency query times out too, with the same text.
        assertEquals("応答タイムアウト(127.0.0.1:4532)", activity.text(R.id.freq_text))
    }
}
