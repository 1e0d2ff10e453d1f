// Stand-in for the phone's TTS engine rendering to a file (Robolectric's shadow writes the text):
// writes a PCM WAV, 16-bit mono at 8 kHz, 10 ms of silence a character, then reports onDone from
// the main looper. A stop before then interrupts the render and reports onStop instead.
package com.rentavio.audioplayer.stubs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.rentavio.audioplayer.AiffToWav
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowTtsEngine : ShadowTextToSpeech() {
    @Volatile private var rendering: String? = null
    private val engine = Handler(Looper.getMainLooper())

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        rendering = utteranceId
        val data = text.length * 160
        val header = AiffToWav.header(AiffToWav.Info(1, 8000, 2, false, false, 0, data.toLong()))
        file.outputStream().use { it.write(header); it.write(ByteArray(data)) }
        engine.post {
            if (rendering != utteranceId) return@post
            rendering = null
            utteranceProgressListener?.apply { onStart(utteranceId); onDone(utteranceId) }
        }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun stop(): Int {
        rendering?.let { id -> rendering = null; engine.post { utteranceProgressListener?.onStop(id, true) } }
        return super.stop()
    }
}
