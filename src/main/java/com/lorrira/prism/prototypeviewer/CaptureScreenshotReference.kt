/*
 * Wraps the receiver's captureScreenshot as a function object that passes the delivery callback
 * straight through.
 */
package com.lorrira.prism.prototypeviewer

import org.json.JSONObject

internal class CaptureScreenshotReference(private val receiver: MainActivity) :
    ((JSONObject?, String) -> Unit) -> Unit {
    override fun invoke(deliver: (JSONObject?, String) -> Unit) {
        receiver.captureScreenshot(deliver)
    }
}
