package com.lorrira.prism.prototypeviewer

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.util.Base64
import android.view.PixelCopy
import android.view.View
import android.view.Window
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlin.math.min
import org.json.JSONObject

fun copyPlayerWindow(
    window: Window,
    area: View,
    handler: Handler,
    metadata: JSONObject,
    safe: () -> Boolean,
    deliver: (JSONObject?, String) -> Unit,
) {
    if (!safe() || area.width < 16 || area.height < 16) {
        deliver(null, "Die Playeransicht ist aktuell nicht sichtbar.")
        return
    }
    val position = IntArray(2)
    area.getLocationInWindow(position)
    val source = Rect(position[0], position[1], position[0] + area.width, position[1] + area.height)
    // Downscale so the longer side is at most 1280 px
    val scale = min(1.0, 1280.0 / maxOf(area.width, area.height))
    // For example, a 1920×1080 view gives a scale of 0.667 and a 1280×720 bitmap. Smaller views
    // keep their size, and neither side drops below 16.
    val output = Bitmap.createBitmap(
        (area.width * scale).toInt().coerceAtLeast(16),
        (area.height * scale).toInt().coerceAtLeast(16),
        Bitmap.Config.ARGB_8888,
    )
    try {
        PixelCopy.request(window, source, output, { result ->
            try {
                // Visibility is checked again because the view can become hidden between the
                // request and this callback.
                if (result != PixelCopy.SUCCESS || !safe()) {
                    deliver(null, "Bildschirmaufnahme fehlgeschlagen oder Playeransicht verdeckt.")
                    return@request
                }
                val stream = ByteArrayOutputStream()
                // A failed compress throws here and is reported through the catch below.
                check(output.compress(Bitmap.CompressFormat.JPEG, 82, stream))
                deliver(
                    JSONObject()
                        .put("image_base64", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
                        .put("reason", "requested")
                        .put("capture_method", "browser")
                        .put("captured_at", Instant.now().toString())
                        .apply {
                            listOf("manifest_revision", "media_asset_id").forEach { key ->
                                if (metadata.has(key)) put(key, metadata.get(key))
                            }
                        },
                    "",
                )
            } catch (e: Exception) {
                deliver(null, "Die Aufnahme konnte nicht als JPEG gespeichert werden.")
            } finally {
                // The bitmap is recycled once the callback has run, on every path, so the JSON
                // passed to deliver holds only the encoded bytes, never the bitmap.
                output.recycle()
            }
        }, handler)
    } catch (e: IllegalArgumentException) {
        // When the request is rejected, the callback never runs, so the bitmap must be released
        // here.
        output.recycle()
        deliver(null, "Die Playeransicht ist noch nicht aufnahmebereit.")
    }
}
