/*
 * Tests the WebView's /_jw/stream route, which serves a StorageProvider document whose URI comes
 * percent-encoded in the uri query, with HTTP semantics through page.request. It covers ranged
 * reads with Content-Range, HEAD, AIFF converted to WAV on the fly with ranges taken over the
 * converted bytes, and the status codes for bad, missing, unsatisfiable and unsupported requests.
 */
package com.rentavio.audioplayer

import android.net.Uri
import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.StorageProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    @get:Rule val folder = TemporaryFolder()

    private fun stream(path: String) =
        "https://localhost/_jw/stream?uri=" + Uri.encode(StorageProvider.documentUri(path).toString())

    @Test fun rangedReadOfAPlainFile() {
        // Byte i holds i mod 256, so the content of any range is predictable.
        File(folder.root, "a.mp3").writeBytes(ByteArray(1000) { it.toByte() })
        val page = Page(folder.root)
        val r = page.request(stream("a.mp3"), "bytes=100-199")
        // bytes=100-199 is inclusive: 100 bytes, answered with 206, the total 1000 in
        // Content-Range, and the values 100 to 199.
        assertEquals(206, r.statusCode)
        assertEquals("bytes 100-199/1000", r.responseHeaders["Content-Range"])
        assertEquals("audio/mpeg", r.mimeType)
        assertArrayEquals(ByteArray(100) { (it + 100).toByte() }, r.data.readBytes())
        val head = page.request(stream("a.mp3"), method = "HEAD")
        // HEAD reports the full length and sends no body.
        assertEquals(200 to "1000", head.statusCode to head.responseHeaders["Content-Length"])
        assertEquals(0, head.data.readBytes().size)
    }

    @Test fun aiffIsServedAsWav() {
        // 16-bit mono AIFF at 8000 Hz holding two big-endian samples.
        val comm = byteArrayOf(0, 1, 0, 0, 0, 2, 0, 16, 0x40, 0x0B, 0xFA.toByte(), 0, 0, 0, 0, 0, 0, 0)
        val ssnd = ByteArray(8) + byteArrayOf(0x12, 0x34, 0x56, 0x78)
        val body = "AIFF".toByteArray() + "COMM".toByteArray() + byteArrayOf(0, 0, 0, 18) + comm +
            "SSND".toByteArray() + byteArrayOf(0, 0, 0, 12) + ssnd
        // The FORM size fits in the last of its four bytes because the body here is short.
        File(folder.root, "b.aiff").writeBytes("FORM".toByteArray() + byteArrayOf(0, 0, 0, body.size.toByte()) + body)
        val page = Page(folder.root)
        val r = page.request(stream("b.aiff"))
        assertEquals(200 to "audio/wav", r.statusCode to r.mimeType)
        val wav = r.data.readBytes()
        // 44 header bytes plus two 2-byte samples make 48.
        assertEquals(48, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // Reads the little-endian 16-bit value at offset 24, where the WAV header's sample rate
        // begins.
        assertEquals(8000, (wav[24].toInt() and 0xFF) or ((wav[25].toInt() and 0xFF) shl 8))
        // Each sample's two bytes are swapped from AIFF's big-endian order to WAV's little-endian
        // order.
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0x78, 0x56), wav.copyOfRange(44, 48))
        // A seek asks for a range of the WAV: its bytes start at the range's first byte.
        val samples = page.request(stream("b.aiff"), "bytes=46-47")
        // Bytes 46 and 47 are the second sample of the converted 48-byte file.
        assertEquals("bytes 46-47/48", samples.responseHeaders["Content-Range"])
        assertArrayEquals(byteArrayOf(0x78, 0x56), samples.data.readBytes())
    }

    @Test fun refusedRequests() {
        File(folder.root, "a.mp3").writeBytes(ByteArray(10))
        File(folder.root, "c.aiff").writeBytes("FORM".toByteArray() + ByteArray(4) + "AIFC".toByteArray() +
            "COMM".toByteArray() + byteArrayOf(0, 0, 0, 22) + ByteArray(18) + "ulaw".toByteArray() + "SSND".toByteArray() + ByteArray(12))
        val page = Page(folder.root)
        // An empty uri and a file: URI are both answered with 400.
        assertEquals(400, page.request("https://localhost/_jw/stream?uri=").statusCode)
        assertEquals(400, page.request("https://localhost/_jw/stream?uri=file%3A%2F%2F%2Fetc%2Fpasswd").statusCode)
        assertEquals(404, page.request(stream("gone.mp3")).statusCode)
        // bytes=10- on a 10-byte file starts past the last byte (index 9), so the answer is 416.
        assertEquals(416, page.request(stream("a.mp3"), "bytes=10-").statusCode)
        // This AIFC file declares ulaw compression and is not converted, so the answer is 415.
        assertEquals(415, page.request(stream("c.aiff")).statusCode)
    }
}
