/*
 * Drives a single on-screen ExoPlayer session at a time: start and startBundled route through
 * startClip, which reuses or replaces the current Run and then calls select on it. A Run owns one
 * player, its black layer, the SurfaceView and a dimming shade, and it keeps the per-clip state
 * that the player listener, the frame-metadata callback and the ticker all read. Every callback
 * and posted task first checks that its Run is still the current `run`, so late work from a
 * stopped session does nothing. For a gapless advance, preload (or the following asset of
 * startBundled) must run after the clip is selected; a later select of that clip then reuses the
 * advanced item. Calling stop releases the player and removes the layer.
 */
package com.lorrira.prism.prototypeviewer

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Hardware video playback with ExoPlayer on a SurfaceView layer placed
 * directly above the anchor view (the WebView) inside [root].
 *
 * Audio is disabled and the volume muted. A clip reports "started" once its
 * first frame is ready, then "position" about every 200 ms. When it ends or
 * the player advances to a pre-queued item, it reports "ended" if it had
 * started, otherwise "error". Playback errors report "error", and so does a
 * stall of frame delivery longer than 4 s while the clip is not held. The
 * "stretch" fit of a mixed layout is applied through a Presentation effect
 * on a fixed canvas.
 */
class TvVideoPlayback(
    private val root: FrameLayout,
    private val handler: Handler,
    private val event: (childId: String, kind: String, positionMs: Int) -> Unit,
) {
    /**
     * Equality covers both uri and limitMs, and select and queue rely on it to spot the clip the
     * player already holds. A limitMs of zero or less plays the whole file; a positive value ends
     * the item at that position.
     */
    private data class Clip(val uri: Uri, val limitMs: Long) {
        fun item(): MediaItem = MediaItem.Builder().setUri(uri).apply {
            if (limitMs > 0) {
                setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder().setEndPositionMs(limitMs).build(),
                )
            }
        }.build()
    }

    /**
     * Zoom is a percentage, so 100 means unscaled, and rotation is in degrees. Mixed picks the
     * fixed-canvas path, which is chosen once when a Run is created. A fit of "cover" or "stretch"
     * is matched exactly, and any other string fits the whole frame.
     */
    data class Layout(
        val fit: String,
        val zoom: Int,
        val rotation: Int,
        val mixed: Boolean = false,
    )

    /**
     * One playback session. Listener callbacks stay registered until stop, and handler posts can
     * arrive later, so each entry point compares itself with the outer `run` before it acts.
     */
    private inner class Run(initialLayout: Layout) : Player.Listener {
        val layer = FrameLayout(root.context).apply { setBackgroundColor(Color.BLACK) }
        private val surface = SurfaceView(root.context)
        /**
         * The shade reads the current brightness when it is created, so 100 gives alpha 0 and 10
         * gives 0.9.
         */
        val shade = View(root.context).apply {
            setBackgroundColor(Color.BLACK)
            alpha = 1f - brightness / 100f
        }
        val player = ExoPlayer.Builder(root.context).build()
        var id = ""
        var layout = initialLayout
        /**
         * This is fixed for the life of the Run. startClip builds a new Run when a layout's mixed
         * flag differs from it.
         */
        val fixedCanvas = initialLayout.mixed
        var started = false
        var finished = false
        var lastPosition = 0
        /**
         * This is written in the frame-metadata callback and read by the ticker on the handler.
         * Zero means no frame has arrived yet.
         */
        @Volatile var lastFrameNs = 0L
        private var frameReady = false
        /**
         * Armed by an automatic media-item transition and consumed by the next frame callback, so
         * only the first frame of the advanced item schedules a start.
         */
        private val awaitFrame = AtomicBoolean(false)
        @Volatile private var frameSize: VideoSize = VideoSize.UNKNOWN
        /**
         * queued is the clip appended after the current item. advanced is the clip the player
         * moved to on its own, which is kept until select can reuse it.
         */
        private var queued: Clip? = null
        private var advanced: Clip? = null
        var nextLayout: Layout? = null
        /**
         * Caches the last canvas width, height and fit, so the video effect is only replaced when
         * one of them changes.
         */
        private var canvasKey: Triple<Int, Int, String>? = null

        val ticker = object : Runnable {
            override fun run() {
                if (this@TvVideoPlayback.run !== this@Run || !started || finished) return
                // Zero means no frame has arrived since the last restart, so the stall check waits
                // for a first frame; a clip paused by hold() sends no frames and is not checked.
                // Past 4 s without a frame it reports "error" once and stops ticking, without
                // marking the clip finished.
                if (player.playWhenReady && lastFrameNs != 0L && System.nanoTime() - lastFrameNs > 4_000_000_000L) {
                    handler.removeCallbacks(this)
                    event(id, "error", lastPosition)
                    return
                }
                // The position is clamped at 0 and is also the value that finish and the stall
                // error report.
                lastPosition = player.currentPosition.toInt().coerceAtLeast(0)
                event(id, "position", lastPosition)
                handler.postDelayed(this, 200)
            }
        }

        init {
            // The surface is centred so that resize can make it larger or smaller than the layer.
            // The shade is added second, so it draws above the video.
            layer.addView(surface, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
            layer.addView(shade, FrameLayout.LayoutParams(MATCH, MATCH))
            // Only a change in width or height triggers resize. A pure move of the layer does not.
            layer.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                if (r - l != orr - ol || b - t != ob - ot) resize()
            }
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            player.volume = 0f
            // The canvas effect is set before the surface is attached, using the size that root
            // has at that moment.
            if (fixedCanvas) configureCanvas()
            player.setVideoSurfaceView(surface)
            player.addListener(this)
            // After an automatic advance, the new clip counts as started only
            // once its first frame's release time (on the nanoTime clock) has
            // passed, waiting at most 100 ms.
            player.setVideoFrameMetadataListener { _, releaseTimeNs, format, _ ->
                lastFrameNs = System.nanoTime()
                // On the free-sizing path, a new decoded size is recorded here and a resize is
                // posted to the handler. The frameSize == size check drops a posted resize when a
                // newer size has replaced it in the meantime.
                if (!fixedCanvas && format.width > 0 && format.height > 0 &&
                    (format.width != frameSize.width || format.height != frameSize.height)
                ) {
                    val size = VideoSize(
                        format.width,
                        format.height,
                        0,
                        format.pixelWidthHeightRatio,
                    )
                    frameSize = size
                    handler.post {
                        if (this@TvVideoPlayback.run === this@Run && frameSize == size) resize()
                    }
                }
                if (awaitFrame.compareAndSet(true, false)) {
                    // The delay in ms until the frame's release time is clamped to 0..100. For
                    // example, 40 ms ahead gives 40, an already-passed time gives 0, and 300 ms
                    // ahead gives 100.
                    val wait = ((releaseTimeNs - System.nanoTime()) / 1_000_000)
                        .coerceIn(0L, 100L)
                    handler.postDelayed({
                        // Before select, finished is still true from the transition, so frameReady
                        // is set and reportStart returns early; select later reports the start.
                        // After select, !finished lets the start be reported here.
                        if (this@TvVideoPlayback.run === this@Run &&
                            (advanced != null || !finished)
                        ) {
                            frameReady = true
                            reportStart()
                        }
                    }, wait)
                }
            }
        }

        // Selecting the clip the player already advanced to, at offset 0 and
        // still near its start, keeps the running decoder and its queued item
        // instead of preparing the clip again.
        fun select(newId: String, clip: Clip, offset: Int, newLayout: Layout) {
            // A reuse needs the same clip, offset 0, a player that is neither idle nor ended, and
            // a position under 1000 ms. Any other case prepares the clip again.
            val restart = advanced != clip || offset != 0 ||
                player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED ||
                player.currentPosition >= 1000
            // nextLayout applies to one automatic advance only.
            nextLayout = null
            id = newId
            layout = newLayout
            started = false
            finished = false
            lastPosition = offset
            advanced = null
            queued = null
            if (!restart) {
                // Dropping the finished items before the current one makes it index 0, and queue
                // computes its tail from that index.
                if (player.currentMediaItemIndex > 0) {
                    player.removeMediaItems(0, player.currentMediaItemIndex)
                }
                resize()
                // This reports at once only if the delayed frame post has already set frameReady.
                // Otherwise that post reports the start.
                reportStart()
            } else {
                frameReady = false
                awaitFrame.set(false)
                // Resetting to zero suspends the stall check until the new clip delivers a frame.
                lastFrameNs = 0L
                // setMediaItem replaces the whole playlist, including any queued tail, which is
                // why queued was cleared above.
                player.setMediaItem(clip.item(), offset.toLong())
                player.prepare()
            }
            player.play()
        }

        fun queue(clip: Clip?) {
            // An equal clip is already in place, and a finished Run accepts no queue.
            if (clip == queued || finished) return
            // Everything after the current item is removed before appending. For example, with
            // index 0 and 3 items, items 1 and 2 go. A null clip only clears the tail.
            val tail = player.currentMediaItemIndex + 1
            if (player.mediaItemCount > tail) {
                player.removeMediaItems(tail, player.mediaItemCount)
            }
            queued = clip
            clip?.let { player.addMediaItem(it.item()) }
        }

        private fun reportStart() {
            // Fires at most once per select, and only for the current, unfinished Run after a
            // frame is ready.
            if (this@TvVideoPlayback.run !== this || finished || started || !frameReady) return
            started = true
            event(id, "started", player.currentPosition.toInt().coerceAtLeast(0))
            handler.post(ticker)
        }

        override fun onRenderedFirstFrame() {
            if (this@TvVideoPlayback.run !== this) return
            frameReady = true
            reportStart()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (this@TvVideoPlayback.run !== this) return
            // Only automatic advances are handled. Transitions caused by setMediaItem or by
            // removing items are ignored.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                // The new layout is applied before resize, so the advanced clip is sized with it.
                nextLayout?.let { layout = it }
                resize()
                advanced = queued
                queued = null
                frameReady = false
                awaitFrame.set(true)
                // The id is not yet changed, so the end or error is reported for the clip that
                // just played out.
                finish()
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (this@TvVideoPlayback.run !== this) return
            // The ended state is reached when no queued item follows.
            if (state == Player.STATE_ENDED) finish()
        }

        /**
         * The guard makes finish idempotent, so a transition followed by a later ended state
         * reports only once.
         */
        private fun finish() {
            if (finished) return
            finished = true
            handler.removeCallbacks(ticker)
            event(id, if (started) "ended" else "error", lastPosition)
        }

        override fun onPlayerError(error: PlaybackException) {
            if (this@TvVideoPlayback.run !== this) return
            // An error tears down the whole Run, including its layer, and reports position 0.
            val deadId = id
            stop()
            event(deadId, "error", 0)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // This is only a fallback until the frame-metadata callback has supplied a size.
            if (frameSize == VideoSize.UNKNOWN) resize()
        }

        private fun configureCanvas() {
            // A rotation by an odd multiple of 90 swaps the axes. For example, with root at
            // 1920x1080 and rotation 90, the canvas is 1080x1920. The minimum of 1 covers a root
            // that has not been measured yet.
            val quarter = layout.rotation % 180 != 0
            val w = (if (quarter) root.height else root.width).coerceAtLeast(1)
            val h = (if (quarter) root.width else root.height).coerceAtLeast(1)
            val key = Triple(w, h, layout.fit)
            if (key == canvasKey) return
            canvasKey = key
            val layoutMode = when (layout.fit) {
                "cover" -> Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                "stretch" -> Presentation.LAYOUT_STRETCH_TO_FIT
                else -> Presentation.LAYOUT_SCALE_TO_FIT
            }
            player.setVideoEffects(listOf(Presentation.createForWidthAndHeight(w, h, layoutMode)))
        }

        fun resize() {
            if (fixedCanvas) {
                configureCanvas()
                val key = canvasKey ?: return
                val zoom = layout.zoom / 100f
                // For example, a 1920x1080 canvas at zoom 150 gives a 2880x1620 surface.
                val width = (key.first * zoom).roundToInt()
                val height = (key.second * zoom).roundToInt()
                // Rotation is applied before the size check, so a change of rotation alone still
                // takes effect.
                surface.rotation = layout.rotation.toFloat()
                if (surface.layoutParams.width == width && surface.layoutParams.height == height) return
                surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                return
            }
            // The size from the frame metadata is preferred, and the player's reported videoSize
            // is used until that size exists.
            val size = frameSize.takeIf { it != VideoSize.UNKNOWN } ?: player.videoSize
            if (size.width <= 0 || size.height <= 0 || layer.width <= 0 || layer.height <= 0) return
            val quarter = layout.rotation % 180 != 0
            val availableW = if (quarter) layer.height else layer.width
            val availableH = if (quarter) layer.width else layer.height
            // The width is scaled by the pixel aspect ratio so that non-square pixels are shown at
            // their display shape.
            val frameW = size.width * size.pixelWidthHeightRatio
            // For example, a 640x480 frame in a 1920x1080 layer has scales 3 and 2.25. Contain
            // uses 2.25 and gives 1440x1080, cover uses 3 and gives 1920x1440, and stretch ignores
            // the scale and gives 1920x1080.
            val baseScale = min(availableW / frameW, availableH / size.height.toFloat())
                .let { if (layout.fit == "cover") max(availableW / frameW, availableH / size.height.toFloat()) else it }
            val stretch = layout.fit == "stretch"
            val unzoomedW = if (stretch) availableW.toFloat() else frameW * baseScale
            val unzoomedH = if (stretch) availableH.toFloat() else size.height * baseScale
            val zoom = layout.zoom / 100f
            surface.rotation = layout.rotation.toFloat()
            val width = (unzoomedW * zoom).roundToInt().coerceAtLeast(1)
            val height = (unzoomedH * zoom).roundToInt().coerceAtLeast(1)
            if (surface.layoutParams.width == width && surface.layoutParams.height == height) return
            surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        }
    }

    /**
     * The current session, or null after stop. Callbacks compare against this field by identity.
     */
    private var run: Run? = null
    /**
     * Kept across sessions so that each new Run's shade starts at the current level.
     */
    private var brightness = 100

    fun start(
        webView: View,
        id: String,
        file: File,
        offset: Int,
        layout: Layout,
        keepPreviousFrame: Boolean,
        limitMs: Long,
    ) {
        startClip(
            webView,
            id,
            Clip(Uri.fromFile(file), limitMs),
            offset,
            layout,
            keepPreviousFrame,
        )
    }

    /**
     * Plays an asset from its start with a contain layout and then queues the following asset for
     * a gapless advance. If startClip failed, run is null and nothing is queued.
     */
    fun startBundled(webView: View, id: String, asset: String, following: String) {
        startClip(
            webView,
            id,
            Clip(Uri.parse("asset:///$asset"), 0),
            0,
            Layout("contain", 100, 0),
            keepPreviousFrame = true,
        )
        run?.queue(Clip(Uri.parse("asset:///$following"), 0))
    }

    private fun startClip(
        webView: View,
        id: String,
        clip: Clip,
        offset: Int,
        layout: Layout,
        keepPreviousFrame: Boolean,
    ) {
        val previous = run
        // The existing Run is reused only when the previous frame should stay and the fixed-canvas
        // mode matches. Otherwise it is torn down first.
        if (!keepPreviousFrame || previous == null || previous.fixedCanvas != layout.mixed) {
            stop()
        }
        try {
            // The layer is inserted just above webView. If webView is not a child, indexOfChild
            // gives -1 and the layer goes to index 0.
            val active = run ?: Run(layout).also {
                run = it
                // Directly above the anchor view.
                root.addView(
                    it.layer,
                    root.indexOfChild(webView) + 1,
                    FrameLayout.LayoutParams(MATCH, MATCH),
                )
            }
            active.select(id, clip, offset, layout)
        } catch (error: Throwable) {
            stop()
            event(id, "error", 0)
        }
    }

    /** Queues one clip after the current one for a gapless advance, or clears
     * the queued tail when there is no usable file. */
    fun preload(id: String, file: File?, limitMs: Long, width: Int, height: Int, layout: Layout) {
        // This only applies to the active, unfinished clip with a matching id. Anything else is
        // ignored.
        val active = run ?: return
        if (active.id != id || active.finished) return
        // A missing, non-regular or empty file gives null, and queue then clears the tail.
        val clip = file?.takeIf { it.isFile && it.length() > 0 }
            ?.let { Clip(Uri.fromFile(it), limitMs) }
        // The layout is stored for the advance only when a clip exists and both dimensions are
        // positive.
        active.nextLayout = if (clip == null || width <= 0 || height <= 0) null else layout
        active.queue(clip)
    }

    /** Pauses the current clip, leaving its last frame on screen. */
    fun hold(id: String) {
        // Pausing clears playWhenReady, which also turns off the ticker's stall check.
        run?.takeIf { it.id == id && !it.finished }?.player?.pause()
    }

    fun layout(id: String, layout: Layout) {
        val active = run ?: return
        // An equal layout skips resize, because Layout is compared by value.
        if (active.id != id || active.layout == layout) return
        active.layout = layout
        active.resize()
    }

    fun brightness(percent: Int) {
        // Clamped so the shade never goes fully opaque. For example, 5 gives alpha 0.9 and 150
        // gives alpha 0.
        brightness = percent.coerceIn(10, 100)
        run?.shade?.alpha = 1f - brightness / 100f
    }

    fun stop(id: String? = null) {
        val active = run ?: return
        // A null id stops any session, and a non-matching id leaves it running.
        if (id != null && active.id != id) return
        // Clearing run first makes any later posts or callbacks from this Run see a different run
        // and return.
        run = null
        handler.removeCallbacks(active.ticker)
        active.player.removeListener(active)
        active.player.release()
        root.removeView(active.layer)
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
