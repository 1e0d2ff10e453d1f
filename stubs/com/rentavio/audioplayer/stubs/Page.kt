// Stand-in for the web page: boots MainActivity under Robolectric, posts each call to JwapBridge as
// Capacitor's native-bridge.js does, plays the phone's parts that a call waits on (the TTS engine's
// start, the user's answer to a picker or a permission prompt) and reads every answer and event
// that the page receives.
package com.rentavio.audioplayer.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.HandlerThread
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.rentavio.audioplayer.MainActivity
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

class Page(storage: File, intent: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    private var nextId = 0
    private var read = 0
    private var startedTts: TextToSpeech? = null
    private val eventNames = HashMap<String, String>()
    /** Answers by callback id, and every event the page heard, in order, as (name, data). */
    val answers = HashMap<String, JSONObject>()
    val events = ArrayList<Pair<String, JSONObject>>()

    init {
        StorageProvider.register(storage)
        // A page is a fresh app process: FileProvider's static cache would keep an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.0"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /** Posts a call as native-bridge.js does; returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++nextId).toString()
        val message = JSONObject().put("callbackId", id).put("pluginId", "JwapBridge")
            .put("methodName", method).put("options", options)
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return id
    }

    /** Posts a call and waits for its answer: the fromNative message (success, data or error). */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject = answer(post(method, options))

    fun answer(id: String, seconds: Int = 20): JSONObject {
        settle(seconds) { id in answers }
        return answers[id] ?: throw AssertionError("No answer to call $id")
    }

    /** A GET or HEAD from the WebView, through the Bridge's client as the page's audio and img elements send it. */
    fun request(url: String, range: String? = null, method: String = "GET"): WebResourceResponse {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = if (range == null) emptyMap() else mapOf("range" to range)
        }
        return activity.bridge.webViewClient.shouldInterceptRequest(webView, request)!!
    }

    /** Listens to an event as the page's addListener does. */
    fun listen(event: String) {
        val id = post("addListener", JSONObject().put("eventName", event))
        eventNames[id] = event
        settle()
    }

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    /** Runs the plugin thread, the main looper and the phone's parts until done() or time runs out. */
    fun settle(seconds: Int = 2, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            pluginLooper()?.let { shadowOf(it).idle() }
            ShadowLooper.idleMainLooper()
            startTts()
            readScripts()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    // This Bridge's plugin thread: the Bridges of earlier tests keep theirs alive too.
    private fun pluginLooper(): Looper? = (Bridge::class.java.getDeclaredField("handlerThread")
        .apply { isAccessible = true }.get(activity.bridge) as HandlerThread).looper

    // The phone's TTS engine reports that it started.
    private fun startTts() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (tts === startedTts) return
        startedTts = tts
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun readScripts() {
        val scripts = Shadow.extract<RecordingWebView>(webView).scripts
        while (read < scripts.size) {
            val script = scripts[read++]
            if (!script.startsWith("window.Capacitor.fromNative(")) continue
            val message = JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            val id = message.optString("callbackId")
            val event = eventNames[id]
            if (event != null) events.add(event to message.optJSONObject("data")!!) else answers[id] = message
        }
    }

    /** The intent that the last call started for a result (a picker or a prompt), or null. */
    fun pendingPicker(): Intent? {
        val started = shadowOf(activity)
        // Plain starts (a browser, a settings screen) wait for no answer.
        while (started.peekNextStartedActivityForResult()?.let { it.requestCode < 0 } == true) started.nextStartedActivityForResult
        return started.peekNextStartedActivityForResult()?.intent
    }

    /** True while a picker or a permission prompt waits for the user. */
    fun promptOpen(): Boolean = pendingPicker() != null

    /** Answers the open permission prompt as the user would: allowed or refused. */
    fun allow(granted: Boolean = true) {
        settle(10) { pendingPicker()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val prompt = shadowOf(activity).nextStartedActivityForResult?.intent
            ?.takeIf { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: throw AssertionError("No permission prompt is open")
        val names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system answers through the Activity's own result dispatch, which ends the pending request.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        settle()
    }

    /** Answers the open picker as the user would: these documents chosen, or none to cancel. */
    fun choose(vararg uris: Uri) {
        settle(10) { promptOpen() }
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("No picker is open")
        val data = when {
            uris.isEmpty() -> null
            uris.size == 1 -> Intent().setData(uris[0])
            else -> Intent().apply {
                clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
            }
        }
        data?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadowOf(activity).receiveResult(started.intent,
            if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle()
    }
}
