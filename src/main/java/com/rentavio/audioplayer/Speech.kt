/*
 * Drives one shared Android text-to-speech engine, created on the main thread when the first
 * request arrives. Each request goes through whenReady, which queues it while the engine starts
 * and replays it from onInit once startup succeeds or fails. Each utterance gets a unique id, and
 * its completion callback waits in waiting. The progress listener, a watchdog timer or stop
 * removes that callback and calls it, so it fires at most once. File synthesis splits the text
 * into sentence chunks and renders each to a part WAV on a worker thread, one at a time. It then
 * renames the single part, or splices several parts, into the output.
 */
package com.rentavio.audioplayer

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps Android text-to-speech: speak( text ) plays one passage, synthesizeToFile
 * renders a passage to a WAV file. Calls before the engine has started are queued
 * until it's ready.
 */
class Speech private constructor( context: Context ) : TextToSpeech.OnInitListener {

    /**
     * The application context is kept so the long-lived singleton does not hold on to the caller's
     * context.
     */
    private val app = context.applicationContext
    /**
     * Main-thread handler used to create the engine, deliver startup-failure callbacks and run the
     * speech watchdog.
     */
    private val main = Handler( Looper.getMainLooper() )

    /**
     * NEW means no engine exists. STARTING means one is being created and work is queued in
     * pending. onInit sets READY or FAILED.
     */
    private enum class State { NEW, STARTING, READY, FAILED }

    /**
     * Volatile because it is also read outside the pending lock, in onInit and in queued blocks.
     */
    @Volatile private var state = State.NEW
    private var tts: TextToSpeech? = null
    /**
     * One counter serves both id prefixes, so every utterance id is unique for the life of the
     * instance.
     */
    private val ids = AtomicInteger( 0 )

    /** Completion callbacks waiting on an utterance id. */
    private val waiting = ConcurrentHashMap<String, (Boolean, String?) -> Unit>()

    /** Work that arrived before the engine had started. */
    private val pending = ArrayList<() -> Unit>()

    /**
     * Called by the engine once startup ends. The state is switched and the queue taken under the
     * same lock whenReady uses. So any request either landed in the queue before it was drained,
     * or sees the final state and does not queue.
     */
    override fun onInit( status: Int ) {
        val queued: List<() -> Unit>
        synchronized(pending) {
            state = if ( status == TextToSpeech.SUCCESS ) State.READY else State.FAILED
            queued = pending.toList()
            pending.clear()
        }
        // Audio attributes and the progress listener are installed only on success.
        if (state == State.READY) {
            tts?.setAudioAttributes( AudioAttributes.Builder()
                .setUsage( AudioAttributes.USAGE_MEDIA )
                .setContentType( AudioAttributes.CONTENT_TYPE_SPEECH )
                .build() )
            tts?.setOnUtteranceProgressListener( object : UtteranceProgressListener() {
                override fun onStart( utteranceId: String? ) {}

                override fun onDone( utteranceId: String? ) = finish( utteranceId, true, null )

                @Deprecated( "Deprecated in Java" )
                override fun onError( utteranceId: String? ) =
                    finish( utteranceId, false, "The voice could not speak" )

                override fun onError( utteranceId: String?, errorCode: Int ) =
                    finish( utteranceId, false, errorText( errorCode ) )

                // An interrupted utterance counts as a clean finish, so a flushed passage reports
                // true. An interrupted file part fails, so no cut-off audio is saved.
                override fun onStop( utteranceId: String?, interrupted: Boolean ) =
                    finish( utteranceId, utteranceId?.startsWith( FILE_PART ) != true, null )
            } )
        }
        // Queued work runs outside the lock, on the thread that delivered onInit. Each entry
        // checks the state again and calls either its block or its failure callback.
        queued.forEach { it() }
    }

    private fun finish( id: String?, ok: Boolean, message: String? ) {
        // Removing before invoking makes each callback fire at most once. Whichever of onDone,
        // onStop, onError, the watchdog or stop comes first wins, and later calls find nothing. A
        // null or unknown id is ignored.
        id?.let { waiting.remove( it )?.invoke( ok, message ) }
    }

