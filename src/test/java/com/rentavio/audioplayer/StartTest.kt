/*
 * Tests the bridge's startup and window calls through Page.call: the stream path from start, the
 * keep-screen-on flag, saved state, the default-player flow and openUrl's allow list. data()
 * unwraps the data object of a successful answer, and error() unwraps the message of a failed one.
 */
package com.rentavio.audioplayer

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import com.rentavio.audioplayer.stubs.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var page: Page
    /**
     * Role name given to the RoleManager shadow and requested by the app.
     */
    private val MUSIC = "android.app.role.MUSIC"

    @Before fun boot() { page = Page(folder.root) }

    private fun data(method: String, options: JSONObject = JSONObject()) =
        page.call(method, options).getJSONObject("data")

    private fun error(method: String, options: JSONObject) =
        page.call(method, options).getJSONObject("error").getString("message")

    @Test fun startAnswersTheStreamPathAndMediaRoutesServeTheWebView() {
        assertEquals("/_jw/stream", data("start").getString("streamPath"))
        // The WebView uses the app's own client, which serves the /_jw routes.
        assertTrue(page.activity.bridge.webViewClient is JwWebViewClient)
    }

    @Test fun keepScreenOnSetsAndClearsTheWindowFlag() {
        // Reads only the keep-screen-on bit of the window flags.
        val flags = { page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(data("setKeepScreenOn", JSONObject().put("on", true)).getBoolean("on"))
        assertTrue(flags() != 0)
        data("setKeepScreenOn", JSONObject().put("on", false))
        assertEquals(0, flags())
    }

    @Test fun stateIsSavedAndLoadedAndEmptyBeforeAnySave() {
        // Before any save, loadState returns an empty string instead of failing.
        assertEquals("", data("loadState").getString("state"))
        page.call("saveState", JSONObject().put("state", """{"queue":[1,2]}"""))
        assertEquals("""{"queue":[1,2]}""", data("loadState").getString("state"))
    }

    @Test fun defaultPlayerFallsBackToSettingsThenPromptsForTheRole() {
        // With no music role available, it reports held as false and opens the default-apps
        // settings.
        assertFalse(data("openDefaultPlayerSettings").getBoolean("held"))
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            shadowOf(page.activity.application).nextStartedActivity.action)

        val roles = shadowOf(page.activity.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(MUSIC)
        val id = page.post("openDefaultPlayerSettings")
        // With the role available, it opens a role-request prompt and answers only once the prompt
        // closes, hence post and settle instead of call.
        page.settle { page.promptOpen() }
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, page.pendingPicker()!!.action)
        // The role is held before the prompt closes, so the answer reports held as true.
        roles.addHeldRole(MUSIC)
        page.choose()
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("held"))
    }

    @Test fun openUrlOpensListedHttpsHostsAndSpotifyOnly() {
        // https on a listed host opens a VIEW intent carrying the same URL.
        assertTrue(data("openUrl", JSONObject().put("url", "https://music.apple.com/x")).getBoolean("ok"))
        val opened = shadowOf(page.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://music.apple.com/x", opened.action to opened.dataString)
        assertTrue(data("openUrl", JSONObject().put("url", "spotify:track:1")).getBoolean("ok"))
        // Plain http, a subdomain of a listed host and a javascript: link are all refused with
        // "Unsupported link".
        for (url in listOf("http://music.apple.com/x", "https://evil.music.apple.com/x", "javascript:alert(1)")) {
            assertEquals(url, "Unsupported link", error("openUrl", JSONObject().put("url", url)))
        }
    }
}
