/*
 * Parses an AIFF or AIFF-C header from a random-access Source, then produces any inclusive byte
 * range of the matching WAV file. parse walks the IFF chunks until it has both COMM and SSND, and
 * returns an Info holding the format and the PCM location. header builds the fixed 44-byte RIFF
 * header from that Info. writeRange sends the requested slice of the header, then reads
 * sample-aligned blocks from dataStart, converts them in place with convert and writes only the
 * bytes in range. Info.wavSize gives the total length to answer range requests against.
 */
package com.rentavio.audioplayer

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Streaming AIFF → WAV. The WAV header is built from the AIFF header and the
 * PCM is converted chunk by chunk in constant memory. The WAV size is known
 * exactly up front, so any byte range of the WAV can be produced.
 */
object AiffToWav {

    /**
     * Extends IOException, so callers that catch IOException also see unsupported or malformed
     * files.
     */
    class UnsupportedAiff(message: String) : IOException(message)

    data class Info(
        val channels: Int,
        val sampleRate: Int,
        val width: Int, // bytes per sample per channel
        val float: Boolean,
        val bigEndian: Boolean,
        val dataStart: Long, // absolute offset of PCM
        val dataLength: Long // whole frames only
    ) {
        val bits get() = width * 8
        /**
         * PCM keeps its length in WAV, so 1,000,000 audio bytes give a 1,000,044-byte file.
         */
        val wavSize get() = 44L + dataLength
    }

    interface Source {
        val size: Long

        /**
         * Returns the count of bytes read; readFully and writeRange treat zero or negative as end
         * of data.
         */
        @Throws(IOException::class)
        fun read(pos: Long, buf: ByteArray, off: Int, len: Int): Int
    }

    fun isAiffName(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext == "aiff" || ext == "aif" || ext == "aifc"
    }

    /**
     * Returns a shorter array on a short read, so callers check capacity before decoding.
     */
    private fun readFully(src: Source, pos: Long, len: Int): ByteArray {
        val buf = ByteArray(len)
        var off = 0
        while (off < len) {
            val n = src.read(pos + off, buf, off, len - off)
            if (n <= 0) break
            off += n
        }
        return if (off == len) buf else buf.copyOf(off)
    }

    /** IEEE 754 80-bit extended float, big-endian, at [off]. */
    private fun extended(b: ByteBuffer, off: Int): Double {
        // The sign bit is dropped. 44100 Hz has exp 16398 and mantHi 0xAC440000, and 0xAC44·2^48 ·
        // 2^(16398−16383−63) = 44100.
        val exp = b.getShort(off).toInt() and 0x7FFF
        val mantHi = b.getInt(off + 2).toLong() and 0xFFFF_FFFFL
        val mantLo = b.getInt(off + 6).toLong() and 0xFFFF_FFFFL
        if (exp == 0 && mantHi == 0L && mantLo == 0L) return 0.0
        return (mantHi * 4294967296.0 + mantLo) * 2.0.pow(exp - 16383 - 63)
    }

    @Throws(IOException::class)
    fun parse(src: Source): Info {
        val head = ByteBuffer.wrap(readFully(src, 0, 12)).order(ByteOrder.BIG_ENDIAN)
        if (head.capacity() < 12 ||
            String(head.array(), 0, 4, Charsets.ISO_8859_1) != "FORM" ||
            String(head.array(), 8, 4, Charsets.ISO_8859_1).let { it != "AIFF" && it != "AIFC" }
        ) {
            throw UnsupportedAiff("Not an AIFF file")
        }
        var channels = 0
        var sampleRate = 0.0
        var bits = 0
        var compression = "NONE"
        var frames = 0L
        var dataStart = -1L
        var dataLength = 0L
        var sawCommon = false
        var pos = 12L
        // Stops once both COMM and SSND are found, or when fewer than 8 bytes remain for a chunk
        // header.
        while (pos + 8 <= src.size && !(sawCommon && dataStart >= 0)) {
            val chunk = ByteBuffer.wrap(readFully(src, pos, 8)).order(ByteOrder.BIG_ENDIAN)
            if (chunk.capacity() < 8) break
            val id = String(chunk.array(), 0, 4, Charsets.ISO_8859_1)
            // Chunk sizes are unsigned 32-bit values.
            val size = chunk.getInt(4).toLong() and 0xFFFF_FFFFL
            when (id) {
                "COMM" -> {
                    // COMM needs 18 bytes (channels 2, frames 4, bits 2, rate 10); AIFC adds a
                    // 4-byte compression code at offset 18.
                    val c = ByteBuffer.wrap(readFully(src, pos + 8, min(size, 64).toInt()))
                        .order(ByteOrder.BIG_ENDIAN)
                    if (c.capacity() < 18) throw UnsupportedAiff("AIFF header is not valid")
                    channels = c.getShort(0).toInt() and 0xFFFF
                    frames = c.getInt(2).toLong() and 0xFFFF_FFFFL
                    bits = c.getShort(6).toInt() and 0xFFFF
                    sampleRate = extended(c, 8)
                    if (String(head.array(), 8, 4, Charsets.ISO_8859_1) == "AIFC" && c.capacity() >= 22) {
                        compression = String(c.array(), 18, 4, Charsets.ISO_8859_1)
                    }
                    sawCommon = true
                }
                "SSND" -> {
                    // The SSND body starts with a 4-byte offset and a 4-byte block size, and audio
                    // begins after both plus that offset.
                    val offset = ByteBuffer.wrap(readFully(src, pos + 8, 8)).order(ByteOrder.BIG_ENDIAN).getInt(0)
                        .toLong() and 0xFFFF_FFFFL
                    // The size is clamped to the bytes present in the file, so a truncated file
                    // still yields its available audio.
                    dataLength = max(0, min(size, src.size - pos - 8) - 8 - offset)
                    dataStart = pos + 8 + 8 + offset
                }
            }
            // IFF chunks are padded to an even length, so an odd size also skips one pad byte.
            pos += 8 + size + (size % 2)
        }
        if (!sawCommon || dataStart < 0) throw UnsupportedAiff("AIFF file is missing its audio data")
        val big: Boolean
        val float: Boolean
        // The compression code sets byte order and sample type; float codes also set bits from the
        // name.
        when (compression) {
            in INT_BE -> { big = true; float = false }
            in INT_LE -> { big = false; float = false }
            in FLOAT_BE -> { big = true; float = true; bits = if (compression.contains("64")) 64 else 32 }
            else -> throw UnsupportedAiff("This AIFF uses ${compression.trim()} compression, which JW Audio cannot play")
        }
        val rate = sampleRate.roundToLong().toInt()
        if (channels <= 0 || rate <= 0 || bits <= 0 || bits > 64) {
            throw UnsupportedAiff("AIFF header is not valid")
        }
        // Rounds bits up to whole bytes, so 20-bit samples become 3 bytes wide.
        val width = (bits + 7) / 8
        val frameBytes = width.toLong() * channels
        // Takes the smaller of what SSND holds and what COMM claims, cut to whole frames: stereo
        // 24-bit has 6-byte frames, so 1003 bytes become 1002.
        val length = min(dataLength, frames * frameBytes).let { it - it % frameBytes }
        return Info(channels, rate, width, float, big, dataStart, length)
    }

