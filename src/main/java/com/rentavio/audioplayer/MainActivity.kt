package com.rentavio.audioplayer

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's start: the web UI in Capacitor's WebView, with JwapBridge and the /_jw/ media routes. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(JwapBridgePlugin::class.java)
        super.onCreate(savedInstanceState)
        // The WebView's /_jw/stream and /_jw/art requests go to MediaRoutes.
        bridge?.let { it.webViewClient = JwWebViewClient(it, MediaRoutes(this)) }
    }
}