    /**
     * Maps an engine error code to a message for the user. Network codes and a not-yet-installed
     * voice get specific advice.
     */
    private fun errorText( code: Int ) =
        when ( code ) {
            TextToSpeech.ERROR_NETWORK,
            TextToSpeech.ERROR_NETWORK_TIMEOUT ->
                "That voice needs the internet. Pick an offline voice."
            TextToSpeech.ERROR_NOT_INSTALLED_YET ->
                "That voice is still downloading. Try again shortly."
            else -> "The voice could not speak"
        }

    /**
     * Runs block once the engine is ready, or failed if it could not start. When READY, block runs
     * right away on the caller's thread, after the lock is released. When FAILED, failed is posted
     * to the main thread. Otherwise the request is queued, and from NEW, engine creation is also
     * posted to the main thread.
     */
    private fun whenReady( block: () -> Unit, failed: () -> Unit ) {
        synchronized(pending) {
            when (state) {
                State.READY -> {}
                State.FAILED -> { main.post( failed ); return }
                State.NEW -> {
                    state = State.STARTING
                    pending.add { if (state == State.READY) block() else failed() }
                    // Constructing the engine starts initialisation, which later reports to onInit
                    // on this object.
                    main.post { tts = TextToSpeech( app, this ) }
                    return
                }
                State.STARTING -> {
                    pending.add { if (state == State.READY) block() else failed() }
                    return
                }
            }
        }
        block()
    }

    /** Installed voices, for the voice picker. Drops voices marked not installed. */
    fun voices( result: (JSONArray) -> Unit ) =
        whenReady( {
            val out = JSONArray()
            // Any exception while listing voices is treated as no voices, giving an empty array.
            val all = try { tts?.voices ?: emptySet() } catch ( _: Exception ) { emptySet<Voice>() }
            val installed = all
                .filter { it.features?.contains( "notInstalled" ) != true }
                .sortedBy { it.name }
            for ( v in installed ) {
                out.put(
                    JSONObject().put( "name", v.name )
                        .put( "lang", v.locale.toLanguageTag() )
                        .put( "label", label( v ) )
                        .put( "network", v.isNetworkConnectionRequired )
                        .put( "quality", v.quality )
                )
            }
            result( out )
        }, { result( JSONArray() ) } )

    /**
     * Speak one passage. done( true, null ) on a clean finish, done( false, message ) on
     * failure.
     */
    fun speak(
        text: String,
        voiceName: String,
        rate: Float,
        done: (Boolean, String?) -> Unit
    ) {
        // Text is trimmed and cut to MAX_CHARS, so only the first 400 characters of a long passage
        // are spoken.
        val clean = text.trim().take( MAX_CHARS )
        // Blank text succeeds at once without starting or touching the engine.
        if ( clean.isEmpty() ) { done( true, null ); return }

        whenReady( {
            val engine = tts
            if ( engine == null ) { done( false, NO_ENGINE ); return@whenReady }

            try {
                // Cuts off any passage still playing before the voice and rate are changed.
                engine.stop()

                // An empty or unmatched voice name falls back to the UK English locale.
                val voice = if ( voiceName.isNotEmpty() )
                    engine.voices?.firstOrNull { it.name == voiceName } else null
                if ( voice != null ) engine.voice = voice
                else engine.language = Locale.UK

                // Rates outside 0.5 to 2.0 are clamped, so 3.0 plays at 2.0.
                engine.setSpeechRate( rate.coerceIn( 0.5f, 2.0f ) )

                val id = "jw-" + ids.incrementAndGet()
                // The callback is registered before speak, so a fast onDone still finds it.
                waiting[id] = done

                val params = Bundle().apply {
                    putFloat( TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f )
                }
                // QUEUE_FLUSH drops anything already queued, so only this passage plays.
                val code = engine.speak( clean, TextToSpeech.QUEUE_FLUSH, params, id )
                if ( code != TextToSpeech.SUCCESS ) {
                    // On an immediate failure the callback is unregistered and called directly, so
                    // it still fires once.
                    waiting.remove( id )
                    done( false, "The voice could not speak" )
                    return@whenReady
                }

                // Safety net in case a callback never arrives.
                val watchdog = 3000L + clean.length * 120L
                main.postDelayed( { finish( id, true, null ) }, watchdog )

            } catch ( e: Exception ) {
                // Engine exceptions report their own message, or a generic one when they have
                // none.
                done( false, e.message ?: "The voice could not speak" )
            }
        }, { done( false, NO_ENGINE ) } )
    }

