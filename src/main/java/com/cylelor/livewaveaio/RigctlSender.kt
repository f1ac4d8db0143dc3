/*
 * Sends Hamlib rigctld text commands over one shared TCP connection on port 4532, and reads back
 * single-line replies for frequency and mode queries. Each public call resolves the host from
 * TargetPrefs on the caller's thread, then queues its work on one writer thread, so requests run
 * one at a time in submission order. ensureConnected reuses the socket while the host stays the
 * same, and starts a reader thread for each new socket. That thread hands reply lines to a waiting
 * query through a one-slot queue, gated by expectingResponse. Set commands are fire-and-forget
 * with one reconnect-and-retry, while queries report timeouts, unparsable replies and I/O failures
 * through onError.
 */
package com.cylelor.livewaveaio

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Hamlib rigctld プロトコル通信ユーティリティ。
 * ホスト IP は TargetPrefs に保存されたものを、送信/取得時に毎回解決する。
 * 接続は保持して使い回し、ホストが変わったときや送信/取得に失敗したときに再接続する。
 */
object RigctlSender {

    const val PORT = 4532
    private const val TAG = "LW_RIGCTL"

    private const val CONNECT_TIMEOUT_MS = 3000
    private const val READ_TIMEOUT_MS = 3000
    /**
     * How long a query waits for the reader thread to deliver a line; READ_TIMEOUT_MS only sets
     * how often the reader loop wakes while the line is silent.
     */
    private const val RESPONSE_TIMEOUT_MS = 2000L

