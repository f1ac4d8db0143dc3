/*
 * Runs a foreground Android service that hosts a loopback-only NanoWSD server on port 8765 and a
 * MediaSession that catches headset buttons. Text WebSocket frames become frequency or mode
 * commands sent through RigctlSender, and each frame is relayed to every other connected client.
 * Plain HTTP requests get one of three answers: a file from assets, the guide page, or the page at
 * the URL in the path, fetched with its root-relative links rewritten and extra head tags
 * injected. While either tracked app is in the foreground, the session is active and a silent
 * AudioTrack loops on a worker thread; onDestroy tears both down.
 */
package com.cylelor.livewaveaio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.content.Intent
import android.view.KeyEvent
import android.widget.Toast

import androidx.core.app.NotificationCompat

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

/**
 * Only one instance is reachable, through the companion's instance field, so static entry points
 * from other components do nothing whenever no service is running.
 */
class UartService : Service() {

    /**
     * State here is process-wide: lastFreqMhz and lastSnapIntervalHz outlive any one service
     * object, while instance is set in onCreate and cleared in onDestroy.
     */
    companion object {
        /**
         * Broadcast by sendFrequencyToRadio and limited to this package; it carries the parsed MHz
         * value as a Double under EXTRA_FREQ_MHZ.
         */
        const val ACTION_FREQ_CHANGED = "com.cylelor.livewaveaio.ACTION_FREQ_CHANGED"
        const val EXTRA_FREQ_MHZ = "extra_freq_mhz"

        private const val TAG = "LW_TCP_SEND"

        // プロキシしたHTMLの<head>に挿入するアイコン用タグ
        private const val FAVICON_HEAD_LINKS = """
            <link rel="icon" href="/icon-192.png">
            <link rel="apple-touch-icon" href="/icon-192.png">
            <meta name="theme-color" content="#0284c7">
        """

        // ガイドページの<head>に挿入するPWA用タグ（manifest + アイコン）
        private const val PWA_HEAD_LINKS = """
            <link rel="manifest" href="/manifest.json">
            $FAVICON_HEAD_LINKS
        """

        /**
         * Null before onCreate and after onDestroy, so every companion helper goes through a safe
         * call or an early return.
         */
        private var instance: UartService? = null

        // 最新の周波数（初期値は 118.0 MHz）
        var lastFreqMhz: Double = 118.0

        // 最新のスナップ間隔（Live!Wave の Snap Interval [Hz]、初期値は 1000Hz=1kHz）
        var lastSnapIntervalHz: Int = 1000

        /**
         * SDR++ がフォアグラウンドになったか / バックグラウンドに行ったかを通知する。
         * SDR++ フォアグラウンド中に play/stop ホットキーを奪う。
         */
        fun setSdrppForeground(foreground: Boolean) {
            // With no running service the flag is dropped, not stored, so the foreground state is
            // not remembered for a later instance.
            instance?.onSdrppForegroundChanged(foreground)
        }

        fun setLiveWaveForeground(foreground: Boolean) {
            instance?.onLiveWaveForegroundChanged(foreground)
        }

        /** UI の再生/停止操作から呼ばれる。 */
        fun setPlayingStateFromUi(playing: Boolean) {
            // The UI request goes through the same handlers as headset buttons, which keeps
            // sdrPlaying consistent for the toggle keys.
            val svc = instance ?: return
            if (playing) svc.handlePlay() else svc.handleStop()
        }
    }

    /**
     * Kept so onDestroy can stop the listener; it stays null only if the constructor throws in
     * startServers.
     */
    private var wsServer: UartWebSocketServer? = null

    // 通知チャンネルID
    private val channelId = "uart_service_channel"

    /**
     * Binding is not supported; other components reach the service only through the companion
     * functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * reruns and restarts the server.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Must run before startServers, because updateNotification reads the lateinit
        // notificationBuilder and would throw if it were not set yet.
        startForegroundWithNotification()
        startServers()
        setupPlayStopSession()
    }

    override fun onDestroy() {
        wsServer?.stop()
        // 背景の無音 AudioTrack も片付ける。サービス落ちたのに音出っぱなしは気持ち悪い。
        stopSilentAudio()
        // playStopSession is lateinit and assigned in setupPlayStopSession, so this release
        // depends on onCreate having finished.
        playStopSession.release()
        instance = null
        super.onDestroy()
    }

    /**
     * Resolved lazily; the first use happens inside startForegroundWithNotification.
     */
    private val notificationManager by lazy {
        getSystemService(NotificationManager::class.java)
    }

