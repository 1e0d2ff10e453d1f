/*
 * Answers WebView requests addressed to host localhost: the art path returns a cover file from the
 * library, and the stream path serves a content URI with byte-range support. handle dispatches on
 * the URL path. stream opens one file descriptor, sizes it and sniffs its first 12 bytes. It then
 * wraps the descriptor either in RangeStream for raw bytes or in WavStream, which produces a WAV
 * view of an AIFF source through AiffToWav; both read through the same ChannelSource. parseRange
 * turns the Range header into an inclusive span, and ranged builds the 200 or 206 response around
 * it.
 */
package com.rentavio.audioplayer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Serves local media to the WebView on the `localhost` host: album art and
 * ranged streaming of content URIs. AIFF sources are converted on the fly
 * into a streaming RIFF/WAVE (see [AiffToWav]) without writing a file.
 *
 *  - Ordinary files stream raw over one ParcelFileDescriptor per request.
 *  - Range and HEAD requests are supported.
 *
 * Stream responses are sent with `Cache-Control: no-store`.
 */
class MediaRoutes(private val context: Context) {

    companion object {
        const val STREAM_PATH = "/_jw/stream"
        const val ART_PATH = "/_jw/art"
        const val ART_PREFIX = ART_PATH + "?id="
        /**
         * Number of bytes decoded per WavStream refill, also used as the initial capacity of its
         * output buffer.
         */
        private const val CHUNK = 262144
    }

