/*
 * Runs the whole app inside Robolectric as a long-lived host process. It launches MainActivity,
 * builds the UartService that it started and the accessibility service, then pumps the main looper
 * every 100 ms until livewave.seconds pass. Each pass prints new toasts, started activities and
 * changed screen text to stdout. Teardown destroys the screen, then the accessibility service,
 * then UartService.
 */
package com.cylelor.livewaveaio

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * ホスト実行: Robolectric を Android の代わりにしてアプリを動かす（README の起動コマンド）。
 * 通常のテストからは外してあり、-Dtest=AppHost で起動する。-Dlivewave.seconds の秒数だけ動かす。
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        // Sends Android Log output to stdout, so service logs mix with the [host] lines.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()

        // Registered before the services start, so bringSdrppToForeground can find a launch intent
        // for the SDR++ package.
        installSdrppStandIn(app)

        // ランチャーと同じく MainActivity を起動し、それが起動したサービスを作る
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // Builds UartService from the intent MainActivity actually started. startCommand passes
        // flags 0 and start id 1.
        val uart = Robolectric.buildService(UartService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // ユーザー補助で有効にされたときと同じくサービスを接続する
        val accessibility = Robolectric.buildService(JogDialAccessibilityService::class.java).create()
        println("[host] Live!Wave AIO running on http://127.0.0.1:8765/")

        // Defaults to 300 seconds. A non-numeric property throws NumberFormatException.
        val end = System.currentTimeMillis() + System.getProperty("livewave.seconds", "300").toLong() * 1000
        var toasts = 0
        var screenText = ""
        while (System.currentTimeMillis() < end) {
            // Runs work that other threads posted to the main thread, such as toasts and
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = ShadowToast.shownToastCount()
            // The toast count only grows, so a larger count means new toasts. Only the latest text
            // is printed, so two toasts in one pass print as one.
            if (shown > toasts) {
                toasts = shown
                println("[host] toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            // Takes each started activity off the queue, so each is printed once.
            shadowOf(app).nextStartedActivity?.let { println("[host] activity started: $it") }
            val text = texts(screen.get().window.decorView).joinToString(" | ")
            // Prints the screen only when the joined text changes.
            if (text != screenText) {
                screenText = text
                println("[host] screen: $text")
            }
            Thread.sleep(100)
        }

        screen.pause().stop().destroy()
        accessibility.destroy()
        uart.destroy()
        println("[host] stopped")
    }

    /**
     * Walks the views depth-first in child order. Buttons and EditTexts are TextViews, so their
     * labels and contents are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
