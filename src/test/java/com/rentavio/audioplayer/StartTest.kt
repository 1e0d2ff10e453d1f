package com.rentavio.audioplayer

import com.rentavio.audioplayer.stubs.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun startAnswersTheStreamPathAndMediaRoutesServeTheWebView() {
        val page = Page(folder.root)
        val answer = page.call("start")
        assertEquals("/_jw/stream", answer.getJSONObject("data").getString("streamPath"))
        assertTrue(page.activity.bridge.webViewClient is JwWebViewClient)
    }
}
