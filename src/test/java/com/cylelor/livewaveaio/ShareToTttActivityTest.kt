package com.cylelor.livewaveaio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareToTttActivityTest {

    private fun share(text: String?): ShareToTttActivity {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        // A null text leaves EXTRA_TEXT out of the intent entirely.
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        val activity = Robolectric.buildActivity(ShareToTttActivity::class.java, intent).create().get()
        // The activity must finish during create, whatever the input.
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun opened(activity: ShareToTttActivity): String? =
        shadowOf(activity).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    @Test
    fun sharedTextOpensItsFirstUrlThroughTheProxy() {
        assertEquals(
            "http://127.0.0.1:8765/https://example.com/a?b=1",
            opened(share("見て https://example.com/a?b=1 と http://other.example/"))
        )
    }

    @Test
    fun bareDomainGetsHttps() {
        assertEquals("http://127.0.0.1:8765/https://example.com/a", opened(share("example.com/a")))
    }

    @Test
    fun textWithoutUrlToastsAndOpensNothing() {
        for (text in listOf("hello", "", null)) {
            assertNull(opened(share(text)))
            // orEmpty makes the expected message for a null text the same as for an empty one.
            assertEquals("URLが見つかりませんでした: \"${text.orEmpty()}\"", ShadowToast.getTextOfLatestToast())
        }
    }
}
