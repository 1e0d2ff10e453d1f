// Stand-in for the phone's system WebView under Robolectric, which has no WebView provider: a
// ServiceWorkerController for Capacitor's Bridge, and a WebView shadow that keeps every script
// the native side runs in the page, so the page stand-in reads each answer and event.
package com.rentavio.audioplayer.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("No service worker settings in the stand-in")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