    /**
     * One builder is reused for every post, so updates change only the content text.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    // 通知チャンネルを登録してフォアグラウンド起動する
    private fun startForegroundWithNotification() {
        // IMPORTANCE_LOW keeps this persistent status notification silent.
        val channel = NotificationChannel(
            channelId,
            "Live!Wave AIO Service",
            NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Live!Wave AIO")
            .setContentText("起動中...")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        // Notification id 1 is shared with updateNotification, which replaces this notification
        // instead of adding a second one.
        startForeground(1, notificationBuilder.build())
    }

    /**
     * Called from WebSocket callbacks and RigctlSender callbacks, which may run on server threads;
     * each call rebuilds the whole notification from the shared builder.
     */
    internal fun updateNotification(text: String) {
        notificationBuilder.setContentText(text)
        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * WebSocketサーバーを起動
     */
    private fun startServers() {
        try {
            // One port serves both WebSocket upgrades and plain HTTP proxy requests.
            wsServer = UartWebSocketServer(8765)
            // A timeout of 0 disables the socket read timeout, so idle WebSocket clients are not
            // dropped; false makes the accept thread non-daemon.
            wsServer?.start(0, false)
            toast("WebSocketサーバ起動: ws://127.0.0.1:8765")
            val host = TargetPrefs.getHost(this)
            updateNotification("待機中(送信先 $host:${RigctlSender.PORT})")
        } catch (e: Exception) {
            toast("起動エラー: ${e.message}")
            updateNotification("起動エラー: ${e.message}")
        }
    }

    internal fun toast(msg: String) {
        // Toasts must be shown on the main looper, and posting there lets server threads and
        // rigctl callbacks call this method directly.
        android.os.Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    // ============================================================
    // WebSocket サーバ
    // ============================================================
    inner class UartWebSocketServer(port: Int) : NanoWSD("127.0.0.1", port) {

        /**
         * Copy-on-write lets broadcast iterate while other connection threads add or remove
         * sockets, with no lock.
         */
        private val sessions = CopyOnWriteArrayList<WebSocket>()

        /**
         * NanoWSD calls this once per upgrade request; the returned socket registers itself in
         * sessions only when onOpen fires.
         */
        override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): WebSocket {
            return object : WebSocket(handshake) {

                override fun onOpen() {
                    sessions.add(this)
                    Log.d(TAG, "WS onOpen: sessions=${sessions.size}")
                    toast("WebSocketクライアント接続")
                    updateNotification("クライアント接続中")
                }

                override fun onClose(
                    code: NanoWSD.WebSocketFrame.CloseCode?,
                    reason: String?,
                    initiatedByRemote: Boolean
                ) {
                    Log.d(TAG, "WS onClose: code=$code reason=$reason initiatedByRemote=$initiatedByRemote")
                    // Without this removal, broadcast would keep trying to send to the closed
                    // socket.
                    sessions.remove(this)
                }

                override fun onMessage(message: NanoWSD.WebSocketFrame) {
                    Log.d(TAG, "WS onMessage: opCode=${message.opCode} len=${message.binaryPayload?.size}")

                    // "MODE:" で始まればモード、それ以外は周波数として扱い、他クライアントへも中継する
                    if (message.opCode == NanoWSD.WebSocketFrame.OpCode.Text) {
                        val text = message.textPayload

                        // For example, "MODE:nfm" sends NFM to the radio and relays "MODE:nfm"
                        // unchanged, while "118.1" goes to sendFrequencyToRadio; a payload that
                        // fails parsing there is still relayed.
                        if (text.startsWith("MODE:")) {
                            sendModeToRadio(text.removePrefix("MODE:"))
                            // Passing this excludes the sender, so a client does not get its own
                            // command echoed back.
                            broadcast(text, this)
                        } else {
                            sendFrequencyToRadio(text)
                            broadcast(text, this)
                        }
                    } else {
                        // Binary frames end up here and are only logged; NanoWSD handles ping and
                        // close frames itself.
                        Log.d(TAG, "non-text WS frame ignored (no UART to write to)")
                    }
                }

                override fun onPong(pong: NanoWSD.WebSocketFrame) {
                    Log.d(TAG, "WS onPong")
                }

                override fun onException(exception: IOException) {
                    Log.e(TAG, "WS onException: ${exception.javaClass.simpleName}: ${exception.message}", exception)
                }
            }
        }

        /**
         * Skips exclude by reference. A failed send is logged and skipped, so one dead client does
         * not stop delivery to the rest.
         */
        fun broadcast(message: String, exclude: WebSocket? = null) {
            sessions.forEach { socket ->
                if (exclude != null && socket === exclude) return@forEach
                try {
                    socket.send(message)
                } catch (e: IOException) {
                    // 既に切れたソケットなどはここに来る
                    Log.d(TAG, "broadcast send failed (client likely disconnected): ${e.message}")
                }
            }
        }

        // ============================================================
        // 内部HTTPプロキシ機能 (WebView連携用)
        // ============================================================
        override fun serveHttp(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
            // Requests without a WebSocket upgrade arrive here. Stripping the leading slash leaves
            // one of three things: a fixed asset name, an empty string for the guide page, or a
            // target URL.
            val path = session.uri.removePrefix("/")

            // アイコン、manifest.json、JS資材は assets から配信する
            when (path) {
                "icon-192.png" -> return serveAsset("icon-192.png", "image/png")
                "icon-512.png" -> return serveAsset("icon-512.png", "image/png")
                "manifest.json" -> return serveManifest()
                "serial.js" -> return serveAsset("serial.js", "application/javascript")
                "jogdial.js" -> return serveAsset("jogdial.js", "application/javascript")
            }

            if (path.isEmpty()) {
                return htmlResponse(guidePage())
            }

            // クエリ文字列は session.uri に含まれないので付け直す（parameters が空なら今回のリクエストには無い）
            val query = if (session.parameters.isEmpty()) "" else "?" + session.queryParameterString
            val targetUrl = normalizeTargetUrl(path) + query

            return try {
                // Links are rewritten before injection, so the injected root-relative tags such as
                // /icon-192.png keep pointing at this server and not at the fetched host.
                var html = fetchPage(targetUrl)
                html = rewriteRelativePaths(html, targetUrl)
                html = injectHead(FrequencyHtmlProcessor.injectFrequencyButtons(html))
                htmlResponse(html)
            } catch (e: Exception) {
                NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    "LiveWave Proxy Error: ${e.message}"
                )
            }
        }

        /**
         * assets配下の静的ファイル（アイコンPNG、JS等）をそのまま配信する汎用関数。
         * 見つからなければ 404 を返す。
         */
        private fun serveAsset(fileName: String, mimeType: String): NanoHTTPD.Response {
            // The whole asset is read into memory so the response can declare an exact length; a
            // missing file gives 404, not an exception.
            val bytes = try {
                assets.open(fileName).use { it.readBytes() }
            } catch (e: IOException) {
                Log.e(TAG, "icon asset not found: $fileName (${e.message})")
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "asset not found: $fileName")
            }
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, mimeType, ByteArrayInputStream(bytes), bytes.size.toLong())
        }

        private fun serveManifest(): NanoHTTPD.Response {
            // Built inline; its icon entries point at the same /icon-192.png and /icon-512.png
            // routes that serveHttp maps to assets.
            val json = """{
  "name": "Live!WAVE AIO",
  "short_name": "Live!WAVE AIO",
  "start_url": "/",
  "display": "standalone",
  "background_color": "#0F2544",
  "theme_color": "#0284c7",
  "icons": [
    { "src": "/icon-192.png", "sizes": "192x192", "type": "image/png" },
    { "src": "/icon-512.png", "sizes": "512x512", "type": "image/png" }
  ]
}"""
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "application/manifest+json", json)
        }

        /**
         * Every HTML reply, proxied or guide page, is labelled UTF-8 whatever charset the fetched
         * page used, because the body is already a decoded String.
         */
        private fun htmlResponse(html: String): NanoHTTPD.Response =
            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", html)

        private fun normalizeTargetUrl(path: String): String {
            // path は NanoHTTPD がデコード済みなので、もう一度はデコードしない
            return if (path.startsWith("http://") || path.startsWith("https://")) path else "https://$path"
        }

        private fun fetchPage(targetUrl: String): String {
            // Both timeouts are in milliseconds, so connecting and each read can each wait up to
            // 10 seconds before fetchPage throws.
            val conn = java.net.URL(targetUrl).openConnection().apply {
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15"
                )
                connectTimeout = 10_000
                readTimeout = 10_000
            }

            // The full body is buffered before decoding because detectCharset may need to sniff
            // its first bytes.
            val bytes = conn.inputStream.use { it.readBytes() }
            val charset = detectCharset(conn.contentType, bytes)
            return String(bytes, charset)
        }

        /**
         * Strips whitespace and surrounding quotes, so a quoted "utf-8" still resolves; unknown or
         * illegal names give null instead of throwing.
         */
        private fun detectCharsetOrNull(rawName: String): Charset? {
            val name = rawName.trim().trim('"', '\'')
            return try {
                Charset.forName(name)
            } catch (_: Exception) {
                null
            }
        }

        // Content-Type ヘッダ → <meta charset> → UTF-8 の順で文字コードを決める
        private fun detectCharset(contentTypeHeader: String?, bytes: ByteArray): Charset {
            // The header value runs up to whitespace or a semicolon, so text/html;
            // charset=Shift_JIS yields Shift_JIS. An unrecognized name falls through to the meta
            // check.
            contentTypeHeader
                ?.let { Regex("""charset\s*=\s*([^\s;]+)""", RegexOption.IGNORE_CASE).find(it) }
                ?.groupValues
                ?.get(1)
                ?.let { candidate ->
                    detectCharsetOrNull(candidate)?.let { return it }
                }

            // Only the first 4096 bytes are sniffed. They are decoded as ISO-8859-1, which maps
            // every byte to one char, so ASCII tag text stays readable whatever the real encoding
            // is.
            val sniff = String(bytes.copyOfRange(0, minOf(bytes.size, 4096)), Charsets.ISO_8859_1)
            // Matches both the meta charset form and the http-equiv form whose content attribute
            // contains charset=; the name may contain only word characters and hyphens.
            Regex("""<meta[^>]+charset\s*=\s*["']?([\w-]+)""", RegexOption.IGNORE_CASE)
                .find(sniff)
                ?.groupValues
                ?.get(1)
                ?.let { candidate ->
                    detectCharsetOrNull(candidate)?.let { return it }
                }

            return Charsets.UTF_8
        }

        private fun rewriteRelativePaths(html: String, targetUrl: String): String {
            val baseUrl = Regex("""(https?://[^/?]+)""").find(targetUrl)?.groupValues?.get(1) ?: return html
            // プロトコル相対 (//host/...) は他ホストを指すので書き換えない
            return html
                .replace(Regex("""href="/(?!/)""")) { "href=\"$baseUrl/" }
                .replace(Regex("""src="/(?!/)""")) { "src=\"$baseUrl/" }
        }

        // FAVICON_HEAD_LINKS + FrequencyHtmlProcessor.HEAD_INJECTION を </head> の直前（無ければ先頭）に挿入
        private fun injectHead(html: String): String {
            val combined = FAVICON_HEAD_LINKS + FrequencyHtmlProcessor.HEAD_INJECTION
            // Only the first </head> is used, and the match is case-sensitive, so a page with only
            // </HEAD> counts as having none and the tags are prepended.
            return if (html.contains("</head>")) {
                html.replaceFirst("</head>", "$combined</head>")
            } else {
                combined + html
            }
        }

        /**
         * Served for the bare root. It carries the manifest link as well as the icon tags, while
         * proxied pages get only FAVICON_HEAD_LINKS.
         */
        private fun guidePage(): String {
            return """
            <html>
                <head>
                    $PWA_HEAD_LINKS
                    ${FrequencyHtmlProcessor.HEAD_INJECTION}
                </head>
                <body style="font-family:sans-serif; padding:20px;">
                <h2>🌊 Live!Wave AIO running</h2>
                <p>このアドレスの後ろに見たいサイトのURLを付けてアクセスしてください。</p>
                <p>例: <code>http://127.0.0.1:8765/https://aviation-info.example/関東/百里飛行場-茨城空港/</code></p>
            </body>
            </html>
        """.trimIndent()
        }
    }

    /**
     * 周波数を送信先の rigctl へ送出し、MainActivity へ周波数変化を通知する
     */
    internal fun sendFrequencyToRadio(freq: String) {
        val freqMhz = freq.toDoubleOrNull()
        if (freqMhz == null) {
            Log.e(TAG, "invalid freq: $freq")
            toast("不正な周波数: $freq")
            return
        }

        // Stored before sending, so lastFreqMhz reflects the last request even if the rigctl send
        // later fails.
        lastFreqMhz = freqMhz

        // MainActivity へ周波数変化を通知（端末表示同期用）
        sendBroadcast(
            Intent(ACTION_FREQ_CHANGED).apply {
                putExtra(EXTRA_FREQ_MHZ, freqMhz)
                setPackage(packageName)
            }
        )

        val host = TargetPrefs.getHost(this)
        Log.d(TAG, "sendFrequencyToRadio: $freqMhz MHz -> $host:${RigctlSender.PORT}")
        // The label argument tells this call apart from the other callers, which pass ws-mode,
        // headset-play and headset-stop; the callback shows RigctlSender's status text as a toast
        // and in the notification.
        RigctlSender.sendFrequency(this, freqMhz, "ws") { msg ->
            toast(msg)
            updateNotification(msg)
        }

        // 送信先が自端末なら SDR++ を前面化する
        if (host == "127.0.0.1") {
            JogDialAccessibilityService.bringSdrppToForeground()
        }
    }

    internal fun sendModeToRadio(rawMode: String) {
        // Locale.ROOT makes the case-insensitive match independent of the device language, so am
        // and Am both map to AM; unknown names stop before any command is sent.
        val modulation = when (rawMode.uppercase(Locale.ROOT)) {
            "AM" -> Modulation.AM
            "NFM" -> Modulation.NFM
            "FMS" -> Modulation.FMS
            else -> null
        }
        if (modulation == null) {
            Log.e(TAG, "invalid mode: $rawMode")
            toast("不正なモード: $rawMode")
            return
        }

        // FMS は rigctl の WFM_STEREO にマッピングする
        val rigctlMode = if (modulation == Modulation.FMS) "WFM_STEREO" else modulation.name
        Log.d(TAG, "sendModeToRadio: $rigctlMode -> ${TargetPrefs.getHost(this)}:${RigctlSender.PORT}")
        RigctlSender.send(this, arrayOf("M $rigctlMode -1"), "ws-mode") { msg ->
            toast(msg)
            updateNotification(msg)
        }
    }

    // ============================================================
    // MediaSession (傍受モード) — 有線ヘッドセットのボタン傍受
    // ------------------------------------------------------------
    // 対応ボタン:
    //   KEYCODE_MEDIA_PLAY             → 再生開始
    //   KEYCODE_MEDIA_PAUSE / STOP     → 停止
    //   KEYCODE_MEDIA_PLAY_PAUSE       → 再生中ならstop / 停止中ならstart
    //   KEYCODE_HEADSETHOOK            → 同上
    //
    // SDR++ / Live!Wave のどちらかがフォアグラウンドの時だけセッションを active にする。
    // ============================================================
    private lateinit var playStopSession: MediaSession

    // SDR++ / Live!Wave のフォアグラウンド状態（傍受の ON/OFF 判定に使う）
    private var isSdrppForeground = false
    /**
     * Both foreground flags start false, so interception stays off until a companion setter
     * reports an app in the foreground.
     */
    private var isLiveWaveForeground = false

    // 再生中か（PLAY_PAUSE / HEADSETHOOK のトグル判定に使う）
    private var sdrPlaying = false

    /**
     * The playback state is set while the session is still inactive, so updatePlayStopActive only
     * has to switch it on.
     */
    private fun setupPlayStopSession() {
        playStopSession = MediaSession(this, "LiveWavePlayStop").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val key: KeyEvent? =
                        mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
                    // Only key-down is acted on, so one press sends one command; key-up and
                    // intents without a key event are still reported as handled.
                    if (key == null || key.action != KeyEvent.ACTION_DOWN) return true

                    when (key.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            handlePlay()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PAUSE,
                        KeyEvent.KEYCODE_MEDIA_STOP -> {
                            handleStop()
                            return true
                        }
                        // PLAY_PAUSE / HEADSETHOOK は toggle: 再生中なら stop、停止中なら play
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_HEADSETHOOK -> {
                            // The toggle trusts sdrPlaying, which changes only through handlePlay
                            // and handleStop, not through any state reported by the radio.
                            if (sdrPlaying) handleStop() else handlePlay()
                            return true
                        }
                    }
                    // Keys not listed fall back to the default MediaSession handling.
                    return super.onMediaButtonEvent(mediaButtonIntent)
                }
            })
        }

        updatePlayStopPlaybackState()
        // 起動時は非アクティブ
        playStopSession.isActive = false
    }

    /**
     * Shared by headset buttons and setPlayingStateFromUi. The flag is set before sending, so it
     * stays true even if the send fails.
     */
    private fun handlePlay() {
        Log.d(TAG, "play/stop session: play button -> \\start")
        sdrPlaying = true
        RigctlSender.sendPlayState(this, true, "headset-play")
    }

    private fun handleStop() {
        Log.d(TAG, "play/stop session: stop button -> \\stop")
        sdrPlaying = false
        RigctlSender.sendPlayState(this, false, "headset-stop")
    }

    /**
     * MediaSession の再生状態を「再生中」に設定し、受け付けるアクションを登録する。
     */
    private fun updatePlayStopPlaybackState() {
        // Always reports PLAYING at speed 1, whatever sdrPlaying holds, and advertises play,
        // pause, stop and play-pause as accepted actions.
        val state = PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .setActions(
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_STOP or
                PlaybackState.ACTION_PLAY_PAUSE
            )
            .build()
        playStopSession.setPlaybackState(state)
    }

    /** SDR++ のフォアグラウンド状態変化で呼ばれる */
    private fun onSdrppForegroundChanged(foreground: Boolean) {
        isSdrppForeground = foreground
        updatePlayStopActive()
    }

    /** Live!Wave のフォアグラウンド状態変化で呼ばれる */
    private fun onLiveWaveForegroundChanged(foreground: Boolean) {
        isLiveWaveForeground = foreground
        updatePlayStopActive()
    }

    /**
     * Recomputed from both flags on every change, so when one app leaves the foreground,
     * interception stays on while the other is still there.
     */
    private fun updatePlayStopActive() {
        // SDR++/Live!Wave どちらかがフォアグラウンドなら傍受する。双方ともバックグラウンドなら解除する。
        val shouldIntercept = isSdrppForeground || isLiveWaveForeground
        playStopSession.isActive = shouldIntercept
        if (shouldIntercept) {
            // The playback state is reapplied every time interception turns on, before silent
            // audio starts.
            updatePlayStopPlaybackState()
            startSilentAudio()
        } else {
            stopSilentAudio()
        }
        Log.d(TAG, "play/stop intercept ${if (shouldIntercept) "ON" else "OFF"} " +
                "(sdrpp=$isSdrppForeground, livewave=$isLiveWaveForeground)")
    }

    // ============================================================
    // 無音 AudioTrack 背景駆動
    // 傍受中は再生の優先度を得るため、無音を再生し続ける。
    // ============================================================
    @Volatile private var silentAudioRunning = false
    /**
     * Changed only by start and stop calls; the worker thread reads only the volatile
     * silentAudioRunning flag, which is how it sees the stop request.
     */
    private var silentAudioTrack: AudioTrack? = null
    private var silentAudioThread: Thread? = null

    private fun startSilentAudio() {
        // A non-null track means audio is already looping, so repeated foreground changes never
        // start a second track.
        if (silentAudioTrack != null) return
        // 8kHz / MONO / 16bit
        val sampleRate = 8000
        // A non-positive result is an error code from getMinBufferSize, so 4096 bytes is used
        // instead.
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).let { if (it > 0) it else 4096 }

        val track = try {
            AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
                minBuffer,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        } catch (e: Exception) {
            Log.e(TAG, "failed to create silent AudioTrack: ${e.message}", e)
            return
        }
        silentAudioTrack = track
        silentAudioRunning = true

        // minBuffer counts bytes and each 16-bit sample takes two, so 4096 bytes gives 2048
        // samples; a new ShortArray is all zeros, which plays as silence.
        val silence = ShortArray(minBuffer / 2)  // 16bit なので半分
        track.play()
        silentAudioThread = thread(name = "LiveWaveSilentAudio") {
            // In stream mode this write blocks until buffer space frees, so playback paces the
            // loop and it does not spin.
            while (silentAudioRunning) {
                track.write(silence, 0, silence.size)
            }
        }
        Log.d(TAG, "silent audio started (to win AudioPlaybackConfiguration priority)")
    }

    private fun stopSilentAudio() {
        if (silentAudioTrack == null) return
        // Clearing the flag lets the worker exit after its current write; join waits at most 500
        // ms before the track is stopped and released.
        silentAudioRunning = false
        silentAudioThread?.join(500)
        silentAudioThread = null
        silentAudioTrack?.let {
            // stop throws IllegalStateException on a track that is not properly initialized; it is
            // ignored so that release still runs.
            try { it.stop() } catch (_: IllegalStateException) {}
            it.release()
        }
        silentAudioTrack = null
        Log.d(TAG, "silent audio stopped")
    }
}
