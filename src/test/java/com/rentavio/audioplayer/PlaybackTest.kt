/*
 * Tests how nowPlaying reports from the page drive PlaybackService's foreground notification and
 * media session, and how button presses come back to the page as "media" events. Robolectric only
 * records start and stop requests. So after each step system() acts as the OS: it creates the
 * service on the first start intent, delivers every queued start with a rising start id, and
 * destroys the service when a stop was requested. play() sends a fixed track report, which a test
 * may change, and then runs system(); media() waits for events and joins them for a string
 * comparison.
 */
package com.rentavio.audioplayer

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.view.KeyEvent
import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.SystemMediaSessions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemMediaSessions::class])
class PlaybackTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds a value while the service is alive; system() sets it and clears it.
     */
    private var service: ServiceController<PlaybackService>? = null
    /**
     * Start ids keep counting up across the whole test, as the system's would.
     */
    private var starts = 0

    // The system's part: runs each start the app asked for, and destroys a stopped service.
    private fun system() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Later starts reuse the existing service instead of building a new one.
            val s = service ?: Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }
            s.get().onStartCommand(intent, 0, ++starts)
        }
        // A stop request destroys the service and forgets it, so the next start creates a fresh
        // one.
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    /**
     * Every notification NotificationManager currently has posted.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun play(page: Page, extra: JSONObject.() -> Unit = {}) {
        page.call("nowPlaying", JSONObject().put("title", "Psalm 23").put("artist", "Choir").put("album", "Songs")
            .put("duration", 90000).put("position", 1000).put("playing", true).apply(extra))
        system()
    }

    private fun media(page: Page, count: Int): String {
        // Events arrive asynchronously, so this waits until there are at least count of them and
        // joins them as JSON separated by ", ".
        page.settle { page.events("media").size >= count }
        return page.events("media").joinToString { it.toString() }
    }

    @Test fun nowPlayingShowsTheNotificationAndPressesReachThePage() {
        val page = Page(folder.root)
        page.listen("media")
        play(page)
        val n = shadowOf(service!!.get()).lastForegroundNotification
        // The foreground notification is the only one posted.
        assertEquals(listOf(n), posted())
        assertEquals("Psalm 23|Choir|Songs", listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT,
            Notification.EXTRA_SUB_TEXT).joinToString("|") { n.extras.getCharSequence(it).toString() })
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // Action 1 reaches the page as pause while playing is true; the expected string below
        // shows it.
        n.actions[1].actionIntent.send()
        system()
        // A seek through the session's controller reaches the page as a seek with its position.
        controller(n).transportControls.seekTo(5000)
        assertEquals("""{"action":"pause"}, {"action":"seek","position":5000}""", media(page, 2))
    }

    @Test fun controlsOffQueueEndAndTeardownEachStopTheService() {
        val page = Page(folder.root)
        play(page)
        page.call("setNativeOptions", JSONObject().put("mediaControls", false))
        // With mediaControls false, the next nowPlaying stops the service and takes the
        // notification away.
        system()
        play(page)
        assertNull(service)
        assertEquals(0, posted().size)
        page.call("setNativeOptions", JSONObject())
        play(page)
        // A report with no queue that is not playing also stops the service.
        play(page) { put("hasQueue", false).put("playing", false) }
        assertNull(service)
        play(page)
        // Tearing down the activity stops the service too.
        page.controller.pause().stop().destroy()
        system()
        assertNull(service)
        assertEquals(0, posted().size)
    }

    @Test fun withKeysOffMediaButtonsAreIgnoredButNotificationButtonsWork() {
        val page = Page(folder.root)
        page.listen("media")
        page.call("setNativeOptions", JSONObject().put("mediaKeys", false))
        play(page)
        val n = shadowOf(service!!.get()).lastForegroundNotification
        val pause = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)
        // With mediaKeys off this pause key is dropped, while notification action 2 still sends
        // next. Once the options are reset, the same key gets through, so exactly next then pause
        // arrive.
        controller(n).dispatchMediaButtonEvent(pause)
        n.actions[2].actionIntent.send()
        system()
        // Runs the main looper so the dropped key and the notification press are handled before
        // the options change.
        ShadowLooper.idleMainLooper()
        page.call("setNativeOptions", JSONObject())
        controller(n).dispatchMediaButtonEvent(pause)
        assertEquals("""{"action":"next"}, {"action":"pause"}""", media(page, 2))
    }

    private fun controller(n: Notification) =
        MediaController(app, n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)!!)
}
