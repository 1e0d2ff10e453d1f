/*
 * Tests the update bridge against WebHosts serving a temporary site holding version.json and
 * app.apk, fetched here as apphost.example. fetchText must follow redirects only while they stay
 * on update hosts. installFromUrl must download, check the SHA-256, and then either launch the
 * package installer or ask for install permission. sha is the hex digest of the fake APK, the
 * value a correct install has to be given.
 */
package com.rentavio.audioplayer

import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.WebHosts
import java.io.File
import java.security.MessageDigest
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
class UpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val apk = "not really an apk".toByteArray()
    /**
     * Lowercase hex with two digits per byte: 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var web: WebHosts
    private lateinit var page: Page

    @Before fun start() {
        val site = folder.newFolder("site")
        File(site, "version.json").writeText("""{"version":"0.3.17"}""")
        File(site, "app.apk").writeBytes(apk)
        web = WebHosts(site, folder.newFolder("drive"))
        page = Page(folder.newFolder("storage"))
    }

    @After fun stop() = web.stop()

    private fun install(sha256: String) = page.call("installFromUrl",
        JSONObject().put("url", "https://apphost.example/app.apk").put("sha256", sha256).put("version", "0.3.17"))

    @Test fun fetchTextFollowsRedirectsOnTheUpdateHostsOnly() {
        web.redirects["/latest"] = "https://www.apphost.example/version.json"
        web.redirects["/away"] = "https://elsewhere.example/version.json"
        val text = page.call("fetchText", JSONObject().put("url", "https://apphost.example/latest"))
        assertEquals("""{"version":"0.3.17"}""", text.getJSONObject("data").getString("text"))
        val away = page.call("fetchText", JSONObject().put("url", "https://apphost.example/away"))
        // A redirect to an unlisted host fails the fetch with this message, even though the first
        // URL was allowed.
        assertEquals("Update check refused an unexpected host", away.getJSONObject("error").getString("message"))
    }

    @Test fun installFromUrlDownloadsAndStartsTheInstaller() {
        // Allows installs from this app, so the installer can be started straight away.
        shadowOf(page.activity.packageManager).setCanRequestPackageInstalls(true)
        page.listen("updateProgress")
        assertTrue(install(sha).getJSONObject("data").getBoolean("ok"))
        val progress = page.events("updateProgress")
        // Status goes from downloading to installing, and the event just before the last one
        // reports 99 percent.
        assertEquals(listOf("downloading", "installing"), progress.map { it.getString("status") }.distinct())
        assertEquals(99, progress[progress.size - 2].getInt("percent"))
        val installer = shadowOf(page.activity.application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed to the installer through the app's FileProvider URI.
        assertEquals("com.rentavio.audioplayer.fileprovider", installer.data!!.authority)
        // The provider's "updates" path is cacheDir/updates/.
        assertArrayEquals(apk, File(page.activity.cacheDir, installer.data!!.path!!).readBytes())
    }

    @Test fun installFromUrlRefusesAWrongChecksumAndWaitsForInstallPermission() {
        val wrong = install("0".repeat(64))
        // A wrong checksum leaves no APK behind in cacheDir/updates.
        assertEquals("Download checksum did not match", wrong.getJSONObject("error").getString("message"))
        assertFalse(File(page.activity.cacheDir, "updates/jw-audio-update.apk").exists())
        // Without install permission, a correct download reports needsPermission instead of
        // launching the installer.
        assertTrue(install(sha).getJSONObject("data").getBoolean("needsPermission"))
    }
}
