package com.cylelor.livewaveaio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * rigctl サーバの代わりに 127.0.0.1:4532 で待ち受ける。f / m には replies の値を返し、それ以外の行は記録して、
 * 遅い回線のように 200ms 後に rigctld と同じ確認応答 RPRT 0 を返す。
 * RigctlSender は接続を持ち続けるので、サンドボックスの全テストでこの一つを使い続ける。
 */
object FakeRig {
    /**
     * Every line other than f or m, in arrival order across all connections.
     */
    private val received = LinkedBlockingQueue<String>()
    /**
     * Every accepted socket, kept until dropConnections drains it.
     */
    private val connections = LinkedBlockingQueue<Socket>()
    /**
     * Volatile because tests write it while connection threads read it.
     */
    @Volatile var replies: Map<String, String> = emptyMap()

    init {
        val server = ServerSocket()
        // Allows rebinding while an earlier socket on the port is still in TIME_WAIT.
        server.reuseAddress = true
        server.bind(InetSocketAddress("127.0.0.1", RigctlSender.PORT))
        // Daemon threads, so the JVM can exit with them still blocked.
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                connections.add(socket)
                // One thread per connection, so a slow RPRT on one socket does not hold up the
                // others.
                thread(isDaemon = true) {
                    val out = socket.getOutputStream()
                    // A reset or closed socket ends the loop, and runCatching absorbs the
                    // exception.
                    runCatching {
                        socket.getInputStream().bufferedReader().forEachLine { line ->
                            if (line == "f" || line == "m") {
                                // A missing key sends no reply. That is how MainActivityTest gets
                                // a timeout.
                                replies[line]?.let { out.write("$it\n".toByteArray()) }
                            } else {
                                received.add(line)
                                // The line is recorded before the delay, so next() sees it at once
                                // while the acknowledgement comes 200 ms later.
                                Thread.sleep(200)
                                out.write("RPRT 0\n".toByteArray())
                            }
                        }
                    }
                }
            }
        }
    }

    /** 次に受けた f / m 以外の行。待っても無ければ null */
    fun next(seconds: Long = 5): String? = received.poll(seconds, TimeUnit.SECONDS)

    /** rigctl サーバが落ちたときのように、受け付けた接続をすべてリセットする */
    fun dropConnections() {
        // Linger 0 makes close send RST rather than FIN. Polled sockets leave the queue, so each
        // one is dropped once.
        generateSequence { connections.poll() }.filterNot { it.isClosed }.forEach { it.setSoLinger(true, 0); it.close() }
    }

    /** 記録を捨て、f / m への応答を既定 (118.000 MHz, FM) に戻す */
    fun reset() {
        received.clear()
        replies = mapOf("f" to "118000000", "m" to "FM")
    }
}

/** SDR++ の代役（ランチャーから起動できるアクティビティだけを持つパッケージ）を入れ、その起動先を返す */
fun installSdrppStandIn(context: Context): ComponentName {
    val sdrpp = ComponentName("org.sdrpp.sdrpp", "org.sdrpp.sdrpp.MainActivity")
    // Adds the activity and a MAIN/LAUNCHER filter, so getLaunchIntentForPackage resolves for this
    // package.
    shadowOf(context.packageManager).addActivityIfNotPresent(sdrpp)
    shadowOf(context.packageManager).addIntentFilterForActivity(sdrpp,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    return sdrpp
}

/** 他スレッドが投げたもの（トースト、ブロードキャスト）を処理しつつ、条件が成り立つまで最長5秒待つ */
fun idleUntil(condition: () -> Boolean): Boolean {
    // After the deadline passes, the condition still gets one more check before this returns
    // false.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // Idles before each check, so work posted from other threads has run.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** UartService の WebSocket (ws://127.0.0.1:8765) のクライアント */
class WsClient : WebSocket.Listener {
    /**
     * Every text frame this client receives.
     */
    val received = LinkedBlockingQueue<String>()
    private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://127.0.0.1:8765/"), this).get(5, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        received.add(data.toString())
        // Requests the next message. Without this request, no more frames reach the listener.
        webSocket.request(1)
        // Returning null lets the WebSocket reuse the data immediately.
        return null
    }

    fun send(text: String) {
        // Blocks for up to 5 seconds until the frame is sent.
        socket.sendText(text, true).get(5, TimeUnit.SECONDS)
    }

    fun close() {
        // Closes at once, without a closing handshake.
        socket.abort()
    }
}
