/*
 * Tests MusicLibrary through the page bridge, with StorageProvider showing a temporary folder as
 * documents and a "Music" document tree. Each test writes files with put and builds a Page on that
 * folder. It then drives the pickers with post, allow, choose and answer, and reads back the
 * library snapshot and the persisted URI grants. Robolectric's metadata and art shadows are keyed
 * by a DataSource for the same URI the app will open, so source() wraps the same doc or inTree URI
 * that the test later expects as a track id.
 */
package com.rentavio.audioplayer

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.net.Uri
import android.provider.DocumentsContract
import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.ShadowArtRetriever
import com.rentavio.audioplayer.stubs.StorageProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Tree URI for Music. Documents inside it come from inTree; documents opened on their own come
     * from doc.
     */
    private val music = StorageProvider.treeUri("Music")

    private fun put(vararg paths: String) =
        paths.forEach { File(folder.root, it).apply { parentFile!!.mkdirs() }.writeText("ID3") }
    private fun inTree(path: String) = DocumentsContract.buildDocumentUriUsingTree(music, path)
    private fun doc(path: String) = StorageProvider.documentUri(path)
    private fun source(uri: Uri) = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
    private fun library(page: Page) = page.call("library").getJSONObject("data")
    private fun ids(snapshot: JSONObject, key: String = "tracks") =
        snapshot.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
    private fun granted(page: Page) = page.activity.contentResolver.persistedUriPermissions.map { it.uri }
    private fun pick(page: Page, method: String, vararg uris: Uri): JSONObject {
        val id = page.post(method)
        // Only pickFolder asks for permission first; allow() grants it before the chooser is
        // answered.
        if (method == "pickFolder") page.allow()
        page.choose(*uris)
        return page.answer(id).getJSONObject("data")
    }

    @Test fun job2and3_pickedAudioJoinsOnceAndSurvivesARestart() {
        put("Music/a.mp3", "Music/n.pdf")
        val a = doc("Music/a.mp3")
        addMetadata(source(a), METADATA_KEY_TITLE, "Song A")
        addMetadata(source(a), METADATA_KEY_DURATION, "61000")
        val page = Page(folder.root)
        page.listen("libraryChanged")
        // The PDF is skipped, so one of the two picks is added. Picking the same file again adds
        // 0.
        assertEquals(1, pick(page, "pickFiles", a, doc("Music/n.pdf")).getInt("added"))
        assertEquals(0, pick(page, "pickFiles", a).getInt("added"))
        val snap = library(page)
        // Picked files share the "(picked files)" pseudo-folder. An artist with no metadata comes
        // back as an empty string, and the duration 61000 comes back as text.
        assertEquals(listOf("(picked files)"), ids(snap, "folders"))
        val t = snap.getJSONArray("tracks").getJSONObject(0)
        assertEquals(listOf("$a", "a.mp3", "(picked files)", "a.mp3", "Song A", "", "61000"),
            listOf("id", "name", "folder", "relativePath", "title", "artist", "duration").map(t::getString))
        assertTrue(page.events("libraryChanged").isNotEmpty())
        // The private constructor builds a fresh MusicLibrary over the same application, as after
        // a restart. Its snapshot must equal the live one, which shows the state was read back
        // from storage.
        val restarted = MusicLibrary::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(page.activity.application)
        assertEquals("$snap", "${restarted.snapshot("/_jw/art?id=")}")
    }

    @Test fun job4_pickFolderAddsWhatTheScanRulesKeep() {
        // Of six files, only b.mp3 and Sub/a.ogg pass. .a.mp3 and .cache are hidden, Android at
        // the tree's top is skipped, and x.jpg is not audio.
        put("Music/b.mp3", "Music/Sub/a.ogg", "Music/.a.mp3", "Music/.cache/c.mp3", "Music/Android/d.mp3", "Music/x.jpg")
        val page = Page(folder.root)
        val refused = page.post("pickFolder")
        // Refusing the permission fails the pick with this message instead of opening the chooser.
        page.allow(false)
        assertEquals("Allow JW Audio to access music on this phone, then add the folder again.",
            page.answer(refused).getJSONObject("error").getString("message"))
        val added = pick(page, "pickFolder", music)
        assertEquals(listOf(2, "Music", "$music"), listOf("added", "folder", "path").map(added::get))
        val snap = library(page)
        assertEquals(listOf("$music"), ids(snap, "folders"))
        // Track ids are document URIs under the tree, in path order. relativePath is measured from
        // the picked folder.
        assertEquals(listOf("Music/b.mp3", "Music/Sub/a.ogg").map { "${inTree(it)}" }, ids(snap))
        assertEquals("Sub/a.ogg", snap.getJSONArray("tracks").getJSONObject(1).getString("relativePath"))
        // Picking a folder persists a grant for that tree and nothing else.
        assertEquals(listOf(music), granted(page))
    }

    @Test fun job5_removeFolderForgetsTracksAndAccess() {
        put("Music/a.mp3")
        val page = Page(folder.root)
        pick(page, "pickFolder", music)
        pick(page, "pickFiles", doc("Music/a.mp3"))
        // removeFolder answers with the new snapshot. A file picked from inside the same folder
        // stays, under "(picked files)".
        val snap = page.call("removeFolder", JSONObject().put("path", "$music")).getJSONObject("data")
        assertEquals(listOf("(picked files)"), ids(snap, "folders"))
        assertEquals(listOf("${doc("Music/a.mp3")}"), ids(snap))
        // The tree's persisted grant is released as well.
        assertFalse(music in granted(page))
    }

    @Test fun job6_rescanTakesNewFilesAndDropsGoneOnes() {
        put("Music/a.mp3", "Music/b.mp3")
        val page = Page(folder.root)
        pick(page, "pickFolder", music)
        page.listen("libraryChanged")
        File(folder.root, "Music/a.mp3").delete()
        put("Music/c.mp3")
        page.call("rescan")
        // rescan answers before it has finished, so the test waits for libraryChanged before
        // reading the library.
        page.settle(20) { page.events("libraryChanged").isNotEmpty() }
        assertEquals(listOf("Music/b.mp3", "Music/c.mp3").map { "${inTree(it)}" }, ids(library(page)))
    }

    @Test fun job7_resetLibraryForgetsEverything() {
        put("Music/a.mp3")
        val page = Page(folder.root)
        pick(page, "pickFolder", music)
        val snap = page.call("resetLibrary").getJSONObject("data")
        assertEquals(0, snap.getJSONArray("folders").length() + snap.getJSONArray("tracks").length())
        // Reset also deletes library.json from filesDir.
        assertFalse(File(page.activity.filesDir, "library.json").exists())
    }

    @Test fun job8_openWithAddsAudioAndPassesDocumentsOn() {
        put("In/a.mp3", "In/b.pdf")
        val page = Page(folder.root)
        page.listen("openTrack")
        page.listen("openDocument")
        val a = doc("In/a.mp3")
        // A VIEW intent sent to the running activity adds audio to the library and plays it; other
        // types are passed on as openDocument.
        page.controller.newIntent(Intent(Intent.ACTION_VIEW, a))
        page.settle(20) { page.events("openTrack").isNotEmpty() }
        val e = page.events("openTrack")[0]
        // For audio, the event's id and path are both the content URI, and its name is the file
        // name.
        assertEquals(listOf("$a", "$a", "a.mp3"), listOf("id", "path", "name").map(e::getString))
        assertEquals(listOf("$a"), ids(library(page)))
        page.controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(doc("In/b.pdf"), "application/pdf"))
        page.settle(20) { page.events("openDocument").isNotEmpty() }
        assertEquals("${doc("In/b.pdf")}", page.events("openDocument")[0].getString("uri"))
    }

    @Test fun job9_pickDocumentKeepsReadAccess() {
        put("Docs/b.pdf")
        val page = Page(folder.root)
        pick(page, "pickDocument", doc("Docs/b.pdf"))
        // The picked document keeps a persisted grant.
        assertEquals(listOf(doc("Docs/b.pdf")), granted(page))
    }

    @Config(shadows = [ShadowArtRetriever::class])
    @Test fun job11_artIsStoredOnceAndServedTillReset() {
        put("Music/a.mp3", "Music/b.mp3")
        val picture = byteArrayOf(1, 2, 3)
        // Both tracks return the same picture bytes.
        listOf("Music/a.mp3", "Music/b.mp3").forEach { ShadowArtRetriever.pictures[source(inTree(it))] = picture }
        val page = Page(folder.root)
        pick(page, "pickFolder", music)
        val art = library(page).getJSONArray("tracks").getJSONObject(1).getString("art")
        // Identical pictures are stored once: two tracks, but one file under art.
        assertEquals(1, File(page.activity.filesDir, "art").list()!!.size)
        fun get(path: String) = page.request("https://localhost$path")
        assertArrayEquals(picture, get(art).data.readBytes())
        // An id that climbs out of the art folder gets 404 instead of the library file.
        assertEquals(404, get("/_jw/art?id=../library.json").statusCode)
        page.call("resetLibrary")
        // After reset the stored art is gone, and the same URL now gives 404.
        assertEquals(404, get(art).statusCode)
    }
}