    /**
     * Render a passage to an audio file instead of playing it. Text longer than the
     * engine's input limit is synthesised in chunks and the WAVs are spliced into one
     * file. done reports true on success, otherwise a readable reason.
     */
    fun synthesizeToFile(
        text: String,
        voiceName: String,
        rate: Float,
        out: File,
        done: (Boolean, String?) -> Unit
    ) {
        // Unlike speak, file text is not capped at MAX_CHARS, because long text is chunked
        // instead. Blank text is a failure here rather than a success.
        val clean = text.trim()
        if ( clean.isEmpty() ) {
            done( false, "There is no text to save." )
            return
        }

        whenReady( {
            val engine = tts
            if ( engine == null ) { done( false, NO_ENGINE ); return@whenReady }

            // Each part is waited on in turn, so the work runs on its own thread.
            Thread( {
                val parts = ArrayList<File>()
                try {
                    // Same voice and rate setup as speak, done on the worker thread.
                    val voice = if ( voiceName.isNotEmpty() )
                        engine.voices?.firstOrNull { it.name == voiceName } else null
                    if ( voice != null ) engine.voice = voice
                    else engine.language = Locale.UK
                    engine.setSpeechRate( rate.coerceIn( 0.5f, 2.0f ) )

                    // Chunk size is the engine's input limit less a margin of 64, kept between 200
                    // and 3900. A limit of 4000 gives 3936, which is capped to 3900.
                    val max = ( TextToSpeech.getMaxSpeechInputLength() - 64 ).coerceIn( 200, 3900 )
                    val chunks = splitForSynthesis( clean, max )

                    for ( ( i, chunk ) in chunks.withIndex() ) {
                        // Parts sit next to the output, named after it with .part and the chunk
                        // index.
                        val part = File( out.parentFile, out.name + ".part" + i )
                        // The latch blocks this thread until the listener reports this part.
                        // Because countDown follows the writes to okSynth and why, those values
                        // are visible here after await.
                        val finished = CountDownLatch( 1 )
                        var okSynth = true
                        var why: String? = null
                        // The file-part prefix makes stop and onStop report this part as failed.
                        val id = FILE_PART + ids.incrementAndGet()

                        waiting[id] = { ok, msg ->
                            okSynth = ok; why = msg
                            finished.countDown()
                        }

                        // Parts are synthesised one at a time, each awaited before the next
                        // starts.
                        val code = engine.synthesizeToFile( chunk, Bundle(), part, id )
                        if ( code != TextToSpeech.SUCCESS ) {
                            waiting.remove( id )
                            throw Exception( "The voice could not synthesise the audio" )
                        }
                        // Each part gets up to 120 seconds, and a timeout fails the whole save.
                        if ( !finished.await( 120, TimeUnit.SECONDS ) )
                            throw Exception(
                                "Timed out making the audio"
                            )
                        if ( !okSynth )
                            throw Exception(
                                why ?: "The voice could not synthesise the audio"
                            )
                        parts.add( part )
                    }

                    // A single part becomes the output directly. If renaming fails, the part is
                    // copied over the output and then removed.
                    if ( parts.size == 1 ) {
                        if ( !parts[0].renameTo( out ) ) {
                            parts[0].copyTo( out, overwrite = true )
                            parts[0].delete()
                        }
                    } else {
                        // Several parts are spliced into one WAV, then the part files are deleted.
                        mergeWavs( parts, out )
                        parts.forEach { it.delete() }
                    }

                    // The result is checked before success is reported, so a missing or empty file
                    // fails.
                    if ( !out.isFile || out.length() == 0L )
                        throw Exception( "The voice produced no audio" )
                    done( true, null )

                } catch ( e: Exception ) {
                    // Any failure deletes the parts finished so far.
                    parts.forEach { it.delete() }
                    // The part being made when the failure came is not in the list yet.
                    File( out.parentFile, out.name + ".part" + parts.size ).delete()
                    // done runs on the worker thread, not the main thread.
                    done( false, e.message ?: "Could not synthesise the audio" )
                }
            }, "jw-tts-file" ).start()

        }, { done( false, NO_ENGINE ) } )
    }

