// The start command's page: plays the web page on a JSON-lines file of page calls (-Dcalls=FILE),
// over a copy of a storage folder (-Dstorage=DIR, examples/storage by default), and prints every
// answer and event that the page receives. Lines other than calls answer the open picker
// ({"choose": [paths in the storage folder]}, none to cancel) or permission prompt ({"allow": true}).
// The web stand-in (WebHosts) serves examples/site and examples/drive; the browser that a Google
// sign-in opens follows the consent page's redirect, as the user's click would.
package com.rentavio.audioplayer.stubs

import android.content.Intent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageRun {
    @Test fun run() {
        val calls = File(System.getProperty("calls") ?: return)
        val storage = Files.createTempDirectory("storage").toFile()
        File(System.getProperty("storage", "examples/storage")).takeIf { it.isDirectory }?.copyRecursively(storage, true)
        val web = WebHosts(File("examples/site"), File("examples/drive"))
        val page = Page(storage)
        var shown = 0
        var waiting: Pair<String, String>? = null
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val o = JSONObject(line)
            val method = o.optString("methodName")
            when {
                o.has("choose") -> {
                    val tree = page.pendingPicker()?.action == Intent.ACTION_OPEN_DOCUMENT_TREE
                    val paths = o.getJSONArray("choose").let { a -> List(a.length()) { a.getString(it) } }
                    page.choose(*paths.map { if (tree) StorageProvider.treeUri(it) else StorageProvider.documentUri(it) }.toTypedArray())
                }
                o.has("allow") -> page.allow(o.getBoolean("allow"))
                method == "addListener" -> page.listen(o.getJSONObject("options").getString("eventName"))
                else -> waiting = method to page.post(method, o.optJSONObject("options") ?: JSONObject())
            }
            page.settle(30) { browse(page); waiting == null || waiting?.second in page.answers || page.promptOpen() }
            page.events.drop(shown).forEach { println("event ${it.first}: ${it.second}") }
            shown = page.events.size
            val (name, id) = waiting ?: continue
            val answer = page.answers[id] ?: continue
            waiting = null
            println(if (answer.optBoolean("success")) "answer $name: ${answer.optJSONObject("data") ?: "{}"}"
                else "error $name: ${answer.optJSONObject("error")?.optString("message")}")
        }
        web.stop()
    }

    private fun browse(page: Page) {
        val url = shadowOf(page.activity.application).nextStartedActivity?.dataString ?: return
        if (!url.startsWith("https://accounts.google.com/")) return
        val consent = URL(url).openConnection() as HttpURLConnection
        consent.instanceFollowRedirects = false
        (URL(consent.getHeaderField("Location")).openConnection() as HttpURLConnection).responseCode
    }
}
