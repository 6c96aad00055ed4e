/*
 * Shows a full-screen black panel over the root, with a video area on top and a pending-payment
 * status strip below, and loops preview clips while active. playClip picks a clip by clipIndex and
 * a portrait or landscape suffix from the panel's size, then starts it with a new id. The playback
 * callback ignores stale or inactive events and advances on end or error. Layout changes that
 * alter the format restart playback.
 */
package com.lorrira.prism.prototypeviewer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class TvPaymentPreview(
    private val root: FrameLayout,
    handler: Handler,
) {
    private val context: Context = root.context
    private val clips = listOf("werbeflaechen", "standortbetrieb")
    private val screen = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.BLACK)
    }
    private val media = FrameLayout(context)
    private val anchor = View(context)
    /**
     * Only "ended" and "error" for the current id advance the clip; with two clips, two errors in
     * a row bring failures to 2 and stop the cycle.
     */
    private val playback = TvVideoPlayback(media, handler) { id, kind, _ ->
        if (!active || id != currentId) return@TvVideoPlayback
        when (kind) {
            "ended" -> failures = 0
            "error" -> {
                failures += 1
                // Stop cycling once every clip has failed in a row.
                if (failures >= clips.size) return@TvVideoPlayback
            }
            else -> return@TvVideoPlayback
        }
        // Wraps around, e.g. with two clips index 1 becomes (1 + 1) % 2 = 0.
        clipIndex = (clipIndex + 1) % clips.size
        playClip()
    }
    /**
     * Each start gets a new id, so late events from an earlier clip fail the id check.
     */
    private var currentId = ""
    private var nextId = 0
    private var clipIndex = 0
    private var failures = 0
    private var active = false
    private var format: String? = null

    init {
        // Converts 12 dp to pixels.
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        media.addView(anchor, FrameLayout.LayoutParams(0, 0))
        // Height 0 with weight 1 gives the video area all space the status strip leaves.
        screen.addView(media, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        screen.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.rgb(10, 23, 43))
                setPadding(pad, pad, pad, pad)
                addView(statusText(R.string.tv_payment_pending_title, 18f, Color.WHITE))
                addView(
                    statusText(
                        R.string.tv_payment_pending_message,
                        14f,
                        Color.rgb(205, 222, 243),
                    ),
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        // Restart playback with matching clips when the orientation changes.
        screen.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (active && displayFormat() != format) {
                failures = 0
                playClip()
            }
        }
    }

    fun isShowing(): Boolean = screen.parent != null

    fun show() {
        // Prevents adding the screen to root twice.
        if (isShowing()) return
        active = true
        root.addView(screen, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun pause() {
        active = false
        playback.stop()
    }

    fun resume() {
        // Does nothing before show or while already playing.
        if (!isShowing() || active) return
        active = true
        failures = 0
        playClip()
    }

    fun close() {
        pause()
        root.removeView(screen)
        // Clearing format lets the first layout after the next show start playback again.
        format = null
        clipIndex = 0
        failures = 0
    }

    private fun playClip() {
        // Before the first layout the size is zero, so nothing starts until the layout listener
        // retries.
        val display = displayFormat() ?: return
        format = display
        // Ids count up as strings "1", "2", and so on.
        currentId = "${nextId + 1}"
        nextId += 1
        val fallbackIndex = (clipIndex + 1) % clips.size
        playback.startBundled(
            anchor,
            currentId,
            "prism-preview/${clips[clipIndex]}-$display.mp4",
            "prism-preview/${clips[fallbackIndex]}-$display.mp4",
        )
    }

    private fun displayFormat(): String? {
        if (screen.width <= 0 || screen.height <= 0) return null
        // A square screen counts as "quer".
        return if (screen.height > screen.width) "hoch" else "quer"
    }

    private fun statusText(label: Int, size: Float, color: Int): TextView =
        TextView(context).apply {
            setText(label)
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(color)
        }
}
