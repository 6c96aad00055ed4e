/*
 * Forwards web messages to the activity only when both view and port are, by identity, the
 * activity's current ones; null data becomes an empty string.
 */
package com.lorrira.prism.prototypeviewer

import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView

internal class NativeChannelCallback(
    private val view: WebView,
    private val activity: MainActivity
) : WebMessagePort.WebMessageCallback() {
    override fun onMessage(port: WebMessagePort, message: WebMessage) {
        if (view === activity.player && port === activity.nativePort) {
            activity.receivePlayerMessage(message.data ?: "")
        }
    }
}
