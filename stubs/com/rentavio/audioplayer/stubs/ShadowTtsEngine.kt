// Stand-in for the phone's TTS engine rendering to a file (Robolectric's shadow writes the text):
// writes a PCM WAV, 16-bit mono at 8 kHz, 10 ms of silence a character, then reports onDone.
package com.rentavio.audioplayer.stubs

import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.rentavio.audioplayer.AiffToWav
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowTtsEngine : ShadowTextToSpeech() {
    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        val data = text.length * 160
        val header = AiffToWav.header(AiffToWav.Info(1, 8000, 2, false, false, 0, data.toLong()))
        file.outputStream().use { it.write(header); it.write(ByteArray(data)) }
        utteranceProgressListener?.apply { onStart(utteranceId); onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }
}