    fun header(info: Info): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        val blockAlign = info.width * info.channels
        // The RIFF size excludes its own 8-byte preamble, giving 36 + dataLength.
        b.put("RIFF".toByteArray(Charsets.ISO_8859_1)).putInt((36 + info.dataLength).toInt())
        b.put("WAVE".toByteArray(Charsets.ISO_8859_1))
        b.put("fmt ".toByteArray(Charsets.ISO_8859_1)).putInt(16)
        // In the WAV format, code 3 means IEEE float and code 1 means integer PCM.
        b.putShort(if (info.float) 3 else 1).putShort(info.channels.toShort())
        b.putInt(info.sampleRate).putInt(info.sampleRate * blockAlign)
        b.putShort(blockAlign.toShort()).putShort(info.bits.toShort())
        b.put("data".toByteArray(Charsets.ISO_8859_1)).putInt(info.dataLength.toInt())
        return b.array()
    }

    /** Converts PCM in-place: swap byte order; flip 8-bit to unsigned as WAV expects. */
    fun convert(buf: ByteArray, off: Int, len: Int, info: Info) {
        val width = info.width
        // Reverses each width-byte sample into little-endian order; a trailing partial sample is
        // left untouched.
        if (info.bigEndian && width > 1) {
            var i = off
            while (i + width <= off + len) {
                var a = i
                var b = i + width - 1
                while (a < b) {
                    val t = buf[a]; buf[a] = buf[b]; buf[b] = t
                    a++; b--
                }
                i += width
            }
        }
        // AIFF 8-bit samples are signed and WAV 8-bit samples are unsigned, so xor 0x80 maps
        // −128..127 onto 0..255.
        if (width == 1 && !info.float) {
            for (i in off until off + len) buf[i] = (buf[i].toInt() xor 0x80).toByte()
        }
    }

    /** Writes the converted bytes for the inclusive WAV byte range [start, end]. */
    @Throws(IOException::class)
    fun writeRange(src: Source, info: Info, start: Long, end: Long, out: OutputStream) {
        var pos = start
        if (pos < 44) {
            val h = header(info)
            // Writes header bytes from pos up to the smaller of end and 43.
            out.write(h, pos.toInt(), minOf(44, end + 1).toInt() - pos.toInt())
            if (end < 44) return
            pos = 44
        }
        val width = info.width
        // The last PCM offset to emit, limited by both the range and the data.
        val lastAudio = min(end - 44, info.dataLength - 1)
        // Rounds the buffer down to a multiple of width so each block holds whole samples.
        val chunk = 256 * 1024 - (256 * 1024) % width
        val buf = ByteArray(chunk)
        while (pos - 44 <= lastAudio) {
            // Aligns the read down to a sample boundary so byte swapping works on a range that
            // starts mid-sample; with width 3 and PCM offset 10, the read starts at 9 and one byte
            // is skipped.
            val sample = (pos - 44) - ((pos - 44) % width)
            val want = minOf(
                width * ((lastAudio - sample + width) / width), // rounded up to whole samples
                chunk.toLong(), info.dataLength - sample
            ).toInt()
            if (want <= 0) break
            var read = 0
            while (read < want) {
                val n = src.read(info.dataStart + sample + read, buf, read, want - read)
                if (n <= 0) break
                read += n
            }
            // A failed read ends output early rather than writing unconverted bytes.
            if (read <= 0) return
            convert(buf, 0, read - read % width, info)
            val skip = (pos - 44 - sample).toInt()
            // Drops the skipped leading bytes and stops at the end of the range.
            val emit = minOf(read.toLong(), lastAudio - sample + 1).toInt() - skip
            if (emit <= 0) break
            out.write(buf, skip, emit)
            pos += emit
        }
    }

    /**
     * Compression codes accepted by parse; "sowt" is little-endian integer PCM.
     */
    private val INT_BE = setOf("NONE", "twos", "in24", "in32")
    private val INT_LE = setOf("sowt")
    private val FLOAT_BE = setOf("fl32", "FL32", "fl64", "FL64")
}