    /**
     * Stops playback and resolves every waiting callback. The keys are copied first because finish
     * removes entries from the map.
     */
    fun stop() {
        try { tts?.stop() } catch ( _: Exception ) {}
        // Anything still waiting is reported finished rather than left hanging. A file part
        // reports failure, so no cut-off audio is saved.
        waiting.keys.toList().forEach { finish( it, !it.startsWith( FILE_PART ), null ) }
    }

    /**
     * Releases the engine and returns to NEW, so the next request creates a fresh engine. This is
     * done under the pending lock so it cannot interleave with the state changes in whenReady and
     * onInit.
     */
    fun shutdown() {
        stop()
        synchronized(pending) {
            try { tts?.shutdown() } catch ( _: Exception ) {}
            tts = null
            state = State.NEW
        }
    }

    /** A readable name per voice: language, country, and the fourth dash-separated part of the voice name. */
    private fun label( v: Voice ): String {
        // Country and language names are given in English. With no country, the language name
        // fills the brackets as well.
        val country = v.locale.getDisplayCountry( Locale.UK )
        val lang = v.locale.getDisplayLanguage( Locale.UK )
        val where = if ( country.isNotEmpty() ) country else lang

        val nameParts = v.name.split( '-' )
        // A voice name a-b-c-d-e gives d, so an en-GB voice could read English (United Kingdom) ·
        // d. With fewer than four parts, the whole name is used.
        val kind = if ( nameParts.size >= 4 ) nameParts[3] else v.name
        return "$lang ($where) · $kind"
    }

