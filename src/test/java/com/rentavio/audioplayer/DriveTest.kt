/*
 * Exercises the app's Google Drive bridge end to end under Robolectric, against WebHosts built on
 * a temporary "site" folder and a "drive" folder whose files stand in for the user's Drive. Each
 * test first runs signIn, which plays the browser: it reads the consent URL the app launched, asks
 * for it without following redirects, and calls the loopback Location itself so that the pending
 * post can be answered. Later calls go through drive(), which adds the op name and answers at once
 * through page.call. Assertions check against the files made in start() and against WebHosts
 * fields such as appData and expiresIn.
 */
package com.rentavio.audioplayer

import android.net.Uri
import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.WebHosts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class DriveTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var web: WebHosts
    private lateinit var page: Page

    @Before fun start() {
        // One subfolder, one audio file and one text file, so that list can show folders and audio
        // apart and leave the text file out.
        val drive = folder.newFolder("drive")
        File(drive, "Talks").mkdir()
        File(drive, "song.mp3").writeBytes(byteArrayOf(1, 2, 3))
        File(drive, "notes.txt").writeText("notes")
        // WebHosts is stopped again in stop() after every test.
        web = WebHosts(folder.newFolder("site"), drive)
        page = Page(folder.newFolder("storage"))
    }

    @After fun stop() = web.stop()

    /**
     * JSONObject.put changes and returns the same object, so a caller's options gain "op"; the
     * default gives each call a fresh object.
     */
    private fun drive(op: String, options: JSONObject = JSONObject()) = page.call("drive", options.put("op", op))

    // The browser's part: open the consent page, follow its redirect to the app's loopback port.
    private fun signIn(): JSONObject {
        // post returns an id without waiting, because the answer only comes once the loopback
        // redirect below has been hit.
        val id = page.post("drive", JSONObject().put("op", "signIn"))
        var consent: String? = null
        // Waits, within settle's limit of 10, until the app has started an activity whose data is
        // the consent URL.
        page.settle(10) {
            consent = shadowOf(page.activity.application).nextStartedActivity?.dataString
            consent != null
        }
        val google = URL(consent).openConnection() as HttpURLConnection
        // With redirects off, the Location header pointing at the app's loopback port can be
        // fetched directly and must answer 200.
        google.instanceFollowRedirects = false
        assertEquals(200, (URL(google.getHeaderField("Location")).openConnection() as HttpURLConnection).responseCode)
        return page.answer(id)
    }

    @Test fun signInGivesStatusAndSignOutRefusesLaterCalls() {
        assertTrue(signIn().getJSONObject("data").getBoolean("signedIn"))
        val status = drive("status").getJSONObject("data")
        assertTrue(status.getBoolean("signedIn"))
        assertEquals(BuildConfig.GOOGLE_CLIENT_ID, status.getString("clientId"))
        assertFalse(drive("signOut").getJSONObject("data").getBoolean("signedIn"))
        // After signOut, a list call fails with success false instead of going ahead.
        assertFalse(drive("list").getBoolean("success"))
        // An op the bridge does not know comes back as an error with this message.
        assertEquals("Unknown Google Drive action", drive("rename").getJSONObject("error").getString("message"))
    }

    @Test fun listShowsSubfoldersAndAudioAndDownloadAddsToTheLibrary() {
        signIn()
        val root = drive("list", JSONObject().put("folder", "root")).getJSONObject("data")
        // Turns a JSON array of entries into their name fields, in order.
        val names = { a: JSONArray -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(listOf("Talks"), names(root.getJSONArray("folders")))
        // notes.txt is absent, because files only holds audio; the entry also carries the byte
        // size, 3 here.
        assertEquals(listOf("song.mp3"), names(root.getJSONArray("files")))
        val song = root.getJSONArray("files").getJSONObject(0)
        assertEquals(3, song.getLong("size"))
        val got = drive("download", JSONObject().put("fileId", song.getString("id")).put("name", "song.mp3"))
        val uri = Uri.parse(got.getJSONObject("data").getString("uri"))
        assertEquals("com.rentavio.audioplayer.fileprovider", uri.authority)
        // The provider's "drive" path is filesDir/drive/.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(page.activity.filesDir, uri.path!!).readBytes())
        // JSON output escapes slashes as "\/", so they are turned back before searching for the
        // URI string.
        assertTrue(page.call("library").toString().replace("\\/", "/").contains(uri.toString()))
    }

    @Test fun syncPushThenPullGivesTheDataBack() {
        signIn()
        // Before any push, pull reports found as false.
        assertFalse(drive("syncPull").getJSONObject("data").getBoolean("found"))
        drive("syncPush", JSONObject().put("volume", 1))
        drive("syncPush", JSONObject().put("volume", 2).put("queue", JSONArray().put("a.mp3")))
        // Two pushes leave one appData entry, so the second replaces the first instead of adding a
        // file.
        assertEquals(1, web.appData.size)
        val pulled = drive("syncPull").getJSONObject("data")
        // Only the last push comes back: volume 2 and its queue, with nothing kept from the first
        // push.
        assertEquals("""{"volume":2,"queue":["a.mp3"]}""", pulled.getJSONObject("data").toString())
    }

    @Test fun anExpiredAccessTokenIsRefreshed() {
        // An expiresIn of 0 makes the sign-in token expire at once, and restoring 3600 before list
        // means list must get a fresh token and succeed with it.
        web.expiresIn = 0
        signIn()
        web.expiresIn = 3600
        assertTrue(drive("list").getBoolean("success"))
    }
}
