package com.rentavio.audioplayer

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/** Lets [MediaRoutes] answer a request first; otherwise falls back to the Bridge's handling. */
class JwWebViewClient(bridge: Bridge, private val routes: MediaRoutes) : BridgeWebViewClient(bridge) {
    /**
     * A null from routes means the request is not theirs. The Bridge then handles it as usual.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        routes.handle(request) ?: super.shouldInterceptRequest(view, request)
}
