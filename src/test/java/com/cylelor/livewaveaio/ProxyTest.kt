package com.cylelor.livewaveaio

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProxyTest {

    /**
     * Created at field initialization, so each test has a running server on 8765.
     */
    private val service = Robolectric.buildService(UartService::class.java).create()

    @After
    fun stop() {
        service.destroy()
    }

    /**
     * Keeps raw bytes so binary assets can be compared exactly.
     */
    private class Reply(val status: Int, val type: String, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
    }

    private fun get(path: String): Reply {
        val conn = URL("http://127.0.0.1:8765/$path").openConnection() as HttpURLConnection
        // HttpURLConnection throws on inputStream for 4xx and 5xx responses, so the error stream
        // is read for those.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return Reply(conn.responseCode, conn.contentType, stream.use { it.readBytes() })
    }

    @Test
    fun guidePageManifestIconsAndScriptsAreServed() {
        val guide = get("")
        assertEquals(200, guide.status)
        assertTrue(guide.text.contains("""<link rel="manifest" href="/manifest.json">"""))
        assertTrue(guide.text.contains("""<script src="/jogdial.js"></script>"""))

        val manifest = get("manifest.json")
        // Compares status and type as a pair, so a failure shows both.
        assertEquals(200 to "application/manifest+json", manifest.status to manifest.type)
        assertTrue(manifest.text.contains("\"/icon-512.png\""))

        for ((file, type) in listOf("icon-192.png" to "image/png", "icon-512.png" to "image/png",
                "serial.js" to "application/javascript", "jogdial.js" to "application/javascript")) {
            val asset = get(file)
            assertEquals(file, 200 to type, asset.status to asset.type)
            // The relative path resolves against the working directory, so the test must run from
            // the module directory.
            assertArrayEquals(file, File("src/main/assets/$file").readBytes(), asset.body)
        }
    }

    @Test
    fun pageIsProxiedWithFrequencyButtons() {
        // 118.100 and 128.25 sit in visible text. 119.1 is in an alt attribute, 12.5 in CSS and
        // 121.5 in a script. The IP and version numbers are longer dot-separated runs.
        val page = """<html><head><meta charset="Shift_JIS"><title>成田</title>
            <style>.a { width: 12.5px }</style></head>
            <body><a href="/tower"><img src="/t.png" alt="119.1">成田タワー 118.100</a> ATIS 128.25
            <script>var f = 121.5;</script> 192.168.10.1 v1.10.2</body></html>"""
        // Port 0 lets the system pick a free port.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var requested = ""
        site.createContext("/") { exchange ->
            requested = exchange.requestURI.toString()
            // The Content-Type header names no charset, so the 成田タワー assertion holds only if the
            // proxy decodes by the meta tag.
            val bytes = page.toByteArray(charset("Shift_JIS"))
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        site.start()
        val origin = "http://127.0.0.1:${site.address.port}"
        try {
            // The full origin URL, including the query string, follows the proxy's slash.
            val html = get("$origin/airport?id=RJAA").text
            assertEquals("/airport?id=RJAA", requested)
            // href and src are made absolute against the origin. alt="119.1" stays as text because
            // it sits inside a tag.
            assertTrue(html.contains("""<a href="$origin/tower"><img src="$origin/t.png" alt="119.1">成田タワー """))
            assertTrue(html.contains("""<button type="button" class="lw-freq" data-freq="118.100">118.100</button>"""))
            assertTrue(html.contains("""data-freq="128.25""""))
            for (notFrequency in listOf("12.5", "119.1", "121.5", "192.168", "168.10", "10.2")) {
                assertFalse(notFrequency, html.contains("""data-freq="$notFrequency""""))
            }
            // HEAD_INJECTION must sit directly before </head>.
            assertTrue(html.contains(FrequencyHtmlProcessor.HEAD_INJECTION + "</head>"))
            assertTrue(html.contains("""<link rel="icon" href="/icon-192.png">"""))
        } finally {
            site.stop(0)
        }

        // The site is stopped, so the fetch fails and the proxy answers 500 with its error prefix.
        val failure = get("$origin/airport")
        assertEquals(500, failure.status)
        assertTrue(failure.text.startsWith("LiveWave Proxy Error: "))
    }
}
