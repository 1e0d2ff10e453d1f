package com.rentavio.audioplayer

/**
 * Pure audio-discovery logic, with no Android SAF/Context here. Callers adapt document
 * trees into [Entry] nodes and use this to filter playable audio and produce relative paths.
 *
 * Discovery is MIME type and extension based.
 */
object FolderScan {

    /** A document node as seen by the pure walker: a file leaf (no children) or a directory. */
    data class Entry(
        val name: String,
        val mime: String = "",
        val children: List<Entry> = emptyList(),
    )

    const val DIR_MIME = "vnd.android.document/directory"

    val AUDIO_EXTS = setOf(
        "mp3", "m4a", "aac", "wav", "flac",
        "ogg", "oga", "opus", "webm",
        "aiff", "aif", "aifc",
    )

    /** Extension (lowercased, sans dot) of a display name, or "" if none. */
    fun extensionOf(name: String): String {
        // Cut any path prefix so a dot in a folder name is never taken as the extension, e.g.
        // "a.b/song" gives "".
        val v = name.trim().substringAfterLast('/').substringAfterLast('\\')
        val dot = v.lastIndexOf('.')
        // The dot must not be first or last, so ".mp3" and "song." both yield "", while "Song.MP3"
        // yields "mp3".
        return if (dot > 0 && dot != v.lastIndex) v.substring(dot + 1).lowercase() else ""
    }

    /** True if a doc MIME type is a directory. */
    fun isDirectory(mime: String?): Boolean = mimeType(mime) == DIR_MIME

    /**
     * True when this file is played as audio: by its MIME type first, then its
     * extension against [AUDIO_EXTS]. An unknown/empty/octet-stream MIME also matches
     * when an audio extension is embedded in the name.
     */
    fun isAudio(name: String, mime: String?): Boolean {
        val m = mimeType(mime)
        when {
            m.startsWith("audio/") -> return true
            m == "application/ogg" || m == "application/flac" ||
                m == "application/x-flac" -> return true
        }
        if (extensionOf(name) in AUDIO_EXTS) return true
        // The embedded-extension scan runs only when the MIME type says nothing about the content.
        if (m.isEmpty() || m == "application/octet-stream" || m == "binary/octet-stream") {
            return embeddedAudioExt(name)
        }
        return false
    }

    /**
     * Depth-first walk under [root] (root itself omitted, hidden entries skipped);
     * relative paths. Case-insensitive sort.
     */
    fun collect(root: Entry): List<String> {
        val out = mutableListOf<String>()
        fun walk(kids: List<Entry>, rel: String) {
            for (k in kids) {
                if (k.name.isEmpty() || k.name.startsWith(".")) continue
                // Skip the top-level "Android" app-data directory.
                if (rel.isEmpty() && k.name == "Android" && isDirectory(k.mime)) continue
                val logical = if (rel.isEmpty()) k.name else "$rel/${k.name}"
                if (isDirectory(k.mime)) {
                    walk(k.children, logical)
                } else if (isAudio(k.name, k.mime)) {
                    out += logical
                }
            }
        }
        walk(root.children, "")
        // sortBy is stable, so names that differ only in case keep their walk order.
        if (out.size > 1) out.sortBy { it.lowercase() }
        return out
    }

    /**
     * Build the tree from a listing: one `path = mime` line per entry. `#` lines and
     * empty lines are skipped, as are lines without a `=` after a non-empty path.
     */
    fun treeFromListing(lines: Iterable<String>): Entry {
        // Mutable build aid, collapsed into Entry records at the end. Intermediate path
        // parts become directories; the last part of each line takes the line's mime.
        data class Node(val name: String, var mime: String, val kids: MutableMap<String, Node> = LinkedHashMap())

        val root = Node("", DIR_MIME)
        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val eq = line.indexOf('=')
            /**
             * Lines with no '=' or with '=' first are dropped.
             */
            if (eq > 0) {
                val rel = line.substring(0, eq).trim()
                val mime = line.substring(eq + 1).trim()
                if (rel.isEmpty()) continue
                // Empty segments from "a//b" become nodes named "", which collect skips along with
                // everything below them.
                val parts = rel.split('/')
                var node = root
                parts.forEachIndexed { i, part ->
                    val last = i == parts.lastIndex
                    node = node.kids.getOrPut(part) {
                        Node(part, if (last) mime else DIR_MIME)
                    }
                    // A repeated path keeps its first node but takes the later mime. A file used
                    // as a path prefix becomes a directory.
                    if (last) node.mime = mime
                    else if (!isDirectory(node.mime)) node.mime = DIR_MIME
                }
            }
        }
        fun freeze(n: Node): Entry = Entry(n.name, n.mime, n.kids.values.map(::freeze))
        return freeze(root)
    }

    /** [collect] over the tree built by [treeFromListing] from the listing lines. */
    fun collectListing(lines: Iterable<String>): List<String> =
        collect(treeFromListing(lines))

    /**
     * Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; null
     * becomes "".
     */
    private fun mimeType(mime: String?): String =
        (mime ?: "").lowercase().substringBefore(';').trim()

    /**
     * True when [name] (lowercased) contains an audio extension as a delimited token, i.e.
     * the char after the matched `.ext` is missing or not a letter/digit (so `song.mp3.part`
     * matches `mp3`, but `notes.mp3x` does not).
     */
    private fun embeddedAudioExt(name: String): Boolean {
        val lower = name.lowercase()
        for (ext in AUDIO_EXTS) {
            val needle = ".$ext"
            var pos = 0
            while (pos < lower.length) {
                val idx = lower.indexOf(needle, pos)
                if (idx < 0) break
                val after = idx + needle.length
                if (after >= lower.length || !lower[after].isLetterOrDigit()) return true
                // Step by one, not past the match, so "a.mp3x.mp3" still finds the second ".mp3".
                pos = idx + 1
            }
        }
        return false
    }
}