    /**
     * Returns null for any other host or path, so the request is left to the WebView's normal
     * loading. A missing query parameter is passed on as an empty string.
     */
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url ?: return null
        if (url.host != "localhost") return null
        return when (url.path) {
            STREAM_PATH -> stream(url.getQueryParameter("uri").orEmpty(),
                request.header("Range"), request.method)
            ART_PATH -> art(url.getQueryParameter("id").orEmpty())
            else -> null
        }
    }

    /**
     * Header names are matched case-insensitively; if several match, the first entry in the map's
     * iteration order wins.
     */
    private fun WebResourceRequest.header(name: String): String? =
        requestHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    private fun art(id: String): WebResourceResponse {
        // A null from artFile gives 404; otherwise the file is sent with private caching for 86400
        // seconds and its exact length.
        val f = MusicLibrary.get(context).artFile(id) ?: return text(404, "Not found")
        return WebResourceResponse("image/jpeg", null, 200, "OK",
            mapOf("Cache-Control" to "private, max-age=86400",
                "Content-Length" to f.length().toString()),
            FileInputStream(f))
    }

    /**
     * Fallback size from the provider's OpenableColumns.SIZE column. -1 means unknown: no cursor,
     * no row, a null value, or an exception.
     */
    private fun sizeOf(uri: Uri): Long {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L }
                ?: -1L
        } catch (_: Exception) { -1L }
    }

    private fun stream(uriStr: String, range: String?, method: String): WebResourceResponse {
        if (uriStr.isEmpty()) return text(400, "Missing uri")
        val uri = Uri.parse(uriStr)
        // Only content: URIs are accepted, with the scheme compared case-insensitively; file: or
        // http: URIs get 400.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)) {
            return text(400, "Unsupported uri")
        }
        val pfd = try { context.contentResolver.openFileDescriptor(uri, "r") }
        catch (_: Exception) { null } ?: return text(404, "File not found")
        val input = FileInputStream(pfd.fileDescriptor)
        // Set once the descriptor belongs to the response stream, which closes it.
        var handedOff = false
        return try {
            var total = pfd.statSize
            if (total < 0) total = sizeOf(uri)  // provider-backed FD lacks st_size: use OpenableColumns.SIZE
            if (total < 0) return text(500, "Unknown file size")
            val source = ChannelSource(input.channel, total)

            // Detect AIFF/AIFC from the FORM header in the first 12 bytes.
            val head = ByteArray(12)
            // Files shorter than 12 bytes skip the read and take the ordinary path; a short read
            // also counts as not AIFF.
            val headRead = if (total >= 12) source.read(0L, head, 0, 12) else 0
            // ISO-8859-1 maps each byte to exactly one char, so the four-byte tags compare byte
            // for byte.
            val isAiff = headRead == 12 &&
                String(head, 0, 4, Charsets.ISO_8859_1) == "FORM" &&
                String(head, 8, 4, Charsets.ISO_8859_1).let { it == "AIFF" || it == "AIFC" }

            if (isAiff) {
                // Ranged WAV-from-AIFF: decode the pieces each read needs. Unsupported
                // AIFF variants answer 415.
                val wavInfo = try {
                    AiffToWav.parse(source)
                } catch (e: AiffToWav.UnsupportedAiff) {
                    return text(415, e.message ?: "Unsupported AIFF")
                }
                // The range is checked against the size of the WAV output, not the AIFF file,
                // because the client only ever sees the WAV; "bytes=0-" gives (0, wavSize-1).
                val r = parseRange(range, wavInfo.wavSize) ?: return unsatisfiable(wavInfo.wavSize)
                // From here the stream object is meant to close input and pfd, so the finally
                // block leaves them open.
                handedOff = true
                val ws = WavStream(pfd, input, source, wavInfo, r.first, r.second)
                return ranged(r, wavInfo.wavSize, "audio/wav", method, ws)
            }

            // Ordinary file: raw ranged stream.
            val ct = context.contentResolver.getType(uri)
            val mime = if (ct != null && (ct.startsWith("audio/") || ct == "application/ogg")) ct else
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriStr))
                    ?: "application/octet-stream"
            val r = parseRange(range, total) ?: return unsatisfiable(total)
            handedOff = true
            ranged(r, total, mime, method, RangeStream(pfd, input, source, r.first, r.second))
        } catch (_: Exception) {
            // Any exception while sizing, sniffing, parsing or building the response becomes a
            // 500.
            text(500, "Could not read the file")
        } finally {
            // Both are closed because the FileInputStream wraps pfd's descriptor, and neither was
            // handed to a response stream.
            if (!handedOff) {
                try { input.close() } catch (_: Exception) {}
                try { pfd.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Adapts the FileChannel to AiffToWav.Source. Positional reads leave the channel's position
     * untouched, so sniffing, parsing and streaming can share one channel; a read at end of file
     * returns -1.
     */
    private class ChannelSource(private val channel: FileChannel, override val size: Long) :
        AiffToWav.Source {
        override fun read(pos: Long, buf: ByteArray, off: Int, len: Int): Int =
            channel.read(ByteBuffer.wrap(buf, off, len), pos)
    }

    private fun ranged(
        r: Triple<Long, Long, Boolean>, size: Long, mime: String, method: String,
        body: InputStream,
    ): WebResourceResponse {
        // Example: a=200, b=999, size=1000 gives Content-Length 800, Content-Range "bytes
        // 200-999/1000" and status 206.
        val (a, b, partial) = r
        // For an empty entity parseRange returns (0, 0, false), so len is forced to 0 here instead
        // of 1.
        val len = if (size == 0L) 0L else b - a + 1
        val headers = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to len.toString(),
            "Cache-Control" to "no-store",
        )
        if (partial) headers["Content-Range"] = "bytes $a-$b/$size"
        // For HEAD the body is closed at once, which releases the descriptor, but the headers
        // still carry the range's Content-Length.
        val stream = if (method.equals("HEAD", true)) {
            // HEAD: headers only, empty body.
            body.close(); ByteArrayInputStream(ByteArray(0))
        } else body
        return WebResourceResponse(mime, null, if (partial) 206 else 200,
            if (partial) "Partial Content" else "OK", headers, stream)
    }

    private fun unsatisfiable(size: Long) = WebResourceResponse(
        "text/plain", "utf-8", 416, "Range Not Satisfiable",
        mapOf("Content-Range" to "bytes */$size"), ByteArrayInputStream(ByteArray(0)))

    /** Returns (start, endInclusive, partial) or null when unsatisfiable. */
    private fun parseRange(range: String?, size: Long): Triple<Long, Long, Boolean>? {
        // An absent, non-bytes or multi-range header such as "bytes=0-1,5-6" falls back to the
        // whole entity with partial=false, which means a 200; for size 0 this yields (0, 0,
        // false).
        if (range == null || range.isEmpty() || !range.startsWith("bytes=") || ',' in range) {
            return Triple(0L, maxOf(0L, size - 1), false)
        }
        val spec = range.removePrefix("bytes=").trim()
        val a = spec.substringBefore("-").trim()
        val b = spec.substringAfter("-").trim()
        // Suffix form: "bytes=-500" on size 1000 gives (500, 999, true); a suffix larger than the
        // file clamps start to 0.
        if (a.isEmpty()) {
            val n = b.toLongOrNull() ?: return null
            if (n <= 0L || size == 0L) return null // -0 / empty entity: unsatisfiable
            return Triple(maxOf(0L, size - n), size - 1, true)
        }
        val start = a.toLongOrNull() ?: return null
        // An open end ("bytes=200-") or an end past the file is clamped to size-1, so
        // "bytes=0-5000" on size 1000 gives (0, 999).
        val end = (b.toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        // A start at or beyond size, or after the end, is unsatisfiable and leads to 416.
        return if (start >= size || start > end) null else Triple(start, end, true)
    }

    /** Ordinary-file ranged input stream: one persistent FD, positional FileChannel reads. */
    private class RangeStream(
        private val pfd: ParcelFileDescriptor, private val input: FileInputStream,
        private val source: AiffToWav.Source, private var pos: Long, private val end: Long,
    ) : InputStream() {
        /**
         * Bytes left in the range, capped at Int.MAX_VALUE.
         */
        override fun available(): Int = (end - pos + 1).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        override fun skip(n: Long): Long {
            // Only advances pos, clamped so it never passes end+1; a negative n skips nothing.
            val s = n.coerceIn(0, end - pos + 1); pos += s; return s
        }
        override fun read(): Int {
            val b = ByteArray(1); return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pos > end) return -1
            // Never asks the source for bytes past end, so the stream stops exactly at the
            // inclusive range end.
            val want = minOf(len.toLong(), end - pos + 1).toInt()
            val n = source.read(pos, b, off, want)
            // The source returns -1 at end of file, so a file shorter than its reported size ends
            // the stream early.
            if (n <= 0) return -1   // nothing read: signal EOF
            pos += n
            return n
        }
        override fun close() { try { input.close() } catch (_: Exception) {}
            try { pfd.close() } catch (_: Exception) {} }
    }

    /**
     * Streams a byte range of the decoded WAV pseudo-file, decoding up to
     * [CHUNK] bytes per refill via [AiffToWav.writeRange]; leftover bytes
     * carry over across reads.
     */
    private class WavStream(
        private val pfd: ParcelFileDescriptor, private val input: FileInputStream,
        private val source: AiffToWav.Source, private val info: AiffToWav.Info,
        private var pos: Long,          // next wav offset to decode
        private val end: Long,
    ) : InputStream() {
        /**
         * Holds the bytes from the last fill; pos always points just after them in WAV offsets.
         */
        private var buf = ByteArray(0)  // decoded, not-yet-served bytes
        private var bufPos = 0

        override fun available(): Int =
            (buf.size - bufPos + (end - pos + 1)).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

        /**
         * Consumes buffered bytes first, then moves pos past the rest without decoding them. With
         * 100 bytes buffered, skip(300) drops the buffer and advances pos by 200.
         */
        override fun skip(n: Long): Long {
            if (n <= 0) return 0
            val fromBuf = minOf(n, (buf.size - bufPos).toLong()).toInt()
            bufPos += fromBuf
            val pending = (n - fromBuf).coerceIn(0, end - pos + 1)
            pos += pending
            return fromBuf + pending
        }

        private fun fill(): Boolean {
            if (pos > end) return false
            // Caps one refill at CHUNK bytes: with pos 0 and end 999999, to is 262143.
            val to = minOf(end, pos + CHUNK - 1)
            val out = ByteArrayOutputStream(CHUNK)
            AiffToWav.writeRange(source, info, pos, to, out)
            val produced = out.toByteArray()
            buf = produced
            bufPos = 0
            // An empty result ends the stream even if pos has not reached end.
            if (produced.isEmpty()) return false
            // pos advances by what was actually produced, not by to-pos+1.
            pos += produced.size
            return true
        }

        override fun read(): Int {
            if (bufPos >= buf.size && !fill()) return -1
            return buf[bufPos++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Returns at most what is already buffered, so one call never spans two fills.
            if (bufPos >= buf.size && !fill()) return -1
            val n = minOf(len, buf.size - bufPos)
            System.arraycopy(buf, bufPos, b, off, n)
            bufPos += n
            return n
        }

        override fun close() { try { input.close() } catch (_: Exception) {}
            try { pfd.close() } catch (_: Exception) {} }
    }

    /**
     * The reason phrase follows the code; 500 and any other unlisted code get "Error".
     */
    private fun text(code: Int, msg: String): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", code,
        when (code) { 400 -> "Bad Request"; 404 -> "Not Found"; 415 -> "Unsupported Media Type"; else -> "Error" },
        emptyMap(), ByteArrayInputStream(msg.toByteArray()))
}