    /**
     * A single thread, so every connect, write and callback happens in call order and never
     * overlaps; callbacks run on this thread, not on the caller's.
     */
    private val sendExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "RigctlSenderWriter") }

    /**
     * Guards socket, output and connectedHost; ensureConnected and closeLocked assume the caller
     * already holds it.
     */
    private val lock = Any()
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var connectedHost: String? = null
    /**
     * Volatile because the reader thread reads it without holding lock; lines arriving while it is
     * false are dropped, and so is a set command's late confirmation (RPRT 0) arriving while it is true.
     */
    @Volatile private var expectingResponse: Boolean = false
    /**
     * With capacity 1, further offers from the reader fail while a line is waiting, and those
     * lines are lost, so each query clears the queue before writing.
     */
    private val pendingResponses = LinkedBlockingQueue<String>(1)

    fun getFrequency(
        context: Context,
        logLabel: String = "get_freq",
        onResult: (Long) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        // Read now, on the caller's thread, so a host saved after this call doesn't change where
        // the queued request goes.
        val host = TargetPrefs.getHost(context)
        sendExecutor.execute {
            synchronized(lock) {
                try {
                    ensureConnected(host)
                    val out = output ?: throw IOException("socket not connected")
                    // Drops a line left over from an earlier query that timed out, so that line
                    // can't be taken as this reply.
                    pendingResponses.clear()
                    // Set before writing; otherwise a fast reply could arrive while the flag is
                    // still false, and the reader would drop it.
                    expectingResponse = true
                    out.write("f\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                    // Blocks up to 2000 ms while still holding lock, so no other request can write
                    // until this one gets a line or times out.
                    val line = pendingResponses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    if (line == null) {
                        Log.w(TAG, "getFrequency($logLabel) timed out -> $host:$PORT")
                        onError?.invoke("応答タイムアウト($host:$PORT)")
                    } else {
                        // A reply of "14074000" gives 14074000; an error line such as "RPRT -1"
                        // reaches the queue because it isn't "RPRT 0", fails to parse and goes to
                        // onError.
                        val hz = line.trim().toLongOrNull()
                        if (hz == null) {
                            Log.w(TAG, "getFrequency($logLabel) invalid response: '$line' -> $host:$PORT")
                            onError?.invoke("不正な応答: $line")
                        } else {
                            Log.d(TAG, "getFrequency($logLabel): $hz Hz <- $host:$PORT")
                            onResult(hz)
                        }
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "getFrequency($logLabel) failed: ${e.message} -> $host:$PORT", e)
                    // Drops the broken connection so the next request reconnects; a plain timeout
                    // keeps the socket open.
                    closeLocked()
                    onError?.invoke("取得失敗($host:$PORT): ${e.message}")
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag; neither callback runs in this case.
                    Thread.currentThread().interrupt()
                } finally {
                    // Cleared on every exit path, so lines that arrive late are discarded instead
                    // of being queued for the next query.
                    expectingResponse = false
                }
            }
        }
    }

    /**
     * Same flow as getFrequency but with the "m" command; only the first reply line is taken, and
     * any non-blank text counts as a mode.
     */
    fun getMode(
        context: Context,
        logLabel: String = "get_mode",
        onResult: (String) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        val host = TargetPrefs.getHost(context)
        sendExecutor.execute {
            synchronized(lock) {
                try {
                    ensureConnected(host)
                    val out = output ?: throw IOException("socket not connected")
                    pendingResponses.clear()
                    expectingResponse = true
                    out.write("m\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                    val line = pendingResponses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    if (line == null) {
                        Log.w(TAG, "getMode($logLabel) timed out -> $host:$PORT")
                        onError?.invoke("応答タイムアウト($host:$PORT)")
                    } else {
                        val mode = line.trim()
                        if (mode.isEmpty()) {
                            Log.w(TAG, "getMode($logLabel) empty response -> $host:$PORT")
                            onError?.invoke("不正な応答: (空)")
                        } else {
                            Log.d(TAG, "getMode($logLabel): $mode <- $host:$PORT")
                            onResult(mode)
                        }
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "getMode($logLabel) failed: ${e.message} -> $host:$PORT", e)
                    closeLocked()
                    onError?.invoke("取得失敗($host:$PORT): ${e.message}")
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                } finally {
                    expectingResponse = false
                }
            }
        }
    }

    fun sendFrequency(
        context: Context,
        mhz: Double,
        logLabel: String = "freq",
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Rounds rather than truncating: 14.074 times 1e6 can come out a hair off 14074000 in
        // floating point, and rounding still yields 14074000.
        val hz = Math.round(mhz * 1_000_000.0)
        send(context, arrayOf("F $hz"), logLabel, onSuccess, onError)
    }

    fun sendPlayState(
        context: Context,
        playing: Boolean,
        logLabel: String = "play/stop",
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // The Kotlin literal holds a single backslash, so the line written is \start or \stop.
        val command = if (playing) "\\start" else "\\stop"
        send(context, arrayOf(command), logLabel, onSuccess, onError)
    }

    /**
     * Writes the commands without waiting for any reply, so onSuccess only means the bytes were
     * flushed. On an IOException it closes the connection and tries exactly once more on a fresh
     * socket; onError fires only if that second attempt also fails.
     */
    fun send(
        context: Context,
        commands: Array<String>,
        logLabel: String = "",
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val host = TargetPrefs.getHost(context)
        // A logLabel of "freq" gives " (freq)"; an empty label adds nothing.
        val labelSuffix = if (logLabel.isNotEmpty()) " ($logLabel)" else ""
        sendExecutor.execute {
            try {
                writeCommands(host, commands)
                Log.d(TAG, "sent$labelSuffix: ${commands.joinToString(" | ")} -> $host:$PORT")
                onSuccess?.invoke()
            } catch (e: IOException) {
                Log.d(TAG, "send failed$labelSuffix, reconnecting once: ${e.message}")
                // Closes under lock so that the retry's ensureConnected finds no socket and opens
                // a new one, even when the host is unchanged.
                synchronized(lock) { closeLocked() }
                try {
                    writeCommands(host, commands)
                    Log.d(TAG, "sent$labelSuffix after reconnect: ${commands.joinToString(" | ")} -> $host:$PORT")
                    onSuccess?.invoke()
                } catch (e2: IOException) {
                    Log.e(TAG, "send failed$labelSuffix after reconnect: ${e2.message} -> $host:$PORT", e2)
                    onError?.invoke("送信失敗($host:$PORT): ${e2.message}")
                }
            }
        }
    }

    /**
     * Writes every command in one locked block with a single flush, so they go out back to back;
     * each one is ASCII with a trailing newline.
     */
    private fun writeCommands(targetHost: String, commands: Array<String>) {
        synchronized(lock) {
            ensureConnected(targetHost)
            val out = output ?: throw IOException("socket not connected")
            for (command in commands) {
                out.write((command + "\n").toByteArray(Charsets.US_ASCII))
            }
            out.flush()
        }
    }

    /**
     * Caller must hold lock. Reuses the current socket only when it is open, connected and bound
     * to the same host; otherwise it closes it and connects anew. A failed or 3000 ms timed-out
     * connect throws IOException and leaves the fields cleared by closeLocked.
     */
    private fun ensureConnected(targetHost: String) {
        val current = socket
        if (current != null && !current.isClosed && current.isConnected && connectedHost == targetHost) {
            return
        }
        closeLocked()
        val newSocket = Socket()
        newSocket.connect(InetSocketAddress(targetHost, PORT), CONNECT_TIMEOUT_MS)
        // Makes readLine throw SocketTimeoutException after 3000 ms of silence; the reader loop
        // takes that as its cue to check isClosed again.
        newSocket.soTimeout = READ_TIMEOUT_MS
        newSocket.tcpNoDelay = true
        socket = newSocket
        output = newSocket.getOutputStream()
        connectedHost = targetHost
        Log.d(TAG, "connected to $targetHost:$PORT")

        // One reader per socket, bound to newSocket rather than to the field; it ends once that
        // socket is closed, because readLine then throws or returns null.
        thread(name = "RigctlSenderReader", isDaemon = false) {
            try {
                val reader = BufferedReader(InputStreamReader(newSocket.getInputStream(), Charsets.US_ASCII))
                while (!newSocket.isClosed) {
                    try {
                        val line = reader.readLine() ?: break
                        if (expectingResponse && line != "RPRT 0") {
                            pendingResponses.offer(line)
                        }
                    } catch (e: SocketTimeoutException) {
                        // 読み取りタイムアウトは無視して、ソケットが閉じられるまで読み続ける
                    } catch (e: IOException) {
                        break
                    }
                }
            } catch (_: IOException) {
            }
        }
    }

    /**
     * Caller must hold lock. Closing the socket also ends its reader thread, and clearing
     * connectedHost forces the next ensureConnected to reconnect.
     */
    private fun closeLocked() {
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        output = null
        connectedHost = null
    }
}
