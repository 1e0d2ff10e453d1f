// Stand-in for the phone's TTS engine rendering to a file (Robolectric's shadow writes the text):
// writes a PCM WAV, 16-bit mono at 8 kHz, 10 ms of silence a character, then reports onDone.
package com.rentavio.audioplayer.stubs

import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowTtsEngine : ShadowTextToSpeech() {
    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        val data = text.length * 160
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        file.outputStream().use { it.write(header.array()); it.write(ByteArray(data)) }
        utteranceProgressListener?.apply { onStart(utteranceId); onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }
}