    companion object {
        /**
         * Cap on the length of a spoken passage, in characters.
         */
        private const val MAX_CHARS = 400

        // Utterance ids of file parts start with this; spoken passages use "jw-".
        private const val FILE_PART = "jwf-"

        private const val NO_ENGINE =
            "No text-to-speech engine. Install one in Android Settings → Text-to-speech output."

        /**
         * Volatile so the unlocked first read in get sees a fully published instance.
         */
        @Volatile private var instance: Speech? = null

        /**
         * The unlocked read avoids taking the lock once the instance exists. The second read
         * inside the lock stops two threads from each creating an instance.
         */
        fun get( context: Context ): Speech =
            instance ?: synchronized(this) {
                instance ?: Speech( context ).also { instance = it }
            }

        /**
         * Shuts the engine down and drops the singleton, so the next get builds a new one.
         */
        fun release() =
            synchronized(this) {
                instance?.shutdown()
                instance = null
            }

        // Splitting ---------------------------------------------------------------

        /**
         * Break text into pieces no longer than max, on sentence boundaries, splitting
         * a run-on sentence by word only as a last resort. Returns at least one piece.
         */
        private fun splitForSynthesis( text: String, max: Int ): List<String> {
            // Windows line ends become single newlines, so each counts once as a sentence end.
            val norm = text.replace( "\r\n", "\n" ).trim()
            // Text that already fits is returned as one piece.
            if ( norm.length <= max ) return listOf( norm )

            val pieces = mutableListOf<String>()
            val cur = StringBuilder()

            // Packs words into pieces. The current piece is flushed when a space plus the word
            // would pass max, and words are joined with single spaces.
            fun push( segment: String ) {
                if ( cur.isNotEmpty() && cur.length + 1 + segment.length > max ) {
                    pieces.add( cur.toString().trim() )
                    cur.setLength( 0 )
                }
                if ( cur.isNotEmpty() ) cur.append( ' ' )
                cur.append( segment )
            }

            // Each match is a run of non-terminator characters plus any trailing . ! ? or
            // newlines, so a sentence keeps its punctuation and leading space. Text with no such
            // run is used whole.
            val sentences = Regex( "[^.!?\\n]+[.!?\\n]*" ).findAll( norm )
                .map { it.value }.toList()
            for ( sentence in sentences.ifEmpty { listOf( norm ) } ) {
                // Example with max 10 and "Hi there. Ok.": the matches are "Hi there." (9) and "
                // Ok." (4). The second would make 13, so "Hi there." is flushed, and the pieces
                // are "Hi there." and "Ok.".
                if ( sentence.length <= max ) {
                    // Fitting sentences are joined without a separator, since each already carries
                    // its leading space. When cur is empty this can add an empty piece, which the
                    // final filter removes.
                    if ( cur.length + sentence.length > max ) {
                        pieces.add( cur.toString().trim() )
                        cur.setLength( 0 )
                    }
                    cur.append( sentence )
                } else {
                    // An oversized sentence first flushes what is pending, then is packed word by
                    // word through push.
                    if ( cur.isNotEmpty() ) { pieces.add( cur.toString().trim() ); cur.setLength( 0 ) }
                    sentence.split( " " ).filter { it.isNotEmpty() }.forEach { push( it ) }
                }
            }
            // Whatever is left after the last sentence becomes the final piece.
            if ( cur.toString().trim().isNotEmpty() ) pieces.add( cur.toString().trim() )
            // Drops empty pieces, such as those added while cur was still empty.
            return pieces.filter { it.isNotEmpty() }
        }

        // WAV splicing ------------------------------------------------------------

        private fun le32( v: Long ): ByteArray =
            byteArrayOf(
                ( v and 0xFF ).toByte(),
                ( ( v shr 8 ) and 0xFF ).toByte(),
                ( ( v shr 16 ) and 0xFF ).toByte(),
                ( ( v shr 24 ) and 0xFF ).toByte()
            )

        /**
         * Locate a WAV's audio samples: the offset and length of the data chunk,
         * found by walking the file chunk by chunk.
         */
        private fun dataRegion( f: File ): WavDataRegion =
            RandomAccessFile( f, "r" ).use { raf ->
                raf.seek( 12 ) // past RIFFxxxxWAVE
                // Each chunk header is 8 bytes: a four-character id and a little-endian size. The
                // loop stops when fewer than 8 bytes remain.
                while ( raf.filePointer + 8 <= raf.length() ) {
                    val id = ByteArray( 4 ).also { raf.readFully( it ) }
                    val sizeLE = ByteArray( 4 ).also { raf.readFully( it ) }
                    val size = ( sizeLE[0].toLong() and 0xFF ) or
                        ( ( sizeLE[1].toLong() and 0xFF ) shl 8 ) or
                        ( ( sizeLE[2].toLong() and 0xFF ) shl 16 ) or
                        ( ( sizeLE[3].toLong() and 0xFF ) shl 24 )
                    if ( String( id, Charsets.US_ASCII ) == "data" )
                        // The returned offset points just past the data chunk's header, where the
                        // samples start.
                        return WavDataRegion( raf.filePointer, size )
                    // Other chunks are skipped, plus one pad byte when the size is odd: a 7-byte
                    // chunk advances 8 bytes.
                    raf.seek( raf.filePointer + size + ( size and 1L ) )
                }
                // Reaching the end without a data chunk fails the whole save through the caller's
                // catch.
                throw Exception( "Unexpected audio format" )
            }

        /**
         * Join synthesised parts into one playable file: the first file's header as
         * the skeleton, with its sizes rewritten, then every part's samples appended.
         */
        private fun mergeWavs( parts: List<File>, out: File ) {
            // Only the first part's header is kept, and the other parts contribute samples only.
            val first = parts.first()
            val firstData = dataRegion( first )
            // The header runs up to the first part's samples, so its last four bytes are the data
            // chunk's size field.
            val header = ByteArray( firstData.offset.toInt() )
            FileInputStream( first ).use { it.read( header ) }

            // Sum of every part's sample bytes.
            val total = parts.sumOf { dataRegion( it ).size }
            // Rewrites the RIFF size at byte 4 and the data size in the last four header bytes for
            // the combined length.
            le32( 36 + total ).copyInto( header, 4 )
            le32( total ).copyInto( header, header.size - 4 )

            FileOutputStream( out ).use { os ->
                os.write( header )
                // Samples are copied in 64 KiB blocks, reading no more than the data chunk holds.
                val buf = ByteArray( 64 * 1024 )
                for ( part in parts ) {
                    val region = dataRegion( part )
                    RandomAccessFile( part, "r" ).use { raf ->
                        raf.seek( region.offset )
                        var remaining = region.size
                        while ( remaining > 0 ) {
                            val n = raf.read( buf, 0, minOf( buf.size.toLong(), remaining ).toInt() )
                            // A file shorter than its data chunk claims ends the copy for that
                            // part instead of looping.
                            if ( n <= 0 ) break
                            os.write( buf, 0, n )
                            remaining -= n
                        }
                    }
                }
            }
        }
    }
}
