/*
 * Tests the text-to-speech bridge on Robolectric's TextToSpeech shadow: listing voices, speaking
 * and stopping, and saving speech to a WAV at a place the user picks. A save renders ".partN"
 * files next to its target before producing the result. The test uses the first part's appearance
 * to time a stop or a new passage so that it lands mid-render. The save test checks the merged
 * WAV's header fields and that cacheDir/tts is empty after both a save and a cancel.
 */
package com.rentavio.audioplayer

import android.speech.tts.Voice
import com.rentavio.audioplayer.stubs.Page
import com.rentavio.audioplayer.stubs.StorageProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun voicesListInstalledOnesOnly() {
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-gba-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // The voice flagged notInstalled is left out. The label pairs the locale's display name
        // with "gba" taken from the voice name.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg-network", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, setOf("notInstalled")))
        val voices = Page(folder.root).call("ttsVoices").getJSONObject("data").getJSONArray("voices")
        assertEquals(1, voices.length())
        assertEquals("en-gb-x-gba-local", voices.getJSONObject(0).getString("name"))
        assertEquals("English (United Kingdom) · gba", voices.getJSONObject(0).getString("label"))
    }

    @Test fun speakFinishesAndStopAnswers() {
        val page = Page(folder.root)
        assertTrue(page.call("ttsSpeak", JSONObject().put("text", "Hello there")).getJSONObject("data").getBoolean("ok"))
        assertTrue(page.call("ttsStop").getBoolean("success"))

        // A stop, or a new passage, while a save is rendering fails the save: no cut-off file is kept.
        for ((method, options) in listOf("ttsStop" to JSONObject(), "ttsSpeak" to JSONObject().put("text", "Next"))) {
            val out = File(folder.root, "$method.wav")
            val saved = LinkedBlockingQueue<Boolean>()
            // The callback puts its ok flag in a queue so the test thread can wait for the result.
            Speech.get(page.activity).synthesizeToFile("Cut this off.", "", 1f, out) { ok, _ -> saved.put(ok) }
            // Busy-waits until the first part file exists, so the call below cuts into a render
            // that is already running.
            while (!File(folder.root, "$method.wav.part0").exists()) Thread.sleep(10)
            assertTrue(page.call(method, options).getBoolean("success"))
            // A cut-off save reports false within 10 seconds and never creates the target file.
            assertEquals(false, saved.poll(10, TimeUnit.SECONDS))
            assertFalse(out.exists())
        }
    }

    @Test fun speechIsSavedWhereTheUserPicksOrCancelled() {
        val page = Page(folder.root)
        // Over 3,900 characters: two parts, merged into one WAV.
        val id = page.post("saveSpeech", JSONObject().put("text", "Read this aloud. ".repeat(300)))
        page.choose(StorageProvider.documentUri("spoken.wav"))
        assertEquals("spoken.wav", page.answer(id).getJSONObject("data").getString("path"))
        val wav = File(folder.root, "spoken.wav").readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // In the WAV layout, RIFF sits at offset 0 and WAVE at offset 8.
        assertEquals("RIFFWAVE", String(wav, 0, 4) + String(wav, 8, 4))
        // Offset 40 holds the data size, which is everything after the 44-byte header. The RIFF
        // size at offset 4 is that plus 36.
        assertEquals(wav.size - 44, header.getInt(40))
        assertEquals(header.getInt(40) + 36, header.getInt(4))
        // The part files in cacheDir/tts are removed after merging.
        assertEquals(0, File(page.activity.cacheDir, "tts").list()!!.size)

        val cancelled = page.post("saveSpeech", JSONObject().put("text", "Not this."))
        // choose() with no URI acts as a cancelled picker, so the answer says cancelled and no
        // temporary files remain.
        page.choose()
        assertTrue(page.answer(cancelled).getJSONObject("data").getBoolean("cancelled"))
        assertEquals(0, File(page.activity.cacheDir, "tts").list()!!.size)
        // Text that is only spaces fails at once, without a picker.
        assertFalse(page.call("saveSpeech", JSONObject().put("text", "  ")).getBoolean("success"))
    }
}
