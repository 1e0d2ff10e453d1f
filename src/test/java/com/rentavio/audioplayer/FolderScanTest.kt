/*
 * Checks FolderScan's pure rules on "path = mime" text lines: which entries count as audio and in
 * what order the kept paths come back.
 */
package com.rentavio.audioplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FolderScanTest {
    @Test fun listingKeepsVisibleAudioSortedAndSkipsHiddenAndAndroid() {
        val found = FolderScan.collectListing("""
            # a phone's music folder
            Talks/b.MP3 = application/octet-stream
            Talks/A.ogg = audio/ogg
            .hidden/song.mp3 = audio/mpeg
            Talks/.cover.mp3 = audio/mpeg
            Android/data/x.mp3 = audio/mpeg
            Sub/Android/y.flac = audio/flac
            notes.txt = text/plain
            voice = audio/mp4
            song.mp3.part = application/octet-stream
            no equals line
            """.trimIndent().lines())
        // The order ignores case: "song.mp3.part" comes before "Sub/Android/y.flac" (o before u),
        // although uppercase S would sort first by code point. Any segment starting with a dot is
        // dropped. Android is dropped only at the top level. Lines that start with "#" or have no
        // "=" give nothing.
        assertEquals(listOf("song.mp3.part", "Sub/Android/y.flac", "Talks/A.ogg", "Talks/b.MP3", "voice"), found)
    }

    @Test fun audioIsDecidedByMimeThenExtension() {
        // A MIME match ignores letter case and any parameters after ";".
        assertTrue(FolderScan.isAudio("x", "Audio/MPEG; charset=x"))
        // A non-audio MIME does not overrule an audio extension.
        assertTrue(FolderScan.isAudio("x.aif", "text/plain"))
        // The extension must match exactly, so "mp3x" is not audio, and the last extension is the
        // one that counts.
        assertFalse(FolderScan.isAudio("notes.mp3x", null))
        assertFalse(FolderScan.isAudio("song.mp3.txt", "text/plain"))
    }
}
